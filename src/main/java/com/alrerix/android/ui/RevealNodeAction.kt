/*
 * A callable object binding state, node and actions, so a row can hand reveal all three on click.
 */
package com.alrerix.android.ui

import com.alrerix.android.graph.GraphNode

// Closes the node list, then reveals the node.
internal class RevealNodeAction(
    private val state: GraphState,
    private val node: GraphNode,
    private val actions: GraphActions,
) : () -> Unit {
    override fun invoke() {
        state.listOpen = false
        state.reveal(node, actions)
    }
}
