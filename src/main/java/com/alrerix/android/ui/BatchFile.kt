/*
 * One file of a media batch as the batch screens see it: its capture id, how its transcription
 * ended (or that it is still pending) and, for a failure, the stored failure code.
 */
package com.alrerix.android.ui

/** Where one file of a batch stands. */
enum class BatchOutcome {
    /** Still being sent, transcribed or delivered. */
    Pending,

    /** Transcribed, with text, and delivered. */
    Done,

    /** Transcribed, but nothing was said in it. */
    NoSpeech,

    /** Transcription or delivery failed; the file's code says why. */
    Failed,

    /** The user cancelled it. */
    Canceled,
}

/** The outcome of the batch file [id]; [code] is the failure code of a Failed file, else null. */
data class BatchFile(
    val id: String,
    val outcome: BatchOutcome,
    val code: String?,
)
