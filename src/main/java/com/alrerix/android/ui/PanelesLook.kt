/*
 * Maps the app's NotesPalette and reduced-motion setting onto the TalnoLio kit theme, then wraps
 * kit widgets (buttons, chips, tabs, switches, segmented toggles, cards, the floating bar and FAB)
 * with the app's colors, sizes and accessibility semantics. The wrappers read the palette from
 * LocalNotesPalette and spacing, shapes and colors from RikkaTheme, so they are meant to sit under
 * PanelesTheme. Two ways to group rows exist: PanelesGroup and PanelesFreeGroup put rows inside
 * one card frame with separators and mark them with LocalInPanelesCard, while panelesSegment lets
 * each row draw its own slice of a shared rounded outline.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.badge.Badge
import zed.rainxch.rikkaui.components.ui.badge.BadgeSize
import zed.rainxch.rikkaui.components.ui.badge.BadgeVariant
import zed.rainxch.rikkaui.components.ui.button.Button
import zed.rainxch.rikkaui.components.ui.button.ButtonSize
import zed.rainxch.rikkaui.components.ui.button.ButtonVariant
import zed.rainxch.rikkaui.components.ui.card.CardDefaults
import zed.rainxch.rikkaui.components.ui.fab.Fab
import zed.rainxch.rikkaui.components.ui.fab.FabSize
import zed.rainxch.rikkaui.components.ui.separator.Separator
import zed.rainxch.rikkaui.components.ui.tabs.Tab
import zed.rainxch.rikkaui.components.ui.tabs.TabList
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.components.ui.toggle.Toggle
import zed.rainxch.rikkaui.components.ui.toggle.ToggleColorValues
import zed.rainxch.rikkaui.components.ui.toggle.ToggleDefaults
import zed.rainxch.rikkaui.components.ui.togglegroup.ToggleGroup
import zed.rainxch.rikkaui.components.ui.togglegroup.ToggleGroupItem
import zed.rainxch.rikkaui.foundation.LocalRikkaColors
import zed.rainxch.rikkaui.foundation.RikkaColors
import zed.rainxch.rikkaui.foundation.RikkaMotionPresets
import zed.rainxch.rikkaui.foundation.RikkaStylePreset
import zed.rainxch.rikkaui.foundation.RikkaTheme
import zed.rainxch.rikkaui.foundation.rikkaTypography

/**
 * Every shape, spacing, type scale and motion value used below comes from this single preset, so
 * swapping it restyles all wrappers at once.
 */
private val panelesPreset = RikkaStylePreset.Default

/**
 * PanelesGroup provides true to the rows it hosts, so content can tell it sits inside a card
 * frame; anywhere else it reads the default false.
 */
val LocalInPanelesCard = staticCompositionLocalOf { false }

/**
 * Secondary and muted both resolve to hover in dark mode and sunken in light mode, so tonal
 * buttons and muted fills share one surface. Every filled-role foreground uses onPrimary, and the
 * overlay scrim is drawn at 60% alpha only in dark mode.
 */
internal fun panelesColors(p: NotesPalette) = RikkaColors(
    background = p.canvas,
    foreground = p.text,
    surface = p.raised,
    surfaceForeground = p.text,
    primary = p.primary,
    primaryForeground = p.onPrimary,
    secondary = if (p.dark) p.hover else p.sunken,
    secondaryForeground = p.text,
    muted = if (p.dark) p.hover else p.sunken,
    mutedForeground = p.ter,
    destructive = p.err,
    destructiveForeground = p.onPrimary,
    warning = p.warn,
    warningForeground = p.onPrimary,
    success = p.ok,
    successForeground = p.onPrimary,
    border = p.edge,
    accent = p.primary,
    overlay = if (p.dark) BrandInk.drawerScrim.copy(alpha = 0.6f) else BrandInk.drawerScrim,
    onOverlay = p.text,
    background2 = p.canvas,
    primarySelection = p.selection,
    primarySelectionForeground = p.primary,
    destructiveSubtle = p.err.copy(alpha = 0.12f),
    destructiveAction = p.err,
    destructiveActionOnDark = p.primaryHover,
    hover = p.hover,
    pressed = p.pressed,
)

/**
 * Builds Material3 Shapes from the preset's scale shifted one step, so extraSmall takes sm, small
 * takes md, medium takes lg, and every size from large upward shares xl.
 */
