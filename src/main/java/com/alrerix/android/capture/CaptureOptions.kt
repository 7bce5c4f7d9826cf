/*
 * Holds per-capture transcription settings; speakers, when given, must be 1 to 20, or construction
 * throws.
 */
package com.alrerix.android.capture

data class CaptureOptions(
    val language: String? = null,
    val diarization: Boolean = false,
    val speakers: Int? = null,
    val practice: Boolean = false,
) {
    init {
        require(speakers == null || speakers in 1..20)
    }
}
