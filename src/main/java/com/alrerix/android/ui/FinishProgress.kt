package com.alrerix.android.ui

/** What the full-screen finish face shows while a recording is being finished. */
sealed interface FinishProgress {
    /** The recording is being transcribed: [done] of [total] parts, [percent] of
     *  the way through, [retrying] while a part is being tried again. */
    data class Transcribing(
        val done: Int,
        val total: Int,
        val percent: Int = 0,
        val retrying: Boolean = false,
    ) : FinishProgress

    /** Ready to finish. */
    data object Ready : FinishProgress

    /** The words are on their way into the field. */
    data object Inserting : FinishProgress

    /** The finish face is closing. */
    data object Closing : FinishProgress

    /** The note, and the text left untranslated, if any. */
    data class Done(val noteId: String, val untranslated: String? = null) : FinishProgress

    /** Nothing was heard in the recording. */
    data object Silent : FinishProgress

    /** No credits left. */
    data object NoCredits : FinishProgress

    /** Voice transcription was turned away; [sound] tells which message to show. */
    data class NoVoice(val sound: Boolean) : FinishProgress

    /** Something went wrong. */
    data object Failed : FinishProgress
}
