/*
 * Reads and writes canonical 44-byte PCM16 little-endian WAV files and derives level and gain
 * figures from them. `format` validates a header, and `forEachBlock` streams whole frames out of
 * the data chunk. `tail`, `join`, `normalize` and `measure` are built on `forEachBlock`, and the
 * first three feed a `Writer`. A `Writer` starts with a header that declares zero data bytes and
 * patches the real sizes only on `close`. `repair` does that same patching for a file whose writer
 * never closed. `join` and `normalize` share one `gain` rule driven by an `AudioLevel`.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * PCM16 WAV reading and writing. The writer syncs its content every [SYNC_MILLIS] worth of samples when durable
 * and writes the final RIFF sizes when it is closed.
 */
object WavAudio {

    const val SAMPLE_RATE = 16_000
    /**
     * The 44 bytes are 12 for the RIFF chunk header, 24 for the fmt chunk and 8 for the data chunk
     * header.
     */
    const val HEADER_BYTES = 44L
    /** Interval of samples between content syncs. */
    const val SYNC_MILLIS = 100
    const val PROCESSING_VERSION = 1
    const val TARGET_DBFS = -20.0
    /**
     * This cap of 18 dB allows at most 10^(18/20), about 7.94 times, amplification.
     */
    const val MAX_GAIN_DB = 18.0
    /**
     * This is the highest absolute sample value that the gain may raise the measured peak to.
     */
    const val PEAK_CEILING = 29_204

    /** Sample rate and channel count of a PCM16 WAV file. */
    data class Format(val rate: Int, val channels: Int)

    /** Parses only the canonical 44-byte PCM16 header; this is not a universal WAV importer. */
    fun format(file: File): Format = RandomAccessFile(file, "r").use { input ->
        require(input.length() >= HEADER_BYTES)
        val bytes = ByteArray(4)
        input.readFully(bytes)
        require(bytes.toString(Charsets.US_ASCII) == "RIFF")
        input.seek(20)
        /**
         * `RandomAccessFile` reads big-endian, so each field is byte-reversed to decode WAV's
         * little-endian layout. Offset 20 is the audio format, where 1 means PCM; channels and
         * rate follow it.
         */
        require(java.lang.Short.reverseBytes(input.readShort()).toInt() == 1)
        val channels = java.lang.Short.reverseBytes(input.readShort()).toInt()
        val rate = Integer.reverseBytes(input.readInt())
        /**
         * Offset 34 holds bits per sample, and only 16 is accepted.
         */
        input.seek(34)
        require(java.lang.Short.reverseBytes(input.readShort()).toInt() == 16)
        require(rate > 0 && channels in 1..8)
        Format(rate, channels)
    }

    /**
     * Rewrites the RIFF/data header for the complete PCM frames present in [file], ignoring a trailing
     * partial frame, and then measures the file.
     */
    fun repair(file: File): AudioLevel {
        val format = format(file)
        RandomAccessFile(file, "rw").use {
            // Rounds the data length down to whole frames: stereo frames are 4 bytes, so 1003 data
            // bytes become 1000.
            val data = (it.length() - HEADER_BYTES) / (format.channels * 2) * (format.channels * 2)
            it.header(data, format.rate, format.channels)
            // The patched sizes are synced before measuring, so the repair survives a crash.
            it.fd.sync()
        }
        return measure(file)
    }

    /**
     * Streams the data chunk in blocks of whole frames, handing each block's interleaved samples and their
     * count to [consume]; no complete recording is held in memory.
     */
    fun forEachBlock(file: File, consume: (ShortArray, Int) -> Unit) {
        val format = format(file)
        RandomAccessFile(file, "r").use { input ->
            input.seek(HEADER_BYTES)
            var remaining = (input.length() - HEADER_BYTES) / (format.channels * 2) * (format.channels * 2)
            // The buffer is a multiple of the frame size, so every block holds whole frames: with
            // 3 channels (6-byte frames), 8192 becomes 8190.
            val scratch = ByteArray(8192 / (format.channels * 2) * (format.channels * 2))
            while (remaining > 0) {
                val bytes = minOf(remaining, scratch.size.toLong()).toInt()
                input.readFully(scratch, 0, bytes)
                val samples = ShortArray(bytes / 2)
                repeat(samples.size) {
                    // The low byte is masked to unsigned while the high byte keeps its sign, which
                    // rebuilds a signed little-endian 16-bit sample.
                    samples[it] = ((scratch[it * 2].toInt() and 0xff) or (scratch[it * 2 + 1].toInt() shl 8)).toShort()
                }
                consume(samples, samples.size)
                remaining -= bytes
            }
        }
    }

