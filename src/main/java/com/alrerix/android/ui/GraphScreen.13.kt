/*
 * Draws a rounded, raised strip showing the size of the shared GraphState picks list, with one tap
 * target that replaces that list with an empty one and another that calls openContext with the
 * Picks source.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import kotlin.collections.emptyList

// Picks bar: a row with the picked count and the clear and export actions.
@Composable
private fun GraphPicksBar(state: GraphState, modifier: Modifier) {
    val palette = LocalNotesPalette.current

    // The outer padding insets the strip from the screen edges before the shadow, fill and border
    // are drawn; the inner padding only insets the content, and its end is small because each
    // action carries its own horizontal padding.
    Row(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .waElevation(WaTokens.Elevation.module, RoundedCornerShape(12.dp), palette.dark)
            .background(palette.raised, RoundedCornerShape(12.dp))
            .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, end = 4.dp)
            .testTag("graph-picks"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the count take all width the two actions leave, so with three picks
        // "Picked: 3" shrinks rather than pushing the actions off the row.
        NText(
            tr("Elegidos: {0}", "Picked: {0}", state.picks.size),
            size = 13,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The minimum height gives a touch target at least 48dp tall, and clickable comes before
        // the padding so the padded area also responds to taps.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable { state.picks = emptyList() }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            NText(tr("Quitar todo", "Clear all"), size = 13, color = palette.sec, weight = FontWeight.SemiBold)
        }
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable { state.openContext(null, GraphContextSource.Picks, 0) }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            NText(tr("Exportar", "Export"), size = 13, color = palette.primary, weight = FontWeight.SemiBold)
        }
    }
}
