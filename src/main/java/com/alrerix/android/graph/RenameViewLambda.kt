/*
 * Renames the saved view through viewModel.views() and returns the view that call gives back.
 */
package com.alrerix.android.graph

class RenameViewLambda(private val viewModel: GraphViewModel, private val view: SavedGraphView, private val name: String) : suspend () -> SavedGraphView {
    override suspend fun invoke(): SavedGraphView {
        return viewModel.views().rename(view, name)
    }
}
