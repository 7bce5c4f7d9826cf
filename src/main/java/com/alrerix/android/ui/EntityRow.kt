/*
 * Draws one list row for an entity: a title plus an optional lead, supporting content, metadata,
 * an extra slot, a tonal action button and trailing pieces. The current look decides the layout,
 * either a Material 3 ListItem or a classic hand-built Row. Both layouts follow the same rules for
 * clicks, strike-through and disabled state. MetaRow lays out the metadata pieces on one line or
 * in a wrapping flow, and its oneLine modifier controls which baselines parents see. TonalAction
 * draws the pill-shaped action button and hands off to PanelesButton under the Paneles look. A
 * second EntityRow draws a plain action line (icon, title, detail) in the same row style.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.WaTokens.Height
import com.alrerix.android.ui.WaTokens.Space

/**
 * The default for onLongClick is onMore, so a long press opens the same menu as the more icon.
 * moreLabel serves as both the long-click label and the icon's content description.
 */
@Composable
fun EntityRow(
    title: String,
    modifier: Modifier = Modifier,
    lead: (@Composable () -> Unit)? = null,
    support: (@Composable () -> Unit)? = null,
    meta: List<EntityMeta> = emptyList(),
    action: EntityAction? = null,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
    trail: (@Composable () -> Unit)? = null,
    strike: Boolean = false,
    onClick: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    chevron: Boolean = false,
    moreLabel: String = t(L.More),
    metaStyle: MetaStyle = MetaStyle(),
    onLongClick: (() -> Unit)? = onMore,
    titleColor: Color? = null,
    titleLines: Int = 1,
    enabled: Boolean = true,
    metaWrap: Boolean = false,
    /** Pieza opcional en línea junto al título. */
    titleTrail: (@Composable () -> Unit)? = null,
    // The same values under the other names callers use.
    leading: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    subtitle: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    banner: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    metas: List<EntityMeta>? = null,
    badge: (@Composable () -> Unit)? = null,
    longClickLabel: String? = null,
) {
    // The other names are read as the main ones; every trailing piece given is drawn, in order.
    val lead = lead ?: leading ?: leadingContent
    val support = support ?: subtitle ?: content
    val extra: (@Composable ColumnScope.() -> Unit)? = extra ?: banner?.let { b -> { b() } }
    val trail = listOfNotNull(trailing, trailingContent, trail).takeIf { it.isNotEmpty() }
        ?.let { parts -> @Composable { parts.forEach { it() } } }
    val meta = metas ?: meta
    val titleTrail = titleTrail ?: badge
    val moreLabel = longClickLabel ?: moreLabel
    val p = LocalNotesPalette.current
    val look = LocalWaLook.current
    // The classic look passes every parameter positionally and returns early. The argument order
    // must match ClassicEntityRow's signature exactly.
    if (look == WaLook.Clasica) {
        // El renderizado clásico vive aparte; el resto de aspectos sigue el cuerpo de abajo.
        ClassicEntityRow(
            title, modifier, lead, support, meta, action, extra, trail, strike, onClick, onMore,
            chevron, moreLabel, metaStyle, onLongClick, titleColor, titleLines, enabled, metaWrap,
            titleTrail,
        )
        return
    }
    // Strike wins over titleColor: a struck row is always drawn in p.ter, whatever titleColor is
    // passed.
    val titleC = if (strike) p.ter else (titleColor ?: p.text)
    val decoration = if (strike) TextDecoration.LineThrough else null

    // Both title branches call this local helper, so color, line limit, ellipsis and decoration
    // stay identical with or without titleTrail.
    @Composable
    fun Title(m: Modifier) {
        Text(
            title,
            modifier = m,
            color = titleC,
            style = MaterialTheme.typography.titleMedium,
            maxLines = titleLines,
            overflow = TextOverflow.Ellipsis,
            textDecoration = decoration,
        )
    }

    // M3 ListItem: título + detalle (apoyo + fila de metadatos + extra + acción en cápsula)
    // apilados en una Column dentro de `supportingContent`; lead/trail en sus huecos nativos.
    val details: (@Composable () -> Unit)? =
        if (support == null && meta.isEmpty() && extra == null && action == null) null
        else {
            {
                // This lambda exists only when support, meta, extra or action is present.
                // Otherwise details is null and ListItem lays out without a supporting slot.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    support?.invoke()
                    if (meta.isNotEmpty()) MetaRow(meta, metaStyle, wrap = metaWrap)
                    // extra runs in this Column's scope, so it can use ColumnScope modifiers such
                    // as weight or align.
                    extra?.invoke(this)
                    if (action != null) {
                        Row(Modifier.padding(top = 4.dp)) {
                            TonalAction(action.label, action.color, action.onClick)
                        }
                    }
                }
            }
        }
    // The trailing slot is null when there is no trail, no onMore and no chevron, so ListItem
    // reserves no trailing space.
    val trailSlot: (@Composable () -> Unit)? =
        if (trail == null && onMore == null && !chevron) {
            null
        } else {
            {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    trail?.invoke()
                    if (onMore != null) {
                        // When onMore is set, only a 32dp spacer is placed here. The real icon is
                        // drawn over it by the outer Box, so onMore takes priority and the chevron
                        // is never shown with it.
                        Spacer(Modifier.width(32.dp)) // QuietIcon ancho con ancla TopStart
                    } else if (chevron) {
                        Symbol("chevron_right", 20, p.ter)
                    }
                }
            }
        }
    // Padding is chosen in order: inside a Paneles card, vertical s6 only; otherwise the look's
    // rowPadding; otherwise the ListItem default.
    val rowPadding =
        if (LocalInPanelesCard.current) PaddingValues(vertical = Space.s6)
        else look.rowPadding ?: ListItemDefaults.ContentPadding
    // CenterEnd: el icono de "más" queda superpuesto al final de la fila.
    Box(
        modifier = modifier
            .then(
                if (enabled && (onClick != null || onMore != null)) {
                    // A tap falls back from onClick to onMore, then to a no-op. The lambda is only
                    // a placeholder: this branch runs only when at least one handler exists.
                    Modifier.combinedClickable(
                        onClick = onClick ?: onMore ?: {},
                        onLongClickLabel = moreLabel,
                        onLongClick = onLongClick,
                    )
                } else {
                    Modifier
                },
            )
            .then(if (enabled) Modifier else Modifier.semantics { disabled() })
            .testTag("entity-row"),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The dense look only sets a minimum height of one touch target, so compact rows still
        // stay tappable.
        ListItem(
            modifier =
                if (look.dense) Modifier.heightIn(min = Height.touchTarget) else Modifier,
            leadingContent = lead,
            trailingContent = trailSlot,
            supportingContent = details,
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            contentPadding = rowPadding,
        ) {
            if (titleTrail == null) {
                Title(Modifier)
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // weight(1f) gives the title the leftover width, so it ellipsizes while
                    // titleTrail keeps its natural size.
                    Title(Modifier.weight(1f))
                    titleTrail()
                }
            }
        }
        if (onMore != null) {
            // The row's end inset and a 32dp width place this icon over the spacer reserved in the
            // trailing slot. The outer Box's CenterEnd alignment centers it vertically on the row.
            Box(Modifier.padding(end = rowPadding.calculateEndPadding(LocalLayoutDirection.current)).width(32.dp), contentAlignment = Alignment.TopStart) {
                QuietIcon("more_horiz", moreLabel, 32, 19, p.faint, onMore)
            }
        }
    }
}

