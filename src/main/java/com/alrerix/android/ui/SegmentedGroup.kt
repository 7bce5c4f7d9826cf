/*
 * Draws connected groups of rows whose look follows the current WaLook, with colors read from
 * LocalNotesPalette. segment clips and fills one row according to its index in the group.
 * SegmentedGroup draws a header, then wraps each row in a full-width Box carrying that mask, or
 * hands the whole list to PanelesGroup. SegmentedGroupHeader and GroupLabel draw the heading line.
 * ChoiceRow adds selection semantics and a checkmark to EntityRow.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Sizes in dp for the Clásica look: outer and inner corner radii, the gap above each non-first
 * row, and the horizontal inset.
 */
const val SegmentOuter = 20
const val SegmentInner = 6
const val SegmentGap = 2
const val SegmentMargin = 16

/** Connected rounded-rect segment mask for row [index] of [count]. */
fun segmentShape(index: Int, count: Int) = RoundedCornerShape(
    topStart = if (index == 0) SegmentOuter.dp else SegmentInner.dp,
    topEnd = if (index == 0) SegmentOuter.dp else SegmentInner.dp,
    bottomEnd = if (index == count - 1) SegmentOuter.dp else SegmentInner.dp,
    bottomStart = if (index == count - 1) SegmentOuter.dp else SegmentInner.dp,
)

/**
 * Shapes + fills one row of a connected group for the current [WaLook].
 *
 *   Tonal   — horizontal s8 inset, no gap between rows; only the group's
 *             outer corners are rounded (r20), inner edges stay square.
 *   Clásica — small gap + rounded-rect segment fill (shape alone groups rows).
 *   Paneles — delegated to [panelesSegment].
 */
@Composable
fun Modifier.segment(index: Int, count: Int, fill: Color? = null): Modifier {
    val p = LocalNotesPalette.current
    // An explicit fill wins; otherwise rows use the palette's raised color.
    val color = fill ?: p.raised

    return when (LocalWaLook.current) {
        WaLook.Tonal -> {
            val v = WaTokens.Space
            val r = WaTokens.Radius
            // Padding comes before clip and background, so the inset stays uncolored. Rows touch
            // with no vertical gap. Only the first row's top corners and the last row's bottom
            // corners get r20. For count 3, index 1 is fully square, and a lone row (count 1) is
            // rounded on all four corners.
            this
                .padding(start = v.s8, end = v.s8, top = 0.dp, bottom = 0.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = if (index == 0) r.r20 else 0.dp,
                        topEnd = if (index == 0) r.r20 else 0.dp,
                        bottomEnd = if (index == count - 1) r.r20 else 0.dp,
                        bottomStart = if (index == count - 1) r.r20 else 0.dp,
                    ),
                )
                .background(color)
        }

        WaLook.Clasica -> {
            val inset = SegmentMargin.dp
            // The gap goes only above rows after the first, so the first row sits flush under the
            // header. For index 0 of 3 the corners are 20 on top and 6 on the bottom.
            this
                .padding(start = inset, end = inset, top = if (index == 0) 0.dp else SegmentGap.dp, bottom = 0.dp)
                .clip(segmentShape(index, count))
                .background(color)
        }

        // The fill argument is not passed on in this branch.
        WaLook.Paneles -> panelesSegment(index, count)
    }
}

/**
 * Group heading: [label] inset 28 at start with an optional [count] pill, and
 * an optional [action] at end(16). A null [label] leaves only a [top] spacer.
 */
