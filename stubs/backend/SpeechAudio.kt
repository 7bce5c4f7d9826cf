/*
 * What the speech stand-in "hears" in audio it was sent: its length and level, read from a WAV
 * header or from raw 16-bit PCM, or only its size when the format is one it cannot read. The
 * texts the speech services answer are built from this, never fixed. Also makes the tone WAV that
 * read-aloud answers with. Written for the stand-in (see Services.kt).
 */
package standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/** What was heard in one piece of audio. [seconds] is null when the format could not be read. */
class Heard(val seconds: Double?, val dbfs: Double?, val bytes: Int, val type: String?) {
    /** A sentence saying what was heard, e.g. "3.2 seconds heard, average level -18 dBFS." */
    fun sentence(): String = when {
        seconds == null -> String.format(Locale.ROOT, "%.1f KB of %s heard.", bytes / 1024.0, type ?: "audio")
        dbfs == null || dbfs < -60 -> String.format(Locale.ROOT, "%.1f seconds of silence heard.", seconds)
        else -> String.format(Locale.ROOT, "%.1f seconds heard, average level %d dBFS.", seconds, dbfs.toInt())
    }
}

object SpeechAudio {
    /** Reads a WAV file (any PCM layout), else raw 16 kHz mono 16-bit PCM when [pcm], else only its size. */
    fun heard(bytes: ByteArray, type: String? = null, pcm: Boolean = false): Heard {
        wav(bytes)?.let { (format, data) ->
            val frameBytes = format.channels * format.bits / 8
            val seconds = if (frameBytes > 0 && format.rate > 0) data.size.toDouble() / frameBytes / format.rate else 0.0
            return Heard(seconds, if (format.bits == 16) level(data) else null, bytes.size, "audio/wav")
        }
        if (pcm) return pcm(bytes, 16_000, 1)
        return Heard(null, null, bytes.size, type)
    }

    /** Raw little-endian 16-bit PCM at [rate] with [channels]. */
    fun pcm(bytes: ByteArray, rate: Int, channels: Int): Heard =
        Heard(bytes.size / 2.0 / channels / rate, level(bytes), bytes.size, "audio/pcm")

    /** RMS level in dBFS of 16-bit little-endian samples, or null for none. */
    fun level(data: ByteArray): Double? {
        val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        if (samples.remaining() == 0) return null
        var sum = 0.0
        val count = samples.remaining()
        while (samples.hasRemaining()) samples.get().toDouble().let { sum += it * it }
        val rms = sqrt(sum / count)
        return if (rms < 1) -96.0 else 20 * log10(rms / 32768.0)
    }

    internal data class Format(val channels: Int, val rate: Int, val bits: Int)

    /** The format and sample bytes of a RIFF/WAVE file, or null when [bytes] is not one. */
    internal fun wav(bytes: ByteArray): Pair<Format, ByteArray>? {
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var format: Format? = null
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4)
            val size = buffer.getInt(at + 4).toLong().coerceIn(0, (bytes.size - at - 8).toLong()).toInt()
            when (id) {
                "fmt " -> if (size >= 16) format = Format(buffer.getShort(at + 10).toInt(), buffer.getInt(at + 12), buffer.getShort(at + 22).toInt())
                // A recorder that never wrote the final size leaves 0 or more than is there: take the rest.
                "data" -> return format?.let { it to bytes.copyOfRange(at + 8, if (size == 0) bytes.size else at + 8 + size) }
            }
            at += 8 + size + (size and 1)
        }
        return null
    }

    /** A 16 kHz mono WAV: one tone per word of [text] (pitch from the word's letters), a pause between words. */
    fun toneWav(text: String): ByteArray {
        val rate = 16_000
        val pcm = ByteArrayOutputStream()
        fun sample(value: Int) { pcm.write(value and 0xFF); pcm.write((value shr 8) and 0xFF) }
        for (word in text.split(Regex("\\s+")).filter(String::isNotBlank)) {
            val pitch = 180.0 + word.sumOf { it.code } % 240
            repeat(word.length * rate * 65 / 1000) { sample((6_000 * sin(it * 2 * Math.PI * pitch / rate)).toInt()) }
            repeat(rate * 90 / 1000) { sample(0) }
        }
        return wavFile(pcm.toByteArray(), rate, 1)
    }

    /** [pcm] (16-bit little-endian) wrapped in a WAV header. */
    fun wavFile(pcm: ByteArray, rate: Int, channels: Int): ByteArray =
        ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort()); putInt(rate)
            putInt(rate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()
}
