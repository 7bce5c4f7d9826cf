/*
 * Renders one lazy-list row for a node, labelled only with its kind; a click reveals the node.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alrerix.android.graph.GraphNode

@Composable
fun LazyItemScope.GraphNodeItem(
    items: List<GraphNode>,
    state: GraphState,
    actions: GraphActions,
    index: Int,
) {
    val node = items[index]
    val kind = graphKindLabel(node)
    // Keyed on all three inputs, so changing any one rebuilds the handler.
    val onClick = remember(state, node, actions) { RevealNodeAction(state, node, actions) }
    GraphNodeRow(
        node,
        kind,
        onClick,
    )
}
