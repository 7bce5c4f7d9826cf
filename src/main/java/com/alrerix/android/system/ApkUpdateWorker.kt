/*
 * Runs a periodic WorkManager job that, when updates are enabled and the app is in use, asks
 * ApkUpdate for a release and hands it to ApkInstaller, waiting for it to finish. schedule
 * enqueues this job under one unique name every 12 hours, and only when a network is connected.
 * KEEP leaves an already-enqueued job untouched, so calling schedule on every start does not
 * restart its period. Every path through doWork that completes returns success, so WorkManager
 * never retries a run.
 */
package com.alrerix.android.system

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alrerix.android.diagnostics.TechLog
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Background update check. WorkManager schedules it; it acts only for a user who actually
 * uses the app.
 */
class ApkUpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        if (!ApkUpdate.enabled) return Result.success()
        if (!ApkUpdate.inUse(applicationContext)) return Result.success()
        try {
            // A null release means there is nothing to install, and the run ends.
            val release = ApkUpdate.onAppOpen(applicationContext, onScreen = false) ?: return Result.success()
            ApkInstaller.automaticAndWait(applicationContext, release, required = ApkUpdate.mandatory)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the worker stops it instead of being logged as a failure
            // by the catch below.
            throw e
        } catch (t: Exception) {
            // Background work is best-effort: report and finish, never fail the run.
            TechLog.e("update", "background update check failed", t)
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "apk-update"

        fun schedule(context: Context) {
            // Must never throw: scheduling failures are only logged.
            try {
            val request = PeriodicWorkRequestBuilder<ApkUpdateWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            } catch (t: Exception) {
                TechLog.e("update", "background update check not scheduled", t)
            }
        }
    }
}
