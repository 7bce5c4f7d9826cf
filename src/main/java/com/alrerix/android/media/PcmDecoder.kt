/*
 * Converts the first audio track that a MediaExtractor exposes into a 16-bit PCM WAV file. It
 * selects the track, configures a decoder and then loops. Each pass feeds one compressed sample
 * into the decoder and drains at most one decoded buffer into a WavAudio.Writer. The writer is
 * created only when the decoder first reports its output format, so that event must come before
 * any data buffer. With mono requested, interleaved frames are averaged by mix. The writer, codec
 * and extractor are released in that order on both the success and failure paths.
 */
package com.alrerix.android.media

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.alrerix.android.capture.WavAudio
import com.alrerix.android.flows.tr
import java.io.File
import java.io.InterruptedIOException
import java.nio.Buffer
import java.nio.ByteOrder

/**
 * Decodes the first audio track an extractor offers into a 16-bit PCM WAV file,
 * optionally mixed down to mono. 16-bit PCM is requested from the decoder and
 * any other output encoding is refused.
 */
internal object PcmDecoder {
    /**
     * Reads straight from the file's path and keeps the decoded channel count, with no progress
     * reporting.
     */
    fun decode(source: File, target: File): File = decode(
        open = { it.setDataSource(source.absolutePath) },
        target = target,
    )

    /** [open] sets the extractor's source; [progress] receives the sample time and the duration in microseconds. */
    fun decode(
        open: (MediaExtractor) -> Unit,
        target: File,
        mono: Boolean = false,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): File {
        val extractor = MediaExtractor()
        // These stay null until created, so cleanup releases only what actually exists.
        var codec: MediaCodec? = null
        var writer: WavAudio.Writer? = null
        return try {
            open(extractor)
            // Takes the lowest track index whose MIME starts with "audio/". A track with no MIME
            // key counts as not audio.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: error("El archivo no contiene una pista de audio compatible")
            extractor.selectTrack(track)

            val output = extractor.getTrackFormat(track)
            // The duration is read before the format is changed and is passed unchanged as the
            // second progress argument.
            val total = AudioTrackExtractor.durationUs(output)
            // This only asks for 16-bit output. The real encoding is checked again when the output
            // format arrives.
            output.setInteger(
                MediaFormat.KEY_PCM_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            codec = MediaCodec.createDecoderByType(
                requireNotNull(output.getString(MediaFormat.KEY_MIME)),
            )
            codec.configure(output, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var channels = 1
            // A watchdog timestamp, reset whenever an input is queued or an output is released. If
            // neither happens for 30_000_000_000 ns (30 s), the check below throws
            // IllegalStateException.
            var lastProgress = System.nanoTime()
            while (!outputDone) {
                // Interruption is polled once per loop pass, so a cancel takes effect within
                // roughly one 10 ms input wait plus one 10 ms output wait.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException(
                    tr("Preparaci\u00f3n cancelada. El original se conserva", "Preparation canceled. The original is kept"),
                )
                check(System.nanoTime() - lastProgress <= 30_000_000_000L) {
                    tr("El decodificador no avanz\u00f3. El original se conserva", "The decoder stopped making progress. The original is kept")
                }
                if (!inputDone) {
                    // Waits up to 10_000 µs (10 ms). A negative index means no buffer is free, and
                    // the loop goes on to drain output instead.
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val destination = requireNotNull(codec.getInputBuffer(input))
                        val size = extractor.readSampleData(destination, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged end-of-stream is queued once, and inputDone stops any further
                        // input dequeues.
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            // Progress reports the timestamp of the sample just queued, taken
                            // before advance moves on.
                            progress(extractor.sampleTime, total)
                            extractor.advance()
                        }
                        lastProgress = System.nanoTime()
                    }
                }

                // Other negative codes, such as a timeout, match neither branch and are ignored
                // until the next pass.
                when (val result = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val decoded = codec.outputFormat
                        // A format without the encoding key is treated as 16-bit.
                        val encoding = if (decoded.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            decoded.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                        require(encoding == AudioFormat.ENCODING_PCM_16BIT) {
                            "El dispositivo no ofrece PCM de 16 bits para este archivo"
                        }
                        val rate = decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // The writer's format is fixed by the first format event. A later event
                        // must keep the same rate and, unless the output is mono, the same channel
                        // count. Mono output tolerates a channel change because mix uses the
                        // current channel count.
                        val output = if (mono) 1 else channels
                        if (writer == null) {
                            writer = WavAudio.Writer(target, rate, output, false)
                        } else {
                            check(writer.rate == rate && (mono || writer.channels == channels)) {
                                tr("El formato de audio cambió durante la decodificación", "The audio format changed while decoding")
                            }
                        }
                    }
                    else -> if (result >= 0) {
                        try {
                            if (info.size > 0) {
                                val buffer = requireNotNull(codec.getOutputBuffer(result))
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                (buffer as Buffer).position(info.offset)
                                (buffer as Buffer).limit(info.offset + info.size)
                                // Two bytes per sample, so a 4096-byte buffer yields 2048
                                // interleaved shorts. An odd trailing byte would be dropped.
                                val samples = ShortArray(info.size / 2)
                                buffer.asShortBuffer().get(samples)
                                // Fails with IllegalArgumentException if data arrives before any
                                // format event.
                                requireNotNull(writer)
                                val mixed = if (mono && channels > 1) mix(samples, channels) else samples
                                writer.append(mixed)
                            }
                            // A buffer flagged end-of-stream can still carry data, which is
                            // written above before the loop ends.
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            lastProgress = System.nanoTime()
                        } finally {
                            // Runs in finally, so the buffer goes back to the codec even when
                            // append throws.
                            codec.releaseOutputBuffer(result, false)
                        }
                    }
                }
            }
            requireNotNull(writer)
            // A track that decodes to zero samples fails here instead of returning an empty WAV.
            check(writer.samplesWritten > 0) { "La pista no contiene muestras de audio" }
            target
        } catch (failure: Throwable) {
            try {
                writer?.close()
            } finally {
                try {
                    codec?.release()
                } finally {
                    extractor.release()
                }
            }
            throw failure
        }.also {
            try {
                writer?.close()
            } finally {
                try {
                    codec?.release()
                } finally {
                    extractor.release()
                }
            }
        }
    }

    /**
     * Averages each interleaved frame in an Int, so summing 16-bit values cannot overflow. With
     * channels = 2, [100, 300, -5, 0] gives [200, -2], since integer division truncates toward
     * zero. An incomplete trailing frame is dropped.
     */
    internal fun mix(samples: ShortArray, channels: Int): ShortArray = ShortArray(samples.size / channels) { frame ->
        var sum = 0
        repeat(channels) { channel -> sum += samples[frame * channels + channel] }
        (sum / channels).toShort()
    }
}
