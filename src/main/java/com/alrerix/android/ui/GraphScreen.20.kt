/*
 * Builds the rows of a lazy list for graph nodes: the nodes placed on the canvas come first, then
 * an optional header and the nodes that are off the canvas.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphNode

// Nodes placed on the canvas come first; nodes that did not fit follow under their own header.
private fun LazyListScope.graphNodeListItems(
    activeNodes: List<Pair<GraphNode, *>>,
    hiddenNodes: List<GraphNode>,
    state: GraphState,
    actions: GraphActions,
) {
    // Active rows are keyed by node id and drawn from state alone, with no actions passed.
    items(
        activeNodes,
        key = { it.first.id },
        itemContent = { GraphNodeItem(it, state) },
    )

    // The header is emitted only when at least one node is off the canvas.
    if (hiddenNodes.isNotEmpty()) {
        item(key = "hidden-header") {
            Box(Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 6.dp)) {
                GroupLabel(tr("No caben en el lienzo · {0}", "Not on the canvas · {0}", graphCount(hiddenNodes.size)))
            }
        }
    }
    // The "hidden:" prefix keeps these keys distinct from the active-row ids and the header key,
    // since lazy list keys must be unique.
    items(
        hiddenNodes,
        key = { "hidden:${it.id}" },
        itemContent = { GraphNodeItem(it, state, actions) },
    )
}
