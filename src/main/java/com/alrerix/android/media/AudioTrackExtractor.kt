/*
 * Decides what an upload sends: for a video, the first audio track is copied into an MPEG-4 file
 * on the device, and other inputs pass through unchanged. uploadable is the entry point. It checks
 * the target, classifies the input with isVideo, calls the given extractor and turns its
 * AudioTrack result into an Upload or an UnusableMedia failure. The platform extractor, remux,
 * reads the source with MediaExtractor and hands the audio track to copyTrack. copyTrack writes to
 * a ".part" sibling and renames it onto the target only after a complete write. The target file is
 * shared state, because its presence alone makes later calls skip extraction.
 */
package com.alrerix.android.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/** Extracts an audio-only upload from a local video before it leaves the device. */
fun interface AudioTrackExtractor {
    /**
     * Implementations report the outcome as an AudioTrack, and progress receives the latest sample
     * time and the track duration, both in microseconds.
     */
    fun extract(
        source: File,
        target: File,
        progress: (elapsedUs: Long, totalUs: Long) -> Unit,
    ): AudioTrack

    data class Upload(val file: File, val contentType: String, val name: String)

    companion object {
        /** Originals above this size are refused when their audio cannot be extracted. */
        const val MAX_ORIGINAL_BYTES = 5_000_000_000

        /** Refuse anything over 10 hours of master audio. */
        const val MAX_DURATION_US = 36_000_000_000L

        /**
         * Wraps remux with the fun interface's constructor, so callers or tests can pass a
         * different extractor to uploadable.
         */
        val platform: AudioTrackExtractor = AudioTrackExtractor(::remux)

        fun isVideo(contentType: String, name: String): Boolean {
            if (contentType.startsWith("video/")) return true
            return File(name).extension.lowercase() in VIDEO_EXTENSIONS
        }

        /**
         * Decides what is uploaded:
         *  - an already extracted target is reused;
         *  - non-video uploads pass through untouched;
         *  - a video is reduced to its master audio here, on the device;
         *  - a video the device cannot demux is sent as is unless it is too large.
         */
        fun uploadable(
            original: File,
            contentType: String,
            target: File,
            extractor: AudioTrackExtractor,
            progress: (Long, Long) -> Unit = { _, _ -> },
        ): Upload {
            val untouched = Upload(original, contentType, original.name)

            val existing = target.takeIf(File::exists)
            if (existing != null) return Upload(existing, "audio/mp4", "audio.m4a")

            if (!isVideo(contentType, original.name)) return untouched

            return when (val track = extractor.extract(original, target, progress)) {
                is AudioTrack.Extracted ->
                    if (track.durationUs > MAX_DURATION_US) {
                        // Deleted before throwing, so the existence check above cannot reuse a
                        // too-long file on the next call.
                        track.file.delete()
                        throw UnusableMedia(REASON_TOO_LONG)
                    } else {
                        Upload(track.file, "audio/mp4", "audio.m4a")
                    }
                is AudioTrack.AudioOnly ->
                    if (track.durationUs > MAX_DURATION_US) {
                        // Nothing was written for an audio-only source, so there is nothing to
                        // delete.
                        throw UnusableMedia(REASON_TOO_LONG)
                    } else {
                        // no video track, so the original is already the audio
                        untouched
                    }
                AudioTrack.NoAudio -> throw UnusableMedia(REASON_NO_AUDIO)
                // Reached when the source could not be demuxed or the muxer rejected the track.
                // Originals up to 5,000,000,000 bytes are sent unchanged; larger ones fail.
                AudioTrack.Unsupported ->
                    if (original.length() > MAX_ORIGINAL_BYTES)
                        throw UnusableMedia(REASON_UNREADABLE)
                    else untouched
            }
        }

        private fun remux(
            source: File,
            target: File,
            progress: (Long, Long) -> Unit,
        ): AudioTrack {
            // Released in the outer finally on every path, including the early returns.
            val extractor = MediaExtractor()
            return try {
                try {
                    // Both exception types become Unsupported, so an unreadable source reaches the
                    // size check instead of propagating.
                    extractor.setDataSource(source.path)
                } catch (_: IOException) {
                    return AudioTrack.Unsupported
                } catch (_: IllegalArgumentException) {
                    return AudioTrack.Unsupported
                }
                if (extractor.trackCount == 0) return AudioTrack.Unsupported

                val formats = (0 until extractor.trackCount).map(extractor::getTrackFormat)
                // Only the first audio track by index is used, and any later ones are ignored.
                val audio = formats.indexOfFirst { mime(it).startsWith("audio/") }
                if (audio < 0) return AudioTrack.NoAudio

                val audioDurationUs = durationUs(formats[audio])
                val hasVideo = formats.any { mime(it).startsWith("video/") }
                if (!hasVideo) return AudioTrack.AudioOnly(audioDurationUs)

                val copiedUs = copyTrack(extractor, audio, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, target, progress)
                if (copiedUs != null) {
                    // Takes the larger of the declared and the copied duration. A format without
                    // KEY_DURATION yields 0, yet a last sample at 3,600,000,000 µs still reports
                    // one hour, so the ten-hour limit keeps applying.
                    AudioTrack.Extracted(target, maxOf(audioDurationUs, copiedUs))
                } else {
                    // A device that cannot mux the audio track falls back to
                    // uploading the original when it fits.
                    AudioTrack.Unsupported
                }
            } finally {
                extractor.release()
            }
        }

        /**
         * A missing MIME type becomes "", which matches neither "audio/" nor "video/".
         */
        internal fun mime(format: MediaFormat): String = format.getString(MediaFormat.KEY_MIME).orEmpty()

        internal fun durationUs(format: MediaFormat): Long =
            if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L

        /**
         * Returns the time of the last copied sample, or null when the muxer
         * rejects the track.
         */
        internal fun copyTrack(
            extractor: MediaExtractor,
            track: Int,
            muxerFormat: Int,
            target: File,
            progress: (Long, Long) -> Unit,
        ): Long? {
            val format = extractor.getTrackFormat(track)
            val durationUs = durationUs(format)
            // Write beside the target, then rename: a half-written segment must never
            // be mistaken for a finished one by the caller.
            val part = File(target.path + ".part").apply { delete() }
            val muxer = MediaMuxer(part.path, muxerFormat)
            return try {
                val output = muxer.addTrack(format)
                muxer.start()

                extractor.selectTrack(track)
                // Uses the larger of KEY_MAX_INPUT_SIZE and 1 MiB: 8192 gives 1,048,576 bytes,
                // while 4 MiB stays 4 MiB.
                val buffer = ByteBuffer.allocate(
                    maxOf(
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                        } else {
                            0
                        },
                        DEFAULT_BUFFER,
                    ),
                )
                val info = MediaCodec.BufferInfo()
                var sampleTimeUs = 0L
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // Read after readSampleData and before advance, so the time belongs to the
                    // sample just read; a negative size means the track has ended.
                    sampleTimeUs = extractor.sampleTime
                    info.set(
                        0,
                        size,
                        sampleTimeUs,
                        if (extractor.sampleFlags.hasFlag(MediaExtractor.SAMPLE_FLAG_SYNC)) {
                            MediaCodec.BUFFER_FLAG_KEY_FRAME
                        } else {
                            0
                        },
                    )
                    muxer.writeSampleData(output, buffer, info)
                    // durationUs is passed as 0 when the format does not declare a duration.
                    progress(sampleTimeUs, durationUs)
                    extractor.advance()
                }
                muxer.stop()
                // The time of the last sample, or 0 when the track had no samples.
                sampleTimeUs
            } catch (_: IllegalStateException) {
                part.delete()
                return null
            } catch (_: IllegalArgumentException) {
                part.delete()
                return null
            } finally {
                // runCatching stops a failure in release from replacing the result or the
                // exception in flight.
                runCatching(muxer::release)
            }.also {
                // Runs only after a normal finish. Opening in append mode leaves the bytes intact,
                // and fd.sync flushes them to storage before the rename exposes them as target.
                FileOutputStream(part, true).use { output -> output.fd.sync() }
                // renameTo reports failure by returning false, so this turns it into an exception
                // rather than returning a target that was never written.
                if (!part.renameTo(target)) throw IOException("audio not saved: ${target.name}")
            }
        }

        private fun Int.hasFlag(flag: Int) = and(flag) != 0

        private const val DEFAULT_BUFFER = 1 shl 20

        private const val REASON_TOO_LONG = "too_long"
        private const val REASON_NO_AUDIO = "no_audio"
        private const val REASON_UNREADABLE = "unreadable"

        /**
         * Compared against a lowercased extension, so every entry must be lowercase.
         */
        private val VIDEO_EXTENSIONS =
            setOf("mp4", "m4v", "mov", "3gp", "3g2", "mkv", "webm", "avi")
    }
}
