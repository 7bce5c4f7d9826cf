/*
 * Builds a private graph-screen hint card whose colors come from the current notes palette.
 * Tapping anywhere on it calls the caller's onClick.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

// A composable hint row that shows a tappable note about browsing the graph
// as a list, with a bullet icon and a short line of text.
@Composable
private fun GraphListHint(modifier: Modifier, onClick: () -> Unit) {
    // Colors come from the nearest LocalNotesPalette provider, so the card follows whichever
    // palette is in effect where it is placed.
    val palette = LocalNotesPalette.current
    // Clip comes before background and clickable, so the fill and touch ripple stay inside the
    // rounded card shape. Padding comes after clickable, so the padded margin is tappable too.
    Row(
        modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("format_list_bulleted", 18, palette.primary)
        // weight(1f) gives the text the width left after the 18-size icon and the 8dp gap, so long
        // text wraps instead of crowding the icon.
        NText(
            tr(
                "Con TalkBack o teclado, el grafo también se recorre como lista de nodos",
                "With TalkBack or a keyboard, the graph can also be browsed as a list of nodes",
            ),
            12,
            palette.sec,
            modifier = Modifier.weight(1f),
        )
    }
}
