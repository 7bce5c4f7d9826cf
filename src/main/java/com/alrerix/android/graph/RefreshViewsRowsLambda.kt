/*
 * Suspending call that returns the saved graph views listed by viewModel.views().
 */
package com.alrerix.android.graph

class RefreshViewsRowsLambda(private val viewModel: GraphViewModel) : suspend () -> List<SavedGraphView> {
    override suspend fun invoke(): List<SavedGraphView> {
        return viewModel.views().list()
    }
}