internal fun panelesShapes(): Shapes {
    val s = panelesPreset.style.shapes
    // Material3 Shapes only accepts corner-based shapes, so this cast throws ClassCastException if
    // the preset supplies any other Shape.
    fun toCornerBasedShape(shape: Shape): CornerBasedShape = shape as CornerBasedShape
    return Shapes(
        extraSmall = toCornerBasedShape(s.sm),
        small = toCornerBasedShape(s.md),
        medium = toCornerBasedShape(s.lg),
        large = toCornerBasedShape(s.xl),
        extraLarge = toCornerBasedShape(s.xl),
        largeIncreased = toCornerBasedShape(s.xl),
        extraLargeIncreased = toCornerBasedShape(s.xl),
        extraExtraLarge = toCornerBasedShape(s.xl),
    )
}

/**
 * With reducedMotion true the preset's motion is replaced by the minimal motion preset. Typography
 * uses the skin's sans family at the preset's type scale, and shapes come straight from the preset
 * rather than from panelesShapes.
 */
@Composable
internal fun PanelesTheme(p: NotesPalette, reducedMotion: Boolean, content: @Composable () -> Unit) {
    val style = panelesPreset.style
    RikkaTheme(
        colors = panelesColors(p),
        typography = rikkaTypography(base = p.skin.sans, sizes = style.typeScale),
        spacing = style.spacing,
        shapes = style.shapes,
        motion = if (reducedMotion) RikkaMotionPresets.minimal() else style.motion,
        content = content,
    )
}

/**
 * A tonal button uses the Secondary variant with text-colored content; otherwise it uses the
 * Default variant with onPrimary content. A non-null ink overrides both cases.
 */
@Composable
internal fun PanelesButton(
    label: String,
    symbol: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    tonal: Boolean,
    enabled: Boolean,
    small: Boolean,
    ink: Color? = null,
) {
    val p = LocalNotesPalette.current
    val variant = if (tonal) ButtonVariant.Secondary else ButtonVariant.Default
    val btnSize = if (small) ButtonSize.Sm else ButtonSize.Default
    val contentInk = ink ?: if (tonal) p.text else p.onPrimary
    // Without a custom ink, the kit button draws its own label and only the optional icon is
    // tinted. With ink, the content slot draws both symbol and text, so the label also takes the
    // custom color.
    if (ink == null) {
        Button(
            label = label, onClick = onClick, modifier = modifier,
            variant = variant, size = btnSize, enabled = enabled,
            icon = symbol?.let { { Symbol(it, size = 18, color = contentInk) } },
        )
    } else {
        Button(
            onClick = onClick, modifier = modifier,
            variant = variant, size = btnSize, enabled = enabled,
            label = label,
        ) {
            if (symbol != null) Symbol(symbol, size = 18, color = contentInk)
            Text(text = label, color = contentInk, style = RikkaTheme.typography.small)
        }
    }
}

/**
 * A chip is an outlined small button whose content is, in order, an optional color dot, icon,
 * one-line label, count badge and close glyph. The close glyph has no separate handler, so a tap
 * anywhere on the chip calls onClick.
 */
@Composable
internal fun PanelesChip(label: String, active: Boolean, icon: String?, close: Boolean, count: Int, enabled: Boolean, dot: Color?, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    val contentInk = if (active) p.primary else p.text
    // The primary border applies only to this chip: a modified copy of the theme colors is
    // provided just around this Button.
    val chipColors = RikkaTheme.colors.let { if (active) it.copy(border = p.primary) else it }
    CompositionLocalProvider(LocalRikkaColors provides chipColors) {
        Button(
            onClick = onClick,
            modifier = Modifier.semantics { if (active) selected = true },
            variant = ButtonVariant.Outline, size = ButtonSize.Sm, enabled = enabled,
        ) {
            if (dot != null) Box(Modifier.size(7.dp).background(dot, CircleShape))
            if (icon != null) Symbol(icon, size = 16, color = contentInk)
            Text(text = label, color = contentInk, maxLines = 1, style = RikkaTheme.typography.small)
            // A count of zero or less shows no badge.
            if (count > 0) Badge(count.toString(), size = BadgeSize.Sm)
            if (close) Symbol("close", size = 16, color = contentInk)
        }
    }
}

