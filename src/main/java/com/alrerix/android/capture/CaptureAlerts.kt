/*
 * Decides, from a capture's kind and pause reason, whether an unrequested pause resumes by itself,
 * and builds the sentence shown when a capture pauses or resumes. It also registers the
 * high-importance notification channel these alerts use. paused defaults alone to resumesAlone
 * without an elapsed time, so sinceResumedMs is Long.MAX_VALUE and a meeting that lost the
 * microphone counts as resuming alone. Callers pass alone themselves to apply the MIC_RETRY_MS
 * wait.
 */
package com.alrerix.android.capture

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.flows.tr

// Alerts the capture raises when it pauses or resumes without being asked to.
object CaptureAlerts {
    const val CHANNEL = "alrerix-capture-alerts"

    // Time since the last resume after which a meeting that lost the microphone
    // to another app resumes on its own.
    const val MIC_RETRY_MS = 30_000L

    /**
     * Registers the channel before returning its id, so a caller can call this each time it posts
     * an alert.
     */
    fun channel(context: Context): String {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.capture_health_alerts_channel), NotificationManager.IMPORTANCE_HIGH),
        )
        return CHANNEL
    }

    // A pause the user did not ask for: neither a user pause nor a cancellation.
    fun unrequested(reason: PauseReason?): Boolean =
        reason != null && reason != PauseReason.USER && reason != PauseReason.CANCELLED

    // Only a meeting resumes by itself once a call ends.
    fun resumesAfterCall(kind: CaptureKind) = kind == CaptureKind.MEETING

    // A meeting resumes on its own after a call, or after losing the microphone
    // once enough time has passed since it last resumed.
    fun resumesAlone(kind: CaptureKind, reason: PauseReason?, sinceResumedMs: Long = Long.MAX_VALUE): Boolean =
        kind == CaptureKind.MEETING && (
            reason == PauseReason.CALL ||
                (reason == PauseReason.MICROPHONE_SILENCED && sinceResumedMs >= MIC_RETRY_MS)
            )

    // One sentence per pause: what happened, and whether it resumes by itself.
    fun paused(kind: CaptureKind, reason: PauseReason, alone: Boolean = resumesAlone(kind, reason)): String {
        // The checks run in order: a meeting paused by a call, then a microphone loss that resumes
        // alone, then any other call pause, which tells the user to resume by hand. Every other
        // case falls back to the reason's own message, so a MEETING with MICROPHONE_SILENCED and
        // alone false gets reason.message.
        if (reason == PauseReason.CALL && resumesAfterCall(kind)) {
            return tr(
                "Una llamada pausó la grabación de la reunión. Seguirá grabando sola cuando cuelgues",
                "A call paused the meeting recording. It records again by itself when you hang up",
            )
        }
        if (reason == PauseReason.MICROPHONE_SILENCED && alone) {
            return tr(
                "Otra aplicación tomó el micrófono y pausó la grabación de la reunión. Seguirá grabando sola cuando lo suelte",
                "Another app took the microphone and paused the meeting recording. It records again by itself when the microphone is free",
            )
        }
        if (reason == PauseReason.CALL) {
            return tr(
                "Una llamada pausó el dictado. Lo dictado está guardado. Reanuda cuando cuelgues",
                "A call paused the dictation. What you dictated is saved. Resume when you hang up",
            )
        }
        return reason.message
    }

    /**
     * With no reason, or any reason other than MICROPHONE_SILENCED, the text says the call ended.
     */
    fun resumedAfterCall(reason: PauseReason? = null) =
        if (reason == PauseReason.MICROPHONE_SILENCED) {
            tr("El micrófono quedó libre y la reunión volvió a grabar", "The microphone is free and the meeting is recording again")
        } else {
            tr("La llamada terminó y la reunión volvió a grabar", "The call ended and the meeting is recording again")
        }
}
