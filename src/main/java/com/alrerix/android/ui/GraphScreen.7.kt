package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

// Focus bar of the graph screen: a "whole graph" return control and the hop-count selector.
@Composable
private fun GraphFocusBar(state: GraphState, leave: () -> Unit) {
    // The palette supplies the raised fill, edge border and secondary text colours used by the
    // back pill below.
    val c = LocalNotesPalette.current
    // The selector grows with the font scale, but never shrinks below its base width
    val textScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // SpaceBetween pins the back control to the start and the selector to the end; when both no
    // longer fit on one line, for example at large font scales, FlowRow wraps the selector onto
    // the next line instead of overlapping them.
    FlowRow(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The clickable Box, at least 48dp tall, gives a larger touch target than the 36dp pill it
        // holds, and onClickLabel gives accessibility services a name for the action.
        Box(
            Modifier.heightIn(min = 48.dp).clickable(
                onClickLabel = tr("Volver a todo el grafo", "Back to the whole graph"),
                onClick = leave,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Clipping before background and border keeps both the fill and the outline inside the
            // pill shape.
            Row(
                Modifier.height(36.dp).clip(Radius.pill).background(c.raised)
                    .border(1.dp, c.edge, Radius.pill).padding(start = 8.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("arrow_back", 18, c.sec)
                NText(tr("Todo el grafo", "Whole graph"), 13, c.sec, weight = FontWeight.Medium, maxLines = 1)
            }
        }
        // Hop counts are one-based and segment indices zero-based, so hops 1 selects index 0 and
        // tapping index 1 stores hops 2; at fontScale 1.3 the width becomes 168 × 1.3 = 218.4dp.
        SegmentedControl(listOf(tr("1 salto", "1 hop"), tr("2 saltos", "2 hops")), state.hops - 1,
            { state.hops = it + 1 }, Modifier.width(168.dp * textScale),
            height = 40, fontSize = 13, minTouchHeight = 48, compact = true)
    }
}
