/*
 * A callable object that binds one state and node, used as a row's click handler.
 */
package com.alrerix.android.ui

import com.alrerix.android.graph.GraphNode

// Closes the node list, then selects the node.
internal class SelectNodeAction(
    private val state: GraphState,
    private val node: GraphNode,
) : () -> Unit {
    override fun invoke() {
        state.listOpen = false
        // Closing first keeps the list hidden once selected.
        state.select(node.id, true)
    }
}