/** Renderizado de [EntityRow] para [WaLook.Clasica]. */
@Composable
private fun ClassicEntityRow(
    title: String,
    modifier: Modifier,
    lead: (@Composable () -> Unit)?,
    support: (@Composable () -> Unit)?,
    meta: List<EntityMeta>,
    action: EntityAction?,
    extra: (@Composable ColumnScope.() -> Unit)?,
    trail: (@Composable () -> Unit)?,
    strike: Boolean,
    onClick: (() -> Unit)?,
    onMore: (() -> Unit)?,
    chevron: Boolean,
    moreLabel: String,
    metaStyle: MetaStyle,
    onLongClick: (() -> Unit)?,
    titleColor: Color?,
    titleLines: Int,
    enabled: Boolean,
    metaWrap: Boolean,
    titleTrail: (@Composable () -> Unit)?,
) {
    // This uses the same strike rule as the Material layout: a struck row uses p.ter and draws a
    // line through the title.
    val p = LocalNotesPalette.current
    val text = if (strike) p.ter else (titleColor ?: p.text)
    val decoration = if (strike) TextDecoration.LineThrough else null
    // A minimum height of 48dp, with the click handling before the padding, makes the whole padded
    // area tappable.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (enabled && (onClick != null || onMore != null)) {
                    Modifier.combinedClickable(
                        onClick = onClick ?: onMore ?: {},
                        onLongClickLabel = moreLabel,
                        onLongClick = onLongClick,
                    )
                } else {
                    Modifier
                },
            )
            .then(if (enabled) Modifier else Modifier.semantics { disabled() })
            .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
            .testTag("entity-row"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lead sits in a fixed 32dp box, so titles line up across rows whose leads differ in
        // width.
        if (lead != null) Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) { lead() }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (titleTrail == null) {
                NText(title, 16, text, weight = FontWeight.SemiBold,
                    maxLines = titleLines, decoration = decoration)
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    NText(title, 16, text, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                        maxLines = titleLines, decoration = decoration)
                    titleTrail()
                }
            }
            support?.invoke()
            if (meta.isNotEmpty()) MetaRow(meta, metaStyle, wrap = metaWrap)
            extra?.invoke(this)
            if (action != null) {
                Row(Modifier.padding(top = 4.dp)) {
                    TonalAction(action.label, action.color, action.onClick)
                }
            }
        }
        trail?.invoke()
        // The more icon is 40dp wide, and the chevron is boxed to the same 40dp, so the trailing
        // edge keeps one width whichever is shown.
        if (onMore != null) {
            QuietIcon("more_horiz", moreLabel, 40, 19, p.faint, onMore)
        } else if (chevron) {
            Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) {
                Symbol("chevron_right", 20, p.ter)
            }
        }
    }
}

