/*
 * Restores a saved graph view into the view model's state and then re-runs the graph query. Any
 * failure becomes an error in the views state.
 */
package com.alrerix.android.graph

import com.alrerix.android.flows.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a saved view: restores its pins, positions, camera and search, saves its config
 * when it differs, clears the selection and re-queries the graph with the saved filters.
 * Any failure is reported as an error in the views state.
 */
internal suspend fun GraphViewModel.openView(savedView: SavedGraphView) {
    try {
        // Only the load runs on the IO dispatcher. Pins and positions come from the loaded view,
        // while filters, camera and search are read from savedView.state.
        val view = withContext(Dispatchers.IO) { views().load(savedView) }
        // The merged query drives both the config check and the re-query below.
        val merged = GraphViewFormat.query(savedView.state, state.query)
        state.pinned = view.pinned
        state.positions = view.positions
        restore = GraphViewFormat.camera(savedView.state)
        // The search is set before the query below rebuilds the graph.
        val search = savedView.state.optString("query")
        state.search = search
        state.searching = search.isNotBlank()
        // The config is saved only when it changed, so reopening a view with the same config
        // writes nothing.
        if (merged.config != state.query.config) {
            GraphConfig.save(ctx, merged.config)
        }
        state.select(null)
        // Keep the current task and flow data, take everything else from the saved view.
        query(merged.copy(tasks = state.query.tasks, flows = state.query.flows))
        state.views = state.views.copy(busy = false, active = savedView.id)
        state.sheet = null
        state.notice = tr("Vista «{0}» abierta", "View “{0}” opened", savedView.name)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Clears busy and records an error that names the view. Any state set before the failure
        // stays as it was set.
        state.views =
            state.views.copy(
                busy = false,
                error =
                    viewError(
                        e,
                        tr(
                            "No pudimos abrir «{0}».",
                            "We could not open “{0}”.",
                            savedView.name,
                        ),
                    ),
            )
    }
}
