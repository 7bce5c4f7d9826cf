/*
 * Restores the given saved camera into the view model's state when invoked.
 */
package com.alrerix.android.graph

class RelayoutRestoreLambda(private val viewModel: GraphViewModel, private val restoring: GraphCamera) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.state.restore(restoring)
    }
}
