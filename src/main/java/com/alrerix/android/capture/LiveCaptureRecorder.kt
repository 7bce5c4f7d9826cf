/*
 * Adapts a lazily supplied ChunkedDictationRecorder to CaptureRecorder, reading the session, level
 * and running state from it on every access. Starting goes through the hold when one exists. It
 * then registers the take voice under the recorder's session id and, for non-meeting captures,
 * reports the dictation start.
 */
package com.alrerix.android.capture

import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.audio.TakeVoice

internal class LiveCaptureRecorder(
    private val recorder: () -> ChunkedDictationRecorder,
    private val held: LiveCaptureHold?,
    private val resume: String?,
    private val service: CaptureService,
    private val voice: TakeVoice?,
    private val meeting: Boolean,
    private val askedAt: Long,
    private val take: LiveTake?,
) : CaptureRecorder {
    override val sessionId: String get() = recorder().session
    override val level get() = recorder().level
    override val isRunning get() = recorder().isRunning

    override fun start() {
        // Options are passed only for a fresh capture; when resume is set, the recorder starts
        // with null instead.
        held?.start { recorder().start(if (resume == null) service.options else null) }
            ?: recorder().start(if (resume == null) service.options else null)
        voice?.let { CaptureService.voices[recorder().session] = it }
        if (!meeting) DirectDictation.get(service)
            .began(recorder().session, askedAt, if (take != null) "vivo" else "archivo")
    }

    override fun pause(reason: PauseReason) = recorder().pause(reason)
    override fun stop() = recorder().stop()
}
