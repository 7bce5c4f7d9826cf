/*
 * Shows the graph's node list as a full-screen pane over GraphState, with rows built by
 * graphNodeListLazyContent. Both system back and the toolbar arrow close it by setting
 * state.listOpen to false.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

// Full-screen list of the graph's nodes, visible ones and hidden ones, each ordered by degree
// (highest first), with a back button that closes the list.
@Composable
private fun GraphNodeList(state: GraphState, actions: GraphActions) {
  val palette = LocalNotesPalette.current
  // Back closes the list rather than leaving the screen, but only while this list is in
  // composition.
  BackHandler { state.listOpen = false }
  val view = state.view
  // Recomputed only when state.view changes. Synthetic nodes are dropped, and view.degree is read
  // by the same index as view.nodes, so the two must line up.
  val visibleNodes = remember(view) {
    view.nodes.indices
      .filterNot { view.nodes[it].synthetic }
      .sortedByDescending { view.degree[it] }
      .map { view.nodes[it] to view.degree[it] }
  }
  // Sorted by degree in the full data rather than the view. getValue throws if a hidden node's id
  // is missing from state.data.index. The key is only view.
  val hiddenNodes = remember(view) {
    view.hiddenNodes.sortedByDescending { state.data.degree[state.data.index.getValue(it.id)] }
  }
  Column(
    Modifier.fillMaxSize().background(palette.canvas).semantics {
      paneTitle = tr("Nodos del grafo", "Graph nodes")
    },
  ) {
    Row(
      Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TouchIcon("arrow_back", t(L.Back), color = palette.text) { state.listOpen = false }
      NText(
        tr("Nodos del grafo", "Graph nodes"),
        20,
        weight = FontWeight.SemiBold,
        modifier = Modifier.weight(1f),
      )
      // Synthetic nodes are left out of this total.
      NText(
        graphCount(visibleNodes.size + hiddenNodes.size),
        13,
        palette.ter,
        modifier = Modifier.padding(end = 16.dp),
      )
    }
    LazyColumn(Modifier.fillMaxSize()) {
      graphNodeListLazyContent(visibleNodes, hiddenNodes, state, actions)
    }
  }
}
