/*
 * Runs a keep-or-retranscribe action on a capture off the main thread, then updates which capture
 * session the view model points at.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Recovery failures are logged and shown as a capture storage error.
suspend fun recoverCapture(
    keep: Boolean,
    model: AppViewModel,
    id: String,
    owner: String,
    runtime: CaptureRuntime,
) {
    try {
        withContext(Dispatchers.IO) { applyCaptureAction(model, owner, runtime, id, keep) }
        // Retranscribing selects this session only when the capture service has no live session,
        // and keeping clears the selection only if it was this session.
        if (!keep && model.captureService.sessionId == null) model.captureSessionId = id
        else if (keep && model.captureSessionId == id) model.captureSessionId = null
    } catch (error: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of showing up as a storage
        // error.
        throw error
    } catch (error: Exception) {
        // This also catches the require failure from an ownership mismatch.
        Log.e("AppViewModel", "Capture recovery action failed", error)
        model.error = model.ctx.getString(R.string.capture_storage_error)
    }
}
