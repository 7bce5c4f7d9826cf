/*
 * Draws the two halves of a drawer tree row: a title with an optional lock mark, and a leading
 * strip of indent guides, an optional expand/collapse control and an icon. The caller passes in
 * depth, expansion state and colours, and onToggle from the chevron is the only event raised.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

@Composable
internal fun treeRowLabel(selected: Boolean, title: String, lockLabel: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets a long title shrink and ellipsize so the lock mark stays
        // visible, while a short title keeps only its natural width.
        Text(
            title, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null lockLabel means the row has no lock mark.
        if (lockLabel != null) LockMark(lockLabel)
    }
}

@Composable
internal fun treeRowActions(
    depth: Int, expander: Boolean?, icon: (@Composable () -> Unit)?,
    symbol: String, label: String, selected: Boolean,
    lineColor: Color, palette: NotesPalette,
    onToggle: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each level adds 4dp padding plus a 16dp box, so depth 2 indents by 40dp; depth 0 adds
        // nothing.
        repeat(depth) {
            Box(
                Modifier
                    .padding(end = 4.dp).width(16.dp).height(ShellDrawerSpec.row)
                    // vertical guide line along the right edge of each indent level
                    .drawBehind {
                        // Inset by half the 1dp stroke so the whole line stays inside the 16dp box
                        // instead of half spilling past its right edge.
                        val x = size.width - 0.5.dp.toPx()
                        drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
                    },
            )
        }
        // A null expander leaves out both the chevron and its 24dp slot; true shows expand_more
        // with the collapse label, false shows chevron_right with the expand label.
        if (expander != null) {
            Box(
                Modifier.size(24.dp, ShellDrawerSpec.row),
                contentAlignment = Alignment.Center,
            ) {
                // The unbounded wrap lets TouchIcon measure larger than the 24dp slot instead of
                // being squeezed to it.
                Box(Modifier.wrapContentSize(unbounded = true), contentAlignment = Alignment.TopStart) {
                    TouchIcon(
                        if (expander) "expand_more" else "chevron_right",
                        if (expander) tr("Plegar {0}", "Collapse {0}", label)
                        else tr("Desplegar {0}", "Expand {0}", label),
                        tint = palette.ter, size = 20,
                        onClick = onToggle,
                    )
                }
            }
        }
        // A supplied icon composable replaces the symbol; otherwise the symbol uses the primary
        // colour when selected and sec when not.
        if (icon != null) icon()
        else Symbol(symbol, 20, if (selected) palette.primary else palette.sec, selected)
    }
}
