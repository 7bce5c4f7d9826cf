/*
 * Forwards recorder chunk events to the live take, the take voice and the hold. The first frame
 * marks the session's first audio once. Each sealed chunk goes to the take and is then settled
 * through TakeVoiceRouting. Failures from those two steps are reported separately, so one failing
 * does not block the other.
 */
package com.alrerix.android.capture

import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.audio.StreamingDictationRecorder
import com.alrerix.android.audio.TakeVoice

internal class RecorderListener(
    private val take: LiveTake?,
    private var firstAudio: Boolean,
    private val service: CaptureService,
    private val recorder: () -> ChunkedDictationRecorder,
    private val voice: TakeVoice?,
    private val owner: String,
    private val held: LiveCaptureHold?,
) : StreamingDictationRecorder.Listener {
    override fun opened(chunkId: String) {
        take?.opened(chunkId)
    }

    override fun frame(chunkId: String, index: Int, pcm: ByteArray, voiced: Boolean) {
        // firstAudio is cleared on the first frame, so the mark fires once per listener instance.
        if (firstAudio) {
            firstAudio = false
            DirectDictation.get(service).mark(recorder().session, "primer_audio")
        }
        // voice must be non-null here; if it is null, requireNotNull throws
        // IllegalArgumentException on every frame, and nothing in this method catches it.
        requireNotNull(voice).frame(chunkId, voiced, pcm)
        take?.frame(chunkId, index, pcm, voiced)
    }

    override fun sealed(chunkId: String, lastFrame: Int) {
        try {
            take?.sealed(chunkId, lastFrame)
        } catch (e: Exception) {
            service.reportFailure(e, true)
        }
        try {
            TakeVoiceRouting.settle(service, requireNotNull(voice), recorder().session, chunkId, owner)
        } catch (e: Exception) {
            service.reportFailure(e, true)
        }
    }

    override fun released(chunkId: String, lastFrame: Int) {
        take?.released(chunkId)
    }

    override fun ended() {
        held?.ended()
    }
}
