/*
 * Opens the Flows session off the main thread and adopts it only if the load is still current. It
 * then starts observing the session, refreshes and schedules background sync. Failures become a
 * load issue with ready set to false.
 */
package com.alrerix.android.flows

import android.util.Log
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Loads local Flows data and schedules a background sync. */
internal suspend fun FlowsViewModel.openFlows(scope: CoroutineScope, current: Long) {
    try {
        val session = withContext(Dispatchers.IO) { loadSession() }
        // Discards the session if a newer open has started or the current account differs from the
        // store's scope.
        if (current != generation || NotesRepository.account(ctx) != session.store.scope) return

        this@openFlows.session = session
        scope.launch { collectSessionFlows(session, current) }

        refresh()
        FlowsSyncWorker.schedule(ctx)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e("Flows", "Local flows could not be opened", error)
        loadIssue = error.message ?: "local_error"
        latest = latest.copy(loading = false)
        publish()
    }
}
