/*
 * Pairs a session with its chunk results to give the joined non-blank text. It is ready only once
 * recording has stopped, every chunk is completed and the text is not blank.
 */
package com.alrerix.android.capture

data class CapturePreview(
    val session: CaptureSession,
    val results: List<Pair<String, String>>,
) {
    val text: String
        get() = results.mapNotNull { it.second.takeIf(String::isNotBlank) }.joinToString(" ")
    val ready: Boolean
        get() = session.state != CaptureState.RECORDING &&
            session.chunks.isNotEmpty() &&
            session.chunks.all { it.state == ChunkState.COMPLETED } &&
            text.isNotBlank()
}