@Composable
fun SegmentedGroupHeader(
    label: String?,
    action: String? = null,
    onAction: () -> Unit = {},
    top: Int = 20,
    count: String? = null,
    color: Color? = null,
    size: Int = 14,
) {
    val p = LocalNotesPalette.current
    // With no label, the action and count are dropped as well, and only vertical space remains.
    if (label == null) {
        Spacer(Modifier.height(top.dp))
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 16.dp, top = top.dp, bottom = 2.dp)
            .heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the label block all width not taken by the action. Merging descendants
        // lets the label and pill be announced as one heading.
        val labelModifier = Modifier.weight(1f).semantics(mergeDescendants = true) { heading() }
        Row(
            modifier = labelModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The inner weight lets a long single-line label shrink while the pill keeps its size.
            GroupLabel(label, Modifier.weight(1f), color, size)
            if (count != null) {
                CountPill(count, Modifier.padding(start = 6.dp))
            }
        }
        if (action != null) {
            // Paneles: the trailing action is a PanelesTextButton.
            if (LocalWaLook.current == WaLook.Paneles) {
                PanelesTextButton(action, onAction)
            } else {
                // clickable is applied before padding, so the horizontal padding lies inside the
                // tappable area.
                NText(
                    action,
                    13,
                    p.primary,
                    FontWeight.Medium,
                    modifier = Modifier
                        .touchArea(36.dp)
                        .clickable(onClick = onAction)
                        .padding(horizontal = 8.dp)
                        .wrapContentHeight(),
                    maxLines = 1,
                )
            }
        }
    }
}

/** Leading-aligned `.label` 14/600 ([size] sp), secondary unless [color] is given — a section label. */
@Composable
fun GroupLabel(label: String, modifier: Modifier = Modifier, color: Color? = null, size: Int = 14) {
    // With no color, the label uses the palette's secondary color.
    NText(label, size, color ?: LocalNotesPalette.current.sec, FontWeight.SemiBold, modifier = modifier, maxLines = 1)
}

/** Header + a connected group of [rows], each masked by [segment]. */
@Composable
fun SegmentedGroup(
    label: String? = null,
    rows: List<@Composable () -> Unit> = emptyList(),
    action: String? = null,
    onAction: () -> Unit = {},
    top: Int = 20,
    fill: Color? = null,
    // The same values under the other names callers use.
    title: String? = label,
    items: List<@Composable () -> Unit> = rows,
) {
    val label = title
    val rows = items
    // The header is called without count or color, so it always uses their defaults here.
    SegmentedGroupHeader(label, action, onAction, top)
    if (LocalWaLook.current == WaLook.Paneles) {
        // Paneles: the whole group is drawn by PanelesGroup, no per-row segments.
        PanelesGroup(rows)
        return
    }
    // Each row's index is checked against rows.size, so only the ends get outer corners. An empty
    // list draws the header and nothing else.
    rows.forEachIndexed { i, row ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .segment(i, rows.size, fill),
            contentAlignment = Alignment.TopStart,
        ) { row() }
    }
}

/**
 * Selectable row = [EntityRow] + selection state (checkmark tint, selectable
 * semantics). Trailing: optional 13/tertiary [badge] and an accent check when
 * [on]; optional leading [icon]. [independent] exposes a checkbox instead of a
 * radio button.
 */
@Composable
fun ChoiceRow(
    label: String = "",
    on: Boolean? = null,
    tag: String = "",
    badge: String? = null,
    modifier: Modifier = Modifier,
    icon: String? = null,
    independent: Boolean = false,
    // The same values under the other names callers use.
    title: String = label,
    selected: Boolean? = on,
    leadingIcon: String? = icon,
    toggle: Boolean = independent,
    onClick: () -> Unit,
) {
    val label = title
    val on = selected
    val icon = leadingIcon
    val independent = toggle
    val p = LocalNotesPalette.current
    val rowModifier = modifier
        .semantics(mergeDescendants = false) {
            // A null on gives a plain button with no state. Otherwise independent picks a checkbox
            // exposing toggleableState (On/Off), or a radio button exposing selected.
            role = if (on == null) Role.Button else if (independent) Role.Checkbox else Role.RadioButton
            if (on != null) {
                if (independent) {
                    toggleableState = ToggleableState(on)
                } else {
                    this.selected = on
                }
            }
        }
        .testTag(tag)
    // The check and the primary title color appear only when on is true, so false and null look
    // the same and differ only in semantics.
    EntityRow(
        title = label,
        modifier = rowModifier,
        leading = icon?.let { { Symbol(it, 20, p.sec) } },
        trailing = badge?.let { { NText(it, 13, p.ter) } },
        trail = if (on == true) { { Symbol("check", 18, p.primary) } } else null,
        titleColor = if (on == true) p.primary else p.text,
        onClick = onClick,
    )
}