    /** Copies [source] into [target], dropping its first [skip] frames. */
    fun tail(source: File, target: File, skip: Long): File {
        val format = format(source)
        // Frames are converted to interleaved samples because blocks are counted in samples.
        var toSkip = skip * format.channels
        Writer(target, format.rate, format.channels, durable = false).use { writer ->
            forEachBlock(source) { samples, count ->
                val skipped = minOf(toSkip, count.toLong()).toInt()
                toSkip -= skipped
                if (skipped < count) writer.append(samples, skipped, count - skipped)
            }
        }
        return target
    }

    /**
     * Joins sources of one sample rate into a mono [target], applying the single gain derived from [level],
     * and returns the level of what was written.
     */
    fun join(sources: List<File>, target: File, level: AudioLevel): AudioLevel {
        val formats = sources.map(::format)
        val rate = formats.first().rate
        // Mixed sample rates are rejected, because samples are concatenated without resampling.
        require(formats.all { it.rate == rate })
        val gain = gain(level)
        return Writer(target, rate, 1, durable = false).use { writer ->
            sources.forEachIndexed { index, file ->
                val channels = formats[index].channels
                forEachBlock(file) { samples, count ->
                    val mono = if (channels == 1) samples else mono(samples, count, channels)
                    // For multichannel sources `mono` returns one sample per frame, so the count
                    // shrinks by the channel count.
                    val monoCount = if (channels == 1) count else count / channels
                    if (gain != 1.0) for (i in 0 until monoCount) {
                        // Scaled samples are rounded and clamped to the 16-bit range rather than
                        // wrapped.
                        mono[i] = (mono[i] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    }
                    writer.append(mono, 0, monoCount)
                }
            }
            // The level comes from the writer's own meter, so it reflects the gained output. `use`
            // returns it and then closes the writer.
            writer.level()
        }
    }

    fun mono(samples: ShortArray, count: Int, channels: Int): ShortArray {
        // Mono input is still copied, so callers may modify the result without touching `samples`.
        if (channels == 1) return samples.copyOf(count)
        val out = ShortArray(count / channels)
        out.indices.forEach { frame ->
            var sum = 0
            repeat(channels) { sum += samples[frame * channels + it] }
            // An `Int` sum cannot overflow for at most 8 channels. Integer division truncates
            // toward zero, so (-3 + 0) / 2 gives -1.
            out[frame] = (sum / channels).toShort()
        }
        return out
    }

    /** PCM16 bytes per minute at [SAMPLE_RATE]. */
    fun bytesPerMinute(channels: Int = 1): Long = SAMPLE_RATE * 2L * channels * 60

    /**
     * Expected mono file size at `SAMPLE_RATE`: 1000 ms gives 44 + 32000 bytes.
     */
    fun bytes(millis: Long): Long = HEADER_BYTES + millis * SAMPLE_RATE * 2L / 1000

    fun measure(file: File): AudioLevel {
        // The meter is sized to the file's channel count, so the reported figures are per frame.
        val meter = Meter(format(file).channels); forEachBlock(file) { samples, count -> repeat(count) { meter.add(samples[it]) } }
        return meter.level()
    }

    /** Accumulates level statistics over interleaved samples, reported per channel. */
    class Meter(private val channels: Int = 1) {
        private var values = 0L; private var squares = 0.0; private var peak = 0
        fun add(value: Short) { values++; squares += value.toDouble() * value; peak = maxOf(peak, abs(value.toInt())) }
        /**
         * Counts and square sums are divided by `channels`: 200 stereo samples report 100.
         */
        fun level(): AudioLevel = AudioLevel(values / channels, squares / channels, peak)
    }

    fun gain(level: AudioLevel): Double {
        // Gain is applied only to low recordings, and a zero peak returns early to avoid dividing
        // by it.
        if (!level.isLow || level.peak == 0) return 1.0
        // The smallest of three limits wins: the 18 dB cap, the step to `TARGET_DBFS`, and the
        // ceiling over the peak. For example, at -30 dBFS with peak 10000 these are 7.94, 3.16 and
        // 2.92, so the gain is 2.92. The floor of 1.0 means this never attenuates.
        return minOf(10.0.pow(MAX_GAIN_DB / 20), 10.0.pow((TARGET_DBFS - level.dbfs) / 20), PEAK_CEILING.toDouble() / level.peak)
            .coerceAtLeast(1.0)
    }

    /** Writes [source] scaled by the gain derived from [level] into [target] and returns that gain. */
    fun normalize(source: File, target: File, level: AudioLevel = measure(source)): Double {
        // Source and target must differ, because the source is streamed while a new empty target
        // is written.
        require(source.canonicalFile != target.canonicalFile)
        val format = format(source)
        val gain = gain(level)
        Writer(target, format.rate, format.channels, durable = false).use { writer ->
            forEachBlock(source) { samples, count ->
                repeat(count) {
                    // Samples are scaled in place, which is harmless because `forEachBlock`
                    // allocates a fresh array for each block.
                    samples[it] = (samples[it] * gain).roundToInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                writer.append(samples, 0, count)
            }
        }
        return gain
    }

    private fun RandomAccessFile.header(data: Long, rate: Int, channels: Int) {
        require(data in 0 until 4_294_967_281L) {
            tr("El tramo WAV supera su tama\u00f1o m\u00e1ximo", "The WAV part exceeds its maximum size")
        }
        // Every numeric field is byte-reversed, so it is stored little-endian.
        seek(0); writeBytes("RIFF"); writeInt(Integer.reverseBytes((36 + data).toInt())); writeBytes("WAVEfmt ")
        writeInt(Integer.reverseBytes(16)); writeShort(java.lang.Short.reverseBytes(1).toInt()); writeShort(java.lang.Short.reverseBytes(channels.toShort()).toInt())
        writeInt(Integer.reverseBytes(rate)); writeInt(Integer.reverseBytes(rate * channels * 2)); writeShort(java.lang.Short.reverseBytes((channels * 2).toShort()).toInt())
        // The final seek to the end lets appends continue after the data already written.
        writeShort(java.lang.Short.reverseBytes(16).toInt()); writeBytes("data"); writeInt(Integer.reverseBytes(data.toInt())); seek(length())
    }

    /**
     * Appends PCM16 samples to a new, empty WAV file. With [durable], content is synced every [SYNC_MILLIS]
     * worth of samples; otherwise flushing is left to the OS. The final sizes are written on [close].
     */
    class Writer(
        val file: File, val rate: Int = SAMPLE_RATE, val channels: Int = 1, private val durable: Boolean = true,
    ) : Closeable {
        private val sink = RandomAccessFile(file, "rw")
        private val meter = Meter(channels)
        /**
         * This is the number of samples between sync points: 16000 Hz mono gives 1600, and stereo
         * gives 3200.
         */
        private val syncSamples = rate * channels * SYNC_MILLIS / 1000
        var samplesWritten = 0L
            private set
        /**
         * Records the largest number of samples ever written since the last sync point, which is
         * at most `syncSamples`.
         */
        var maxUnconfirmedSamples = 0
            private set
        private var closed = false
        private var pending = 0

        init {
            try {
                require(rate > 0 && channels in 1..8)
                // Only an empty file is accepted, so existing audio is never overwritten.
                check(sink.length() == 0L) { "No se sobrescribe un original existente" }
                sink.header(0, rate, channels)
                sink.fd.sync()
            } catch (failure: Exception) {
                sink.close()
                throw failure
            }
        }

        fun append(samples: ShortArray, offset: Int = 0, count: Int = samples.size) {
            // `count` must be a multiple of `channels`, so only whole frames are appended.
            check(!closed); require(offset >= 0 && count >= 0 && offset + count <= samples.size && count % channels == 0)
            var consumed = 0
            while (consumed < count) {
                // Writes are split so that `pending` lands exactly on `syncSamples`, and no sync
                // boundary is skipped.
                val next = minOf(count - consumed, syncSamples - pending)
                val bytes = ByteArray(next * 2)
                repeat(next) {
                    val value = samples[offset + consumed + it].toInt()
                    // Each sample is written low byte first, matching the little-endian layout
                    // `forEachBlock` reads.
                    bytes[it * 2] = value.toByte(); bytes[it * 2 + 1] = (value shr 8).toByte()
                }
                sink.write(bytes)
                repeat(next) { meter.add(samples[offset + consumed + it]) }
                samplesWritten += next; pending += next; consumed += next
                maxUnconfirmedSamples = maxOf(maxUnconfirmedSamples, pending)
                if (pending == syncSamples) {
                    // `pending` resets even when not durable, so `maxUnconfirmedSamples` stays
                    // bounded in both modes.
                    if (durable) sink.fd.sync()
                    pending = 0
                }
            }
        }

        fun level(): AudioLevel = meter.level()

        /** Forces the appended content to storage without patching the header; [close] writes the final sizes. */
        fun checkpoint() = sink.fd.sync()

        override fun close() {
            // Repeated `close` calls do nothing, which makes nesting inside `use` harmless.
            if (closed) return
            closed = true
            try {
                // As in `repair`, the size is rounded down to whole frames before the header is
                // patched.
                sink.header((sink.length() - HEADER_BYTES) / (channels * 2) * (channels * 2), rate, channels)
                sink.fd.sync()
            } finally {
                sink.close()
            }
        }
    }
}
