/*
 * Runs one graph refresh by loading on the IO dispatcher. Results are written into viewModel.state
 * only while token still equals viewModel.generation, so a superseded refresh changes nothing.
 * Cancellation is rethrown; other exceptions are logged and stored as a failure. loading is
 * cleared in finally, again only for the current generation.
 */
package com.alrerix.android.graph

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshLambda(
    private val viewModel: GraphViewModel,
    private val token: Int,
    private val current: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val (load, input) = withContext(Dispatchers.IO) { loadGraph(viewModel, current) }
            // A newer refresh has started; drop this result
            if (token != viewModel.generation) return
            val failed = load.input.nodeCount == 0 && load.issues.isNotEmpty()
            viewModel.state.failure = load.failure
            // A load with no nodes but with issues keeps the nodes already shown and marks them
            // stale; with nothing shown, it falls through and applies.
            if (failed && viewModel.state.data.nodes.isNotEmpty()) {
                viewModel.state.stale = true
                viewModel.state.issues = load.issues
                return
            }
            viewModel.state.stale = false
            // A null input adds GraphLayer.Notes to the issues, and distinct keeps it from
            // appearing twice.
            viewModel.state.issues = if (input == null) (load.issues + GraphLayer.Notes).distinct() else load.issues
            viewModel.state.total = load.total
            if (load.issues.isEmpty()) withContext(Dispatchers.IO) { writeGraphCache(viewModel, current, load) }
            viewModel.apply(load.input + (input ?: GraphInput()), viewModel.state.data.nodes.isEmpty())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("AlrerixGraph", "Graph refresh failed", error)
            if (token == viewModel.generation) {
                viewModel.state.failure = graphFailure(error)
                viewModel.state.stale = viewModel.state.data.nodes.isNotEmpty()
            }
        } finally {
            if (token == viewModel.generation) viewModel.state.loading = false
        }
    }
}
