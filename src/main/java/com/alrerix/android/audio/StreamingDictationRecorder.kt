/*
 * Splits recorder audio into 100 ms frames for a listener and sets the chunked recorder's
 * durations. ChunkedDictationRecorder drives the Frames tap with chunk openings, raw samples,
 * seals, releases and the end. Frames gathers samples into one frame buffer and turns each full or
 * leftover frame into little-endian bytes with a voiced flag. It numbers frames from zero within
 * each chunk, and only the most recently opened chunk receives frames.
 */
package com.alrerix.android.audio

import android.content.Context
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind

/** Live streaming recorder with a 240-second local safety segment cap. */
class StreamingDictationRecorder(
    context: Context,
    destination: CaptureDestination,
    listener: Listener,
    live: Boolean,
    onSegment: (ChunkedDictationRecorder.Segment) -> Unit,
) {
    /**
     * Frames reach these callbacks in index order; lastFrame is the last index sent, or -1 when
     * the chunk got no frame.
     */
    interface Listener {
        fun opened(chunkId: String)
        fun frame(chunkId: String, index: Int, pcm: ByteArray, voiced: Boolean)
        fun sealed(chunkId: String, lastFrame: Int)
        fun released(chunkId: String, lastFrame: Int) {}
        fun ended() {}
    }

    /** Re-cuts recorded audio into fixed-size little-endian PCM frames for the listener. */
    class Frames(
        private val listener: Listener,
        private val frameSamples: Int = FRAME_SAMPLES,
    ) : ChunkedDictationRecorder.LiveTap {
        private val buffer = ShortArray(frameSamples)
        /**
         * Built with the frame length in milliseconds: 1600 * 1000 / 16000 = 100.
         */
        private val detector = SpeechDetector(frameSamples * 1000L / 16_000)
        private var filled = 0
        private var index = 0
        private var chunk: String? = null
        private val lastFrames = mutableMapOf<String, Int>()

        override fun chunkOpened(chunkId: String) {
            chunk = chunkId
            index = 0
            filled = 0
            listener.opened(chunkId)
        }

        override fun audio(samples: ShortArray, count: Int) {
            var offset = 0
            while (offset < count) {
                // Copies only what fits in the current frame. For 2,000 samples into an empty
                // buffer, 1,600 fill a frame and are flushed, and 400 wait for the next call.
                val n = minOf(count - offset, frameSamples - filled)
                System.arraycopy(samples, offset, buffer, filled, n)
                filled += n
                offset += n
                if (filled == frameSamples) flush()
            }
        }

        /**
         * A partial frame is flushed only for the active chunk, which is then cleared so no
         * further frames are sent for it.
         */
        override fun chunkSealed(chunkId: String) {
            if (chunk == chunkId) flush()
            listener.sealed(chunkId, lastFrames.remove(chunkId) ?: -1)
            if (chunk == chunkId) chunk = null
        }

        /**
         * Unlike a seal, a release leaves the chunk active, so later frames continue from the next
         * index.
         */
        override fun released(chunkId: String) {
            if (chunk != chunkId) return
            flush()
            listener.released(chunkId, index - 1)
        }

        override fun ended() = listener.ended()

        private fun flush() {
            val current = chunk ?: return
            if (filled == 0) return
            val voiced = detector.voiced(buffer, filled)
            // Low byte first: sample 0x1234 becomes bytes 0x34, 0x12.
            val bytes = ByteArray(filled * 2)
            for (i in 0 until filled) {
                bytes[i * 2] = (buffer[i].toInt() and 0xFF).toByte()
                bytes[i * 2 + 1] = ((buffer[i].toInt() shr 8) and 0xFF).toByte()
            }
            filled = 0
            lastFrames[current] = index
            listener.frame(current, index++, bytes, voiced)
        }
    }

    // Live takes use the long segment cap for both durations.
    val recorder = ChunkedDictationRecorder(
        context = context,
        segmentMillis = if (live) LIVE_SEGMENT_MILLIS else 15_000L,
        pauseCutMillis = if (live) LIVE_SEGMENT_MILLIS else 10_000L,
        kind = CaptureKind.DICTATION,
        destination = destination,
        live = Frames(listener),
        onSegment = onSegment,
    )

    companion object {
        const val FRAME_SAMPLES = 1_600 // 100 ms at 16 kHz
        const val LIVE_SEGMENT_MILLIS = 240_000L
    }
}