/**
 * Uses the caller's scroll state when one is given, otherwise remembers its own; view.tabs is
 * indexed by label position, so it has to hold an entry for every label.
 */
@Composable
internal fun PanelesTabs(labels: List<String>, selected: Int, disabledReasons: Map<Int, String>, scroll: ScrollState? = null, onSelect: (Int) -> Unit) {
    val st = scroll ?: rememberScrollState()
    val view = rememberTabsInView(labels, selected, st)
    TabList(view.strip.horizontalScroll(st).padding(start = 16.dp, end = 16.dp, bottom = 10.dp)) {
        labels.forEachIndexed { index, label ->
            val disabledTip = disabledReasons[index]
            val isSel = index == selected
            // A tab is disabled when disabledReasons has an entry for its index. Enabled tabs add
            // Tab role, selection and label to the Tab's own semantics.
            val base = if (disabledTip == null) {
                view.tabs[index].semantics {
                    role = androidx.compose.ui.semantics.Role.Tab
                    this.selected = isSel
                    contentDescription = label
                }
            } else view.tabs[index]
                .alpha(0.5f)
                .clearAndSetSemantics {
                    role = androidx.compose.ui.semantics.Role.Tab
                    this.selected = isSel
                    contentDescription = "$label. $disabledTip"
                    disabled()
                }
            Tab(
                selected = isSel,
                onClick = { if (disabledTip == null) onSelect(index) },
                text = label,
                modifier = base,
            )
        }
    }
}

/**
 * When on is true the button gets the filled Secondary look; otherwise it is Ghost.
 */
@Composable
internal fun PanelesIconButton(symbol: String, size: Int, color: Color, enabled: Boolean, modifier: Modifier, on: Boolean = false, dot: Boolean = false, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    Button(
        onClick = onClick, modifier = modifier,
        variant = if (on) ButtonVariant.Secondary else ButtonVariant.Ghost,
        size = ButtonSize.Icon, enabled = enabled,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Symbol(symbol, size = size, color = color)
            if (dot) {
                // The dot is a 10dp circle pushed 5dp past the top-end corner; padding between the
                // two backgrounds leaves a 1.5dp ring in the raised color around a 7dp primary
                // dot.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-5).dp).size(10.dp)
                        .background(p.raised, CircleShape).padding(1.5.dp)
                        .background(p.primary, CircleShape),
                )
            }
        }
    }
}

/**
 * Only the checked track and thumb differ from the kit defaults: edge2 and text in dark mode, ter
 * and raised in light mode.
 */
@Composable
internal fun panelesSwitchColors(): ToggleColorValues {
    val p = LocalNotesPalette.current
    val base = ToggleDefaults.colors()
    return base.copy(
        checkedTrack = if (p.dark) p.edge2 else p.ter,
        checkedThumb = if (p.dark) p.text else p.raised,
    )
}

@Composable
internal fun PanelesSwitch(checked: Boolean, change: (Boolean) -> Unit, label: String, interactive: Boolean, enabled: Boolean = true) {
    val swColors = panelesSwitchColors()
    // Interactive switches report changes through change; the display-only branch shows the same
    // colors with a no-op callback.
    if (interactive) {
        Toggle(
            checked = checked,
            onCheckedChange = change,
            enabled = enabled,
            label = label,
            colors = swColors,
        )
    } else {
        // Display-only: hidden from semantics, not focusable, and an overlay swallows touches.
        Box(Modifier.clearAndSetSemantics { }) {
            Toggle(
                checked = checked, onCheckedChange = {}, enabled = enabled,
                modifier = Modifier.focusProperties { canFocus = false },
                colors = swColors,
            )
            // As the last child it lies above the Toggle and covers the whole box; each gesture
            // just waits for the press to end or be cancelled, and nothing runs.
            Box(Modifier.matchParentSize().pointerInput(Unit) { awaitEachGesture { awaitFirstDown(); waitForUpOrCancellation() } })
        }
    }
}

@Composable
internal fun PanelesCount(text: String, modifier: Modifier) =
    Badge(text, modifier = modifier, variant = BadgeVariant.Outline, size = BadgeSize.Sm)

/**
 * Each item pairs a symbol name with a label; the label becomes both the visible text and the
 * content description, and the caller picks the semantic role, for example Role.RadioButton.
 */
