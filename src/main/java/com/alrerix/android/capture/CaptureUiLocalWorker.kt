/*
 * Runs the part of the local capture queue that needs no network: delivering finished text into
 * notes, folding the pages those deliveries touch, and timing out meeting translations that waited
 * too long. CaptureUiRepository.schedule enqueues it without constraints beside CaptureUiWorker,
 * so captures land in their notes while the phone is offline. It only runs while safe mode isn't
 * holding and the active account matches the "scope" input.
 */
package com.alrerix.android.capture

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delivers locally ready capture text for the account scope it was scheduled for. */
class CaptureUiLocalWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Safe mode reschedules the work instead of dropping it, as the network worker does.
        if (SafeMode.holding) return@withContext Result.retry()
        val active = NotesRepository.account(applicationContext)
        // Work scheduled for another account ends without touching this one's rows.
        if (active?.key() != inputData.getString("scope")) return@withContext Result.success()
        try {
            val repo = CaptureUiRepository.open(applicationContext)
            // True means an item was put back for another try, or a translation still waits.
            if (repo.active() && repo.deliverLocal()) Result.retry() else Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("CaptureUi", "Local delivery unavailable", error)
            Result.retry()
        }
    }
}