/**
 * Pieces are drawn in list order. Each shows an optional icon, then its text if that text is not
 * empty.
 */
@Composable
fun MetaRow(meta: List<EntityMeta>, style: MetaStyle = MetaStyle(), modifier: Modifier = Modifier, wrap: Boolean = false) {
    val p = LocalNotesPalette.current
    val density = LocalDensity.current
    // Altura de una línea: la mayor entre el icono y 1.5× el tamaño del texto.
    val fixedPx = with(density) { maxOf(style.icon.dp.roundToPx(), (style.size * 1.5f).sp.roundToPx()) }

    @Composable
    fun Piece(piece: EntityMeta, pieceModifier: Modifier) {
        Row(pieceModifier, horizontalArrangement = Arrangement.spacedBy(style.iconGap.dp), verticalAlignment = Alignment.CenterVertically) {
            val icon = piece.icon
            // The icon color falls back from iconColor to color to p.ter. The text color falls
            // back from color to p.ter.
            if (icon != null) Symbol(icon, style.icon, piece.iconColor ?: piece.color ?: p.ter)
            // Unwrapped text is limited to one line. In wrap mode a piece may break over any
            // number of lines.
            if (piece.text.isNotEmpty()) NText(piece.text, style.size, piece.color ?: p.ter, maxLines = if (wrap) Int.MAX_VALUE else 1)
        }
    }

    if (wrap) {
        // tallest is 1.5 line heights, for example 36px × 3 / 2 = 54px. A flow taller than that
        // exposes its last baseline, and a single line keeps the first.
        FlowRow(
            modifier = modifier.oneLine(tallest = fixedPx * 3 / 2),
            horizontalArrangement = Arrangement.spacedBy(style.gap.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) { meta.forEach { Piece(it, Modifier) } }
    } else {
        Row(modifier.oneLine(), horizontalArrangement = Arrangement.spacedBy(style.gap.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without wrap, each piece gets weight(1f), an equal share of the width, so long texts
            // are cut with one line each.
            meta.forEach { Piece(it, Modifier.weight(1f)) }
        }
    }
}

/**
 * Expone el primer baseline como FirstBaseline y, si la altura medida supera [tallest], el
 * último baseline como LastBaseline; si no, LastBaseline repite el primero. Sin baseline no
 * expone ninguna línea de alineación.
 */
private fun Modifier.oneLine(tallest: Int = Int.MAX_VALUE): Modifier =
    layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        val firstBaseline = p[FirstBaseline]
        val baseline =
            if (p.height > tallest) {
                p[LastBaseline]
            } else {
                firstBaseline
            }
        // With no first baseline, an empty map is returned, so parents aligning by baseline get
        // nothing from this node.
        val lines =
            if (firstBaseline == AlignmentLine.Unspecified) emptyMap()
            else mapOf<AlignmentLine, Int>(FirstBaseline to firstBaseline, LastBaseline to baseline)
        // The size and position are left unchanged. Only the reported alignment lines differ from
        // the child's.
        layout(p.width, p.height, lines) { p.place(0, 0) }
    }

@Composable
fun TonalAction(
    label: String,
    color: Color? = null,
    onClick: () -> Unit,
) {
    // Under the Paneles look the button is PanelesButton, passing the label, color and click. None
    // of the pill styling below applies there.
    if (LocalWaLook.current == WaLook.Paneles) {
        PanelesButton(label, null, onClick, Modifier, true, true, true, color)
        return
    }
    val p = LocalNotesPalette.current
    // The outer box provides the touch-height tap area, the click and the button role. It can be
    // taller than the 36dp visible pill.
    Box(
        Modifier
            .touchHeight()
            .clickable(onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .heightIn(min = 36.dp)
                .clip(CircleShape)
                .then(if (color == null) Modifier.background(p.tint2) else Modifier)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            NText(label, 13, color ?: p.primary, weight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * A plain action line in the row style: the [icon], the [title] with an optional [detail] under
 * it, tinted with the accent while [active].
 */
@Composable
fun EntityRow(
    icon: String,
    title: String,
    detail: String?,
    active: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    EntityRow(
        title = title,
        modifier = modifier,
        lead = { Symbol(icon, 20, if (active) p.primary else p.sec) },
        support = detail?.let { { NText(it, 13, p.ter, maxLines = 2) } },
        titleColor = if (active) p.primary else null,
        onClick = onClick,
    )
}
