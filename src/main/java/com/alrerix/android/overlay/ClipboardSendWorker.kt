/*
 * Runs ClipboardSync's waiting sends as WorkManager work, returning retry when sending fails so
 * WorkManager schedules another attempt.
 */
package com.alrerix.android.overlay

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Sends the waiting clipboard shares; asks for a retry when sending does not succeed.
 */
class ClipboardSendWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = if (ClipboardSync.sendWaiting(applicationContext)) {
        Result.success()
    } else {
        Result.retry()
    }
}