@Composable
internal fun PanelesSegments(items: List<Pair<String, String>>, selected: Int, role: androidx.compose.ui.semantics.Role, modifier: Modifier, onSelect: (Int) -> Unit) {
    val p = LocalNotesPalette.current
    ToggleGroup(modifier = modifier) {
        items.forEachIndexed { index, (sym, name) ->
            val isSel = index == selected
            ToggleGroupItem(
                selected = isSel,
                onClick = { onSelect(index) },
                modifier = Modifier.semantics {
                    contentDescription = name
                    this.role = role
                    this.selected = isSel
                },
                label = name,
            ) {
                // Only the selected item's symbol is filled and tinted primary; the others use the
                // secondary text color.
                Symbol(sym, size = 20, color = if (isSel) p.primary else p.sec, fill = isSel)
            }
        }
    }
}

/**
 * Rows sit in one full-width card, inset 16dp on each side, with a Separator between each pair, so
 * three rows get two separators and none at the ends.
 */
@Composable
internal fun PanelesGroup(rows: List<@Composable () -> Unit>) {
    PanelesCardFrame(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("paneles-card"),
    ) {
        CompositionLocalProvider(LocalInPanelesCard provides true) {
            rows.forEachIndexed { i, row ->
                if (i > 0) Separator()
                row()
            }
        }
    }
}

/**
 * Rebuilds the kit card look: a shadow only when elevation is above zero and a border only when
 * its color is not transparent.
 */
