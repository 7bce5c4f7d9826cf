/*
 * Background job that pushes the flows outbox and refreshes flows for one account. doWork skips
 * runs scheduled for a different account, then drains and refreshes under the session's
 * networkLock. A retry time from drain leads to a delayed reschedule. Failures return retry to
 * WorkManager, with a user notice unless network-caused.
 */
package com.alrerix.android.flows

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.TimeUnit

class FlowsSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // While safe mode holds, the run is retried later instead of touching the store.
        if (SafeMode.holding) return@withContext Result.retry()
        val scope = NotesRepository.account(applicationContext)
        // Stale work queued for another account, or with no account signed in, finishes as success
        // without syncing.
        if (scope?.key() != inputData.getString("scope")) return@withContext Result.success()
        try {
            val session = FlowsRepository.session(applicationContext)
            // Holding networkLock keeps drain and refresh from interleaving with other network
            // work on the same session.
            val retry = synchronized(session.networkLock) {
                val retry = session.sync.drain()
                session.sync.refresh()
                retry
            }
            // retry is an absolute epoch time; the delay is clamped to at least one second, e.g. a
            // retry 300 ms away schedules at 1000 ms.
            if (retry != null) schedule(applicationContext, (retry - System.currentTimeMillis()).coerceAtLeast(1000L))
            NotesSyncWorker.schedule(applicationContext)
            Result.success()
        } catch (error: Exception) {
            Log.e("FlowsSync", "Preserved flow outbox could not synchronize", error)
            // IOException failures, direct or as the cause, retry silently; other errors also post
            // the bilingual background notice.
            if (error !is IOException && error.cause !is IOException) Notices.background(
                applicationContext,
                "flows-sync",
                tr(
                    "Tus flujos no se sincronizaron. Los cambios siguen en el teléfono.",
                    "Your flows did not sync. The changes are still on this phone."
                ),
                error
            )
            Result.retry()
        }
    }
    companion object {
        fun schedule(context: Context, delayMillis: Long = 0L) {
            val scope = NotesRepository.account(context)?.key() ?: return
            WorkManager.getInstance(context).enqueueUniqueWork(
                "flows-$scope${if (delayMillis > 0) "-retry" else ""}",
                if (delayMillis > 0) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<FlowsSyncWorker>()
                    .setInputData(workDataOf("scope" to scope))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS).build()
            )
        }
    }
}
