/*
 * Refreshes four Compose states from the notes store and WorkManager: pending purges, refused
 * purges, the flows trash view and whether capture work is live. Each state is assigned in turn,
 * so a failure partway leaves the ones not yet reached at their old values, and the failure is
 * only logged.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.purging
import com.alrerix.android.local.refusedPurges
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException

/** Reloads purges, refusals, the trash view and worker liveness from the local store. */
private suspend fun loadLocalQueues(
    context: Context,
    purging: MutableState<Set<String>>,
    refused: MutableState<Map<String, String>>,
    flows: MutableState<FlowTrash>,
    workerAlive: MutableState<Boolean>,
) {
    try {
        val store = NotesRepository.session(context).store
        purging.value = store.purging()
        // Task refusals are prefixed so they stay apart from note refusals with the same ID, e.g.
        // note "7" and task "7" give keys "7" and "task:7".
        refused.value = store.refusedPurges() + LocalTasksStore(store).refusedPurges()
            .mapKeys { (id, _) -> "task:$id" }
        // rebuild the view with the current failure, keeping the loading flag
        flows.value = flowsView(context, flows.value.failed).copy(loading = flows.value.loading)
        // Alive when the account's capture work is running, enqueued or blocked.
        workerAlive.value = NotesRepository.account(context)?.let { scope ->
            WorkManager.getInstance(context).getWorkInfosForUniqueWork(
                "capture-ui-${scope.key()}",
            ).get().any {
                // With no account the chain yields null, which the == true check turns into false.
                it.state in setOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)
            }
        } == true
    } catch (c: CancellationException) {
        throw c // structured concurrency: cancellation is not a read failure
    } catch (e: Exception) {
        TechLog.w("activity", "local queues unreadable", e)
    }
}
