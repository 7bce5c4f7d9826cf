/*
 * Delivers the assistant's offline queue through WorkManager, one unique work chain per signed-in
 * account. schedule() puts the current account key into the request as "scope" and enqueues a
 * request that needs a connected network. When the work runs, doWork() compares that scope with
 * the account signed in now and drains only for a match. A run may first move itself to the
 * foreground and then drains the queue. It then schedules a notes sync and retries while the
 * repository reports a retrying status, up to a fixed attempt limit.
 */
package com.alrerix.android.assistant

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import com.alrerix.android.work.WorkNotice
import java.util.concurrent.CancellationException

/**
 * Background delivery of the assistant's offline queue.
 * A single worker per signed-in account drains the queue in one run.
 */
class AssistantWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // While SafeMode.holding is set, the run is retried later without opening the queue.
        if (SafeMode.holding) return Result.retry()
        val scope = NotesRepository.account(applicationContext)?.key()
        // A request scheduled for another account, or one that runs with nobody signed in, ends as
        // success without draining.
        if (scope != inputData.getString("scope")) return Result.success()
        return try {
            val repository = AssistantRepository.account(applicationContext)
            val working = repository.working()
            if (working) {
                try {
                    // get() blocks until the foreground request settles. Cancellation is rethrown
                    // so it is not caught by the generic handler below. Any other failure is only
                    // logged, and draining continues.
                    setForegroundAsync(WorkNotice.assistant(applicationContext)).get()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    TechLog.init(applicationContext)
                    TechLog.w("work", "Work not moved to the foreground", cause)
                }
            }
            repository.drain()
            // Delivered questions may have changed notes, so sync them.
            NotesSyncWorker.schedule(applicationContext)
            // runAttemptCount starts at 0, so attempts 0 to 7 may retry. From the ninth attempt
            // on, the run succeeds even if the status is still retrying, which ends the chain.
            when {
                repository.statusRetrying() &&
                    runAttemptCount < STATUS_ATTEMPTS -> Result.retry()

                else -> Result.success()
            }
        } catch (cause: Exception) {
            // Any exception from opening, draining or scheduling is logged and retried.
            Log.e("AlrerixAssistant", "Assistant queue could not open", cause)
            Result.retry()
        }
    }

    companion object {
        private const val STATUS_ATTEMPTS = 8

        fun schedule(context: Context) {
            val scope = NotesRepository.account(context)?.key() ?: return
            val input = Data.Builder().putString("scope", scope).build()
            val request = OneTimeWorkRequestBuilder<AssistantWorker>()
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // APPEND_OR_REPLACE queues the request after pending work of the same name, or
            // replaces that work if it failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "assistant-$scope",
                // One unique chain per account.
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
