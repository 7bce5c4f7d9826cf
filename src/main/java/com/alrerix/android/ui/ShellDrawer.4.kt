/*
 * Draws a single-choice row of glyph options, picking a tile layout or Material3 segmented buttons
 * from the current look read through composition locals. Each item pairs a symbol string with its
 * spoken description. Taps report the item's index through onSelect, and the caller keeps the
 * selected index and passes it back in.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/** Icon-glyph single-choice row. Renders as panel-style tiles when the current
 * look is Paneles; otherwise as segmented buttons, styled for sheet looks. */
@Composable
private fun IconSegments(
    items: List<Pair<String, String>>,
    selected: Int,
    role: Role,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    val c = localNotesPalette.current
    if (localWaLook.current == WaLook.Paneles) {
        // Compact mode lets the Box wrap its content instead of filling the width; the caller's
        // modifier goes to PanelesSegments, not to this Box.
        Box(if (compact) Modifier else Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PanelesSegments(items, selected, role, modifier, onSelect)
        }
        // Returning here stops the segmented row below from also being drawn under the tiles.
        return
    }
    val sheet = localWaLook.current.sheet
    SingleChoiceSegmentedButtonRow(
        modifier.then(if (compact) Modifier else Modifier.fillMaxWidth()),
    ) {
        // A selected value outside 0 until items.size leaves every segment unselected; for
        // example, selected = 1 with three items highlights the middle one.
        items.forEachIndexed { index, (sym, desc) ->
            val selectedItem = index == selected
            // itemShape rounds only the outer corners, so with three items index 0 is rounded on
            // the left and index 2 on the right; icon = {} hides the default check mark.
            SegmentedButton(
                selected = selectedItem,
                onClick = { onSelect(index) },
                shape = SegmentedButtonDefaults.itemShape(index, items.size),
                modifier = Modifier
                    .then(if (compact) Modifier.width(ShellDrawerSpec.toneSegment) else Modifier)
                    .semantics { contentDescription = desc; this.role = role },
                colors = if (sheet) {
                    // Sheet looks fill the active segment with the raised colour and give every
                    // segment a faint primary border.
                    SegmentedButtonDefaults.colors(
                        activeContainerColor = c.raised,
                        activeBorderColor = c.primary.copy(alpha = 0.25f),
                        inactiveContainerColor = Color.Transparent,
                        inactiveBorderColor = c.primary.copy(alpha = 0.25f),
                    )
                } else {
                    // Other looks keep the default active fill and outline each segment in the
                    // edge colour.
                    SegmentedButtonDefaults.colors(
                        activeBorderColor = c.edge,
                        inactiveContainerColor = Color.Transparent,
                        inactiveBorderColor = c.edge,
                    )
                },
                icon = {},
            ) { Symbol(sym, size = if (compact) 18 else 22, color = if (selectedItem) c.primary else c.sec, bold = selectedItem) }
        }
    }
}
