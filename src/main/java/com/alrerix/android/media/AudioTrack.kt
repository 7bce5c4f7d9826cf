/*
 * A sealed set of outcomes for audio in media: an extracted file with durationUs, audio-only input
 * with durationUs, no audio, or unsupported.
 */
package com.alrerix.android.media

import java.io.File

sealed interface AudioTrack {
    data class Extracted(
        val file: File,
        val durationUs: Long,
    ) : AudioTrack

    data object Unsupported : AudioTrack

    data class AudioOnly(
        val durationUs: Long,
    ) : AudioTrack

    data object NoAudio : AudioTrack
}
