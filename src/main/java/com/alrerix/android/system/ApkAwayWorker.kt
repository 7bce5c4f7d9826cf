/*
 * Schedules, runs and cancels one delayed background install of a pending update, tied together in
 * WorkManager by a single unique work name. schedule enqueues the job with a one-minute delay,
 * cancel removes it, and doWork passes control to ApkInstaller.installAway. Every failure is
 * logged instead of raised, so callers never receive an exception.
 */
package com.alrerix.android.system

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alrerix.android.diagnostics.TechLog
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Travail unique qui tente d'installer la mise à jour en attente une fois
 * l'application quittée ; un échec est seulement journalisé.
 */
class ApkAwayWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Reports success even when the install fails, so WorkManager never retries the job.
     */
    override suspend fun doWork(): Result {
        try {
            ApkInstaller.installAway(applicationContext)
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation stops the worker instead of being logged as
            // an install failure.
            throw cancellation
        } catch (error: Exception) {
            TechLog.e("update", "update not installed after leaving the app", error)
        }
        return Result.success()
    }

    companion object {
        const val NAME = "apk-away"

        fun schedule(context: Context) {
            try {
                val request = OneTimeWorkRequest.Builder(ApkAwayWorker::class.java)
                    .setInitialDelay(60_000L, TimeUnit.MILLISECONDS)
                    .build()
                // REPLACE drops any pending request under the same name, so a second call to
                // schedule restarts the 60 000 ms delay.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, request)
            } catch (error: Exception) {
                TechLog.e("update", "install after leaving not scheduled", error)
            }
        }

        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(NAME)
            } catch (error: Exception) {
                TechLog.e("update", "install after leaving not cancelled", error)
            }
        }
    }
}
