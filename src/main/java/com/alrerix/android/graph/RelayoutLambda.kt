/*
 * Builds a GraphLayout from the view, previous positions and pinned ids, installs it, clears
 * relayoutPending, then publishes it.
 */
package com.alrerix.android.graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RelayoutLambda(private val view: GraphView, private val previous: GraphPositions, private val pinned: Set<String>, private val viewModel: GraphViewModel, private val restoring: GraphCamera?, private val reduced: Boolean, private val fresh: Boolean) : suspend () -> Unit {
    override suspend fun invoke() {
        val layout = GraphLayout(view, previous, pinned)
        viewModel.layout = layout
        viewModel.relayoutPending = false
        if (restoring == null) {
            // Reduced motion gets 600 ticks because no loop follows; otherwise it gets 80. Ticks
            // stop counting once the layout is inactive.
            repeat(if (reduced) 600 else 80) { if (layout.active) layout.tick() }
            viewModel.publish(layout, fresh || previous.ids.isEmpty())
        } else {
            // Settles for 0 when the previous positions cover every node, else 200, then restores
            // the camera on Main without looping.
            layout.settle(if (previous.ids.size >= view.nodes.size) 0 else 200)
            viewModel.publish(layout, false)
            withContext(Dispatchers.Main) { RelayoutRestoreLambda(viewModel, restoring).invoke() }
            return
        }
        if (!reduced) viewModel.loop(layout)
    }
}
