/*
 * Runs once per second until one of three things happens: the capture session changes, the stored
 * pause reason changes, or CallEnd reports the hold over. In the last case it asks the service to
 * resume.
 */
package com.alrerix.android.capture

import android.content.Intent
import android.media.AudioManager
import kotlinx.coroutines.delay

/**
 * Checks every second whether the call or the microphone hold has ended and
 * then asks the service to resume; stops when the session or its pause reason
 * changes.
 */
internal suspend fun watchCallEndLoop(
    sessionId: String,
    reason: PauseReason,
    end: CallEnd,
    audio: AudioManager,
    service: CaptureService,
) {
    while (true) {
        delay(1000L)
        // If the store lookup fails or has no runtime, the session is null. A null session's
        // reason never equals the given reason, so the loop stops.
        val session = runCatching {
            service.runtime?.store?.get(sessionId)
        }.getOrNull()
        if (CaptureService.mutableState.value.sessionId != sessionId ||
            session?.pauseReason != reason
        ) {
            break
        }
        // A CALL pause checks whether a call is active. Every other reason checks whether the
        // microphone is taken.
        val held = when (reason) {
            PauseReason.CALL -> CallEnd.inCall(audio)
            else -> CallEnd.micTaken(audio)
        }
        // The tick gets the held state and the wall-clock time, and returns true once the hold
        // counts as ended.
        if (end.tick(held, System.currentTimeMillis())) {
            service.commands.trySend(
                Intent(service, CaptureService::class.java)
                    .setAction(
                        "com.alrerix.android.capture.RESUME_AFTER_CALL",
                    )
                    .putExtra("capture_session", sessionId),
            )
            // Stopping here means resume is requested only once per loop.
            break
        }
    }
}
