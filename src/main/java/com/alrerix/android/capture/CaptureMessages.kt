/*
 * Turns a capture session's pause reason, state, chunk states and audio level into one status line
 * for the user. The checks run in a fixed order: first alerts that resume on their own, then pause
 * reasons, then offline and storage problems, then recording and chunk progress. The first match
 * wins, so moving a branch changes which message shows when several conditions hold.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.flows.tr

internal object CaptureMessages {
    /**
     * The low-audio wording needs a non-null level that reports low; a null level gets the plain
     * text.
     */
    private fun offline(level: AudioLevel?): String = if (level?.isLow == true) {
        tr(
            "Grabando. Audio bajo, lo compensamos. El texto llega cuando vuelva la red.",
            "Recording. Low audio, we compensate for it. The text arrives when the network is back.",
        )
    } else {
        tr(
            "Grabando. El texto llega cuando vuelva la red.",
            "Recording. The text arrives when the network is back.",
        )
    }

    // Pause alerts that can resume on their own outrank the generic status ladder.
    fun status(
        context: Context,
        session: CaptureSession,
        level: AudioLevel? = null,
        alone: Boolean = false,
    ): String {
        val alert = when {
            session.pauseReason == PauseReason.CALL && CaptureAlerts.resumesAfterCall(session.kind) ->
                CaptureAlerts.paused(session.kind, PauseReason.CALL)
            // A silenced microphone while recording alone is reported as still live.
            session.pauseReason == PauseReason.MICROPHONE_SILENCED && alone
                && CaptureAlerts.resumesAlone(session.kind, session.pauseReason) ->
                CaptureAlerts.paused(session.kind, PauseReason.MICROPHONE_SILENCED, true)
            else -> null
        }
        if (alert != null) return alert
        val id = when {
            session.pauseReason == PauseReason.CALL -> R.string.capture_call
            session.pauseReason == PauseReason.MICROPHONE_SILENCED -> R.string.capture_silenced
            // Each pause cause gets its own message.
            session.pauseReason == PauseReason.PERMISSION_REVOKED -> R.string.capture_mic_permission
            session.pauseReason == PauseReason.STORAGE_FULL -> R.string.capture_no_space
            session.pauseReason == PauseReason.USER -> R.string.capture_paused
            // Any pause reason not listed above falls back to a generic interruption message.
            session.pauseReason != null -> R.string.capture_interrupted
            // A retryable pending upload while recording means the text waits for the network.
            session.state == CaptureState.RECORDING &&
                (session.issue == null || session.issue.action == CaptureAction.RETRY) &&
                session.chunks.any {
                    // Example: a recording session with no issue and one pending chunk whose issue
                    // asks for a retry gets the offline text, not the recording text.
                    it.state == ChunkState.PENDING_UPLOAD && it.issue?.action == CaptureAction.RETRY
                } -> return offline(level)
            // This branch is reached by any session issue the offline case did not take, so it
            // outranks chunk issues and recording status.
            session.issue != null -> R.string.capture_storage_error
            session.chunks.any { it.issue != null } -> return context.getString(R.string.capture_storage_error)
            session.state == CaptureState.RECORDING -> if (level?.isLow == true) R.string.capture_low else R.string.capture_recording
            session.chunks.any { it.state == ChunkState.PENDING_UPLOAD || it.state == ChunkState.TRANSCRIBING } -> return context.getString(R.string.capture_waiting)
            // The isNotEmpty check is needed because all() is true on an empty list; sessions with
            // no chunks get the saved message.
            session.chunks.isNotEmpty() && session.chunks.all { it.state == ChunkState.COMPLETED } -> return context.getString(R.string.capture_ready)
            else -> R.string.capture_saved
        }
        return context.getString(id)
    }
}
