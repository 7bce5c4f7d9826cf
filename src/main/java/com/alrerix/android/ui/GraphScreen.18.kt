/*
 * Shows a search panel over the graph, made of a pill-shaped query field bound to state.search, a
 * match count, and a list of the top hits. GraphState is the shared mutable state: typing writes
 * search, and the panel only reads hits.top and hits.count from it. Tapping a hit either records a
 * route target and switches tabs, or hands the node to state.reveal together with actions. The
 * panel exits by clearing searching, search and pickingRoute, which can happen through system
 * back, the clear icon or a route pick.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr

@Composable
private fun GraphSearchPanel(state: GraphState, actions: GraphActions) {
    val palette = localNotesPalette.current
    val focus = remember { FocusRequester() }
    // Leaves search and route-picking mode; used by back, the clear icon and route picks.
    val close = {
        state.searching = false
        state.search = ""
        state.pickingRoute = false
    }
    BackHandler(onBack = close)
    // Keyed on Unit, so focus is requested once each time the panel enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // runCatching swallows the exception requestFocus throws when the FocusRequester is not
        // yet attached to a focusable node.
        runCatching { focus.requestFocus() }
    }
    val top = state.hits.top
    val count = state.hits.count

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .waElevation(
                WaTokens.Elevation.cardHover,
                RectangleShape,
                ambient = palette.dark,
            )
            .background(palette.raised),
    ) {
        val searchBar = Modifier
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
            .fillMaxWidth()
            .height(52.dp)
            .drawBehind {
                // The halo reaches 4 dp past every edge. A 300×52 dp bar gets a 308×60 dp glow
                // whose 30 dp corners match the 26 dp pill radius plus the 4 dp spread. It is
                // drawn before clip in the chain, so the pill clip does not cut it off.
                val spread = 4.dp.toPx()
                drawRoundRect(
                    color = palette.primary.copy(alpha = 0.10f),
                    topLeft = Offset(-spread, -spread),
                    size = Size(size.width + spread * 2, size.height + spread * 2),
                    cornerRadius = CornerRadius(30.dp.toPx()),
                )
            }
            .clip(Radius.pill)
            .background(palette.raised)
            .border(1.5.dp, palette.primary, Radius.pill)
            .padding(start = 16.dp, end = 2.dp)
        Row(
            modifier = searchBar,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("search", 21, palette.ter)
            BasicTextField(
                state.search,
                { state.search = it },
                singleLine = true,
                textStyle = TextStyle(palette.text, fontSize = 16.sp, fontFamily = skinSans),
                cursorBrush = SolidColor(palette.primary),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .semantics {
                        contentDescription = tr("Buscar en el grafo", "Search the graph")
                    },
                decorationBox = { field ->
                    Box {
                        // The hint shows only while the text is empty. It is drawn before field()
                        // so the cursor and text sit on top of it.
                        if (state.search.isEmpty())
                            NText(tr("Buscar nodos", "Search nodes"), 15, palette.ter)
                        field()
                    }
                },
            )
            // Clearing works in two steps. A first tap on "abc" empties the text and keeps the
            // panel open, and a second tap on the now empty field calls close().
            TouchIcon(
                "close",
                tr("Limpiar búsqueda", "Clear search"),
                color = palette.sec,
                onClick = { if (state.search.isEmpty()) close() else state.search = "" },
            )
        }
        // A whitespace-only query such as "  " counts as blank, so it shows neither the count nor
        // results, only the 12 dp spacer.
        if (state.search.isNotBlank()) {
            // A count of zero gets its own message, and any other count is passed to tr for the
            // highlighted-matches text.
            NText(
                if (count == 0) tr("Sin coincidencias", "No matches")
                else tr("{0} coincidencias resaltadas", "{0} matches highlighted", count),
                size = 12,
                color = palette.ter,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 4.dp),
            )
            // Scrollable result list that takes at most the remaining height.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
            for (node in top) {
                val kind = graphKindLabel(node)
                GraphNodeRow(node, kind) {
                    // In route-picking mode a node other than the selected one becomes the route target.
                    if (state.pickingRoute && state.selected != null && node.id != state.selected) {
                        // The target and tab are written before close(). close() resets only
                        // searching, search and pickingRoute, so the route choice survives leaving
                        // the panel.
                        state.routeTarget = node.id
                        state.tab = 2
                        close()
                    } else state.reveal(node, actions)
                }
            }
            }  // results
        } else Spacer(Modifier.height(12.dp))
    }
}
