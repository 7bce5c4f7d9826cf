/*
 * Turns a video's audio track into a standalone file. track inspects the extractor, rejects files
 * without audio or longer than the limit, and returns the index, codec and rates. output maps the
 * codec MIME to a container: AAC goes to MP4 and Opus or Vorbis to WebM, which write tries to
 * stream-copy. Anything else, or a copy that returns null, is decoded to mono WAV through
 * PcmDecoder. estimate gives a byte bound for the same choice, so callers can size storage
 * beforehand.
 */
package com.alrerix.android.media

import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import kotlin.math.max

/**
 * The soundtrack of a video: stream-copied into a container the muxer can
 * write when the codec fits, otherwise decoded to a 16-bit PCM WAV file.
 */
internal object VideoAudio {
    /**
     * A floor of 512_000 bits/s (64_000 bytes/s) used when estimating a copied track.
     */
    private const val MAX_COPIED_BITS = 512_000

    /** How an original audio track maps onto a container the muxer can write. */
    data class Output(val extension: String, val contentType: String, val muxer: Int?)

    /**
     * A null muxer is what estimate and write read as "decode to PCM".
     */
    val DECODED = Output("wav", "audio/wav", null)

    fun output(mime: String): Output = when (mime) {
        MediaFormat.MIMETYPE_AUDIO_AAC -> Output("m4a", "audio/mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        MediaFormat.MIMETYPE_AUDIO_OPUS, "audio/vorbis" -> Output("webm", "audio/webm", MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
        else -> DECODED
    }

    /** The audio track an extractor advertises. */
    data class Track(val index: Int, val mime: String, val durationUs: Long, val bitRate: Int, val rate: Int)

    fun track(extractor: MediaExtractor): Track? {
        /**
         * An empty extractor returns null, while tracks that contain no audio throw no_audio.
         */
        if (extractor.trackCount == 0) return null
        val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
        val index = formats.indexOfFirst { format ->
            AudioTrackExtractor.mime(format).startsWith("audio/")
        }
        if (index < 0) throw UnusableMedia("no_audio")
        val format = formats[index]
        val duration = AudioTrackExtractor.durationUs(format)
        /**
         * 36_000_000_000 µs is 10 hours.
         */
        if (duration > AudioTrackExtractor.MAX_DURATION_US) throw UnusableMedia("too_long")
        return Track(index, AudioTrackExtractor.mime(format), duration, format.trackInt(MediaFormat.KEY_BIT_RATE), format.trackInt(MediaFormat.KEY_SAMPLE_RATE))
    }

    // MediaFormat.getInteger throws on an absent key, so a missing one reads as 0.
    private fun MediaFormat.trackInt(key: String): Int = if (containsKey(key)) getInteger(key) else 0

    /** Whether any regular decoder will accept this track. */
    fun decodable(format: MediaFormat): Boolean = try {
        // Any exception from the codec lookup counts as not decodable.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null
    } catch (_: Throwable) {
        false
    }

    /** Upper bound of the bytes the written track may take. */
    fun estimate(track: Track, output: Output): Long {
        // Whole seconds plus one, so 90.5 s becomes 91.
        val seconds = track.durationUs / 1_000_000 + 1
        return when (output.muxer) {
            // One mono 16-bit channel at no less than 48_000 Hz, so 91 s gives 91 × 48_000 × 2 =
            // 8_736_000 bytes. A copied track at the 512_000 floor gives 91 × 512_000 / 8 =
            // 5_824_000 bytes.
            null -> seconds * max(track.rate, 48_000) * 2 // 16-bit PCM
            else -> seconds * max(track.bitRate, MAX_COPIED_BITS) / 8
        }
    }

    /** The track as it exists: stream-copied when the codec fits, PCM when it doesn't. */
    fun write(
        open: (MediaExtractor) -> Unit,
        track: Track,
        directory: File,
        name: String,
        progress: (position: Long, total: Long) -> Unit,
    ): Pair<File, Output> {
        val output = output(track.mime)
        if (output.muxer != null) {
            val target = File(directory, "$name.${output.extension}")
            val extractor = MediaExtractor()
            try {
                open(extractor)
                // A null result falls through to decoding. Because open is called again there with
                // a fresh extractor, it must be callable more than once.
                if (AudioTrackExtractor.copyTrack(extractor, track.index, output.muxer, target, progress) != null) {
                    return target to output
                }
            } finally {
                extractor.release()
            }
        }
        val target = File(directory, "$name.${DECODED.extension}")
        // Decoding goes to a ".part" file that is renamed on success, so the target name never
        // holds a partial WAV. Any leftover partial file is deleted first.
        val partial = File(target.path + ".part")
        partial.delete()
        try {
            PcmDecoder.decode(open, partial, mono = true, progress = progress)
        } catch (failure: Exception) {
            partial.delete()
            throw failure
        }
        // renameTo reports failure only by returning false, so it is turned into an IOException
        // here.
        if (!partial.renameTo(target)) throw IOException("audio not saved: ${target.name}")
        return target to DECODED
    }
}
