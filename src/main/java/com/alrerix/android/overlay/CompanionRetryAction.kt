/*
 * Retries a capture by queuing it again under the owner that CaptureRuntime requires, then asking
 * direct dictation to send what is pending.
 */
package com.alrerix.android.overlay

import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.DirectDictation

class CompanionRetryAction(
    private val runtime: CompanionRuntime,
    private val captureId: String,
) {
    suspend fun run() {
        runtime.captures.queue(captureId, CaptureRuntime.requireOwner(runtime.context))
        // Runs only after the queue call returns, so the capture is queued again before the send.
        DirectDictation.get(runtime.context).sendPending(captureId)
    }
}
