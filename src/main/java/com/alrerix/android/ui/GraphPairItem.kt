/*
 * Renders one lazy-list row for a node paired with its connection count, labelled with kind and
 * count.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphNode

@Composable
fun LazyItemScope.GraphPairItem(
    items: List<Pair<GraphNode, Int>>,
    state: GraphState,
    index: Int,
) {
    val (node, total) = items[index]
    val kind = graphKindLabel(node)
    // The count fills the {0} slot of whichever language string tr picks.
    val summary = tr("{0} conexiones", "{0} connections", total)
    // Remembered per state and node, so the handler is rebuilt only when either changes.
    val onClick = remember(state, node) { SelectNodeAction(state, node) }
    GraphNodeRow(
        node,
        "$kind · $summary",
        onClick,
    )
}
