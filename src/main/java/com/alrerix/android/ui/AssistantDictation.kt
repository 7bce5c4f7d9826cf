/*
 * Reads dictated text from the capture store and folds it into a text field. heard wraps text so
 * that a failed read becomes a logged warning, a notice to the user and null. outcome puts a
 * session into exactly one stage. merge is called on each update with the inserted value it
 * returned last time, so only newly heard text is appended.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr

/**
 * Reading the result of an Assistant dictation from the capture store.
 */
object AssistantDictation {
    /** Joins the trimmed, non-blank chunk texts in the order the store returns them. */
    fun text(store: CaptureStore, session: CaptureSession): String =
        store.orderedResults(session.id, session.owner)
            .map { (_, chunkText) -> chunkText.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * The session's text for the field, or `null` once that text cannot be read; in that
     * case the user is told through [tell].
     */
    fun heard(store: CaptureStore, session: CaptureSession, tell: (String) -> Unit): String? =
        try {
            text(store, session)
        } catch (error: Exception) {
            TechLog.w("assistant", "Dictated text not read", error)
            tell(unreadableNotice())
            null
        }

    fun unreadableNotice(): String = tr(
        "No se pudo leer el texto del dictado. El audio quedó en Grabaciones.",
        "The dictation text could not be read. The audio is in Recordings.",
    )

    /** Where a dictation stands. */
    enum class Outcome { RECORDING, TRANSCRIBING, DONE, WAITS_FOR_NETWORK, CANCELLED }

    /**
     * The checks run in order, so a cancelled session reports CANCELLED even while recording, and
     * fully completed chunks report DONE despite any issue.
     */
    fun outcome(session: CaptureSession, recording: Boolean): Outcome = when {
        // The owner pressed cancel: nothing is transcribed, and nothing will be.
        session.pauseReason == PauseReason.CANCELLED -> Outcome.CANCELLED
        recording || session.state == CaptureState.RECORDING -> Outcome.RECORDING
        // An empty chunk list is never DONE, so a session without chunks falls through to the
        // issue checks or TRANSCRIBING.
        session.chunks.isNotEmpty() && session.chunks.all { it.state == ChunkState.COMPLETED } ->
            Outcome.DONE
        // An issue on the session or on any chunk means the audio is waiting to be retried.
        session.issue != null -> Outcome.WAITS_FOR_NETWORK
        session.chunks.any { it.issue != null } -> Outcome.WAITS_FOR_NETWORK
        else -> Outcome.TRANSCRIBING
    }

    /**
     * Fold freshly transcribed text into the field without clobbering anything typed.
     * [draft] is what the field holds, [inserted] is what was appended from the previous
     * update, and [heard] is the text transcribed so far.
     */
    fun merge(draft: String, inserted: String, heard: String): Pair<String, String> {
        // Either nothing new was heard or heard no longer extends what was inserted, so the field
        // and marker stay as they were; for example, inserted "hola" with heard "hol" returns the
        // draft unchanged.
        if (heard.length <= inserted.length || !heard.startsWith(inserted)) {
            return draft to inserted
        }
        val suffix = heard.substring(inserted.length).trim()
        // A draft of "Hi " with suffix "there" gives "Hi there"; a blank draft is replaced by the
        // suffix alone.
        val merged = if (draft.isBlank()) suffix else "${draft.trimEnd()} $suffix"
        // heard becomes the new marker, so the next call appends only what follows it.
        return merged to heard
    }
}
