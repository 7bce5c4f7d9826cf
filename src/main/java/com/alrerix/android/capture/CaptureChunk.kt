/*
 * Holds one recorded audio piece of a capture and its upload progress. Copies with a higher
 * attempt get a distinct requestId: id abc gives android-abc at attempt 0 and android-abc-r2 at
 * attempt 2.
 */
package com.alrerix.android.capture

data class CaptureChunk(
    val id: String,
    val index: Int,
    val originalName: String,
    val contentType: String,
    val state: ChunkState = ChunkState.WRITING,
    val pcm: Boolean = false,
    val level: AudioLevel? = null,
    val isFinal: Boolean = false,
    val jobId: String? = null,
    val uploaded: Boolean = false,
    val issue: CaptureIssue? = null,
    val expired: Boolean = false,
    val attempt: Int = 0,
) {
    // Each retry gets its own request id, suffixed with the attempt number.
    val requestId get() =
        if (attempt == 0) "android-$id" else "android-$id-r$attempt"
}