@Composable
internal fun PanelesCardFrame(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = CardDefaults.shape()
    val cardColors = CardDefaults.colors()
    Column(
        modifier = modifier
            .then(if (cardColors.elevation > 0.dp) Modifier.shadow(cardColors.elevation, shape) else Modifier)
            .then(if (cardColors.border != Color.Transparent) Modifier.border(1.dp, cardColors.border, shape) else Modifier)
            .background(cardColors.background, shape)
            .clip(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(RikkaTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(RikkaTheme.spacing.sm),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * All content is passed as one row, so PanelesGroup adds no separators itself;
 * PanelesSeparatedRows places them between the rows it actually measures.
 */
@Composable
internal fun PanelesFreeGroup(content: @Composable () -> Unit) {
    PanelesGroup(listOf { PanelesSeparatedRows(content) })
}

// Lays out the non-empty rows of content with a separator (padded by the small gap) between each pair.
@Composable
private fun PanelesSeparatedRows(content: @Composable () -> Unit) {
    val gap = RikkaTheme.spacing.sm
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        val looseConstraints = constraints.copy(minHeight = 0)
        val rowPlaceables = subcompose("rows", content).map { it.measure(looseConstraints) }
        // Rows of zero height are neither placed nor separated, which keeps two separators from
        // touching when a row is empty.
        val visible = rowPlaceables.filter { it.height > 0 }
        val sepPlaceables = subcompose("lines") {
            // One separator fewer than the visible rows; with no visible rows the count is coerced
            // to zero instead of going negative.
            repeat((visible.size - 1).coerceAtLeast(0)) { Separator() }
        }.map { it.measure(looseConstraints) }
        val gapPx = gap.roundToPx()
        // Each separator adds its own height plus a gap above and below it. For rows of 40 and 60
        // px, a 1 px separator and an 8 px gap, the height is 40 + 60 + 1 + 16 = 117.
        layout(
            constraints.maxWidth,
            visible.sumOf { it.height } + sepPlaceables.sumOf { it.height + gapPx * 2 },
        ) {
            var y = 0
            // Rows are stacked from y = 0; before every row after the first, the matching
            // separator is placed between one gap above and one gap below it.
            visible.forEachIndexed { i, p ->
                if (i > 0) {
                    y += gapPx
                    sepPlaceables[i - 1].place(0, y)
                    y += sepPlaceables[i - 1].height + gapPx
                }
                p.place(0, y)
                y += p.height
            }
        }
    }
}

/**
 * Lets stacked rows read as one rounded card: only the first row keeps the top corners and only
 * the last keeps the bottom corners, so with count 1 a row keeps all four. The cast throws if the
 * lg theme shape is not corner-based.
 */
@Composable
internal fun Modifier.panelesSegment(index: Int, count: Int): Modifier {
    val c = RikkaTheme.colors
    val shape = RikkaTheme.shapes.lg as CornerBasedShape
    val zero = androidx.compose.foundation.shape.CornerSize(0.dp)
    val first = index == 0
    val last = index == count - 1
    val clipped = shape.copy(
        topStart = if (first) shape.topStart else zero,
        topEnd = if (first) shape.topEnd else zero,
        bottomStart = if (last) shape.bottomStart else zero,
        bottomEnd = if (last) shape.bottomEnd else zero,
    )
    val betweenRows = c.border
    return this
        .padding(horizontal = 16.dp)
        .clip(clipped)
        .background(c.surface)
        .drawBehind {
            // Stretch the outline past inner edges so only the outer border shows; inner rows get a hairline on top.
            val stroke = 1.dp.toPx()
            // For rows that are not first, the outline starts two strokes above the row, and for
            // rows that are not last it ends two strokes below, so those horizontal edges fall
            // outside the clip. A middle row of height h is outlined at height h + 4dp from -2dp,
            // leaving only its side edges visible.
            val outset = if (first) 0f else stroke * 2f
            val drop = if (last) 0f else stroke * 2f
            val outline = clipped.createOutline(
                androidx.compose.ui.geometry.Size(size.width, size.height + outset + drop),
                layoutDirection, this,
            )
            translate(top = -outset) {
                // The stroke is twice the hairline width and centered on the path, so after
                // clipping exactly 1dp of border shows inside the row.
                drawOutline(outline, betweenRows, style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke * 2f))
            }
            // A stroke-wide line centered half a stroke down fills the top 1dp of the row, which
            // is the divider between it and the row above.
            if (!first) drawLine(betweenRows, Offset(0f, stroke / 2f), Offset(size.width, stroke / 2f), stroke)
        }
}

/**
 * A small Ghost button with only a text label.
 */
@Composable
internal fun PanelesTextButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(label, onClick, modifier, variant = ButtonVariant.Ghost, size = ButtonSize.Sm)
}

@Composable
internal fun PanelesActionsBar(
    searchLabel: String, onSearch: () -> Unit,
    ask: String, onAssistant: () -> Unit,
    captureLabel: String, pulse: Boolean, onCapture: () -> Unit,
    inert: Boolean, fade: Color, fadeHeight: Int,
    hold: Modifier = Modifier,
    prompt: @Composable () -> Unit,
) {
    val p = LocalNotesPalette.current
    // The box is fadeHeight plus 16dp tall, and its gradient runs from transparent at the top to
    // solid fade at 30% of the height, so content scrolled beneath it fades out.
    Box(
        Modifier.fillMaxWidth()
            .height((fadeHeight + 16).dp)
            .background(Brush.verticalGradient(0f to fade.copy(alpha = 0f), 0.3f to fade)),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp).testTag("floating-toolbar"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When inert is true, Modifier.inert is applied to the search and assistant buttons
            // only; the capture FAB never gets it.
            Button(
                onClick = onSearch,
                modifier = if (inert) Modifier.inert() else Modifier,
                variant = ButtonVariant.Outline, size = ButtonSize.Icon,
                label = searchLabel,
            ) { Symbol("search", size = 20, color = p.text) }
            // The assistant button takes all width left between the search button and the FAB, and
            // its content is supplied through the prompt slot.
            Button(onClick = onAssistant, modifier = Modifier.weight(1f).then(if (inert) Modifier.inert() else Modifier), variant = ButtonVariant.Outline, label = ask) { prompt() }
            PanelesFab(
                label = captureLabel,
                onClick = onCapture,
                modifier = hold.testTag("alrerix-button"),
                pulse = pulse,
            )
        }
    }
}

/**
 * Every tap calls CapturePulse.stop() before the caller's onClick; remember keeps the same wrapped
 * lambda until onClick changes. The pulse ring follows the xl shape, and the brand symbol is 20
 * for the small size and 22 otherwise.
 */
@Composable
internal fun PanelesFab(label: String, onClick: () -> Unit, modifier: Modifier, pulse: Boolean, small: Boolean = false) {
    val p = LocalNotesPalette.current
    val kitSize = if (small) FabSize.Small else FabSize.Default
    Fab(
        label = label,
        onClick = remember(onClick) { { CapturePulse.stop(); onClick() } },
        modifier = modifier.pulseRing(pulse, p.primary, RikkaTheme.shapes.xl),
        size = kitSize,
    ) { BrandSymbol(if (small) 20 else 22, p.onPrimary) }
}
