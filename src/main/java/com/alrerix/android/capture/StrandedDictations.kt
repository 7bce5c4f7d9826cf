/*
 * For each given capture id, loads the session and asks deliverable whether it is an unfinished
 * dictation bound for an Android note; if so, it opens the UI repository and continues
 * transcription with a finish payload built from the session and that capture's finish choices.
 * Any exception for one id is logged and turned into a capture issue offering a Transcribe action,
 * and the loop moves on to the next id.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr

/**
 * Sends dictations left unfinished on the way to an Android note on to that note.
 *
 * A capture that cannot be sent is reported, so the operator knows the audio is
 * still in Recordings.
 */
internal object StrandedDictations {

    /**
     * The result check comes in as a function, so this rule needs no store; deliver answers it
     * with store.result being non-null. A chunk with a null level never counts as having heard
     * something.
     */
    internal fun deliverable(session: CaptureSession, hasResult: (CaptureChunk) -> Boolean): Boolean =
        session.kind == CaptureKind.DICTATION &&
                session.destination.insertionAnchor == "android-note" &&
                session.destination.noteId != null &&
                session.pauseReason != PauseReason.CANCELLED &&
                // Some chunk still has no result and nothing is writing it.
                session.chunks.any { !hasResult(it) && it.state != ChunkState.WRITING } &&
                // And at least one chunk heard something.
                session.chunks.any { it.level?.isSilent == false }

    /**
     * Send every deliverable dictation among [ids] on to its note.
     */
    fun deliver(
        context: Context,
        store: CaptureStore,
        ids: List<String>,
    ) {
        for (id in ids) {
            // The try covers one id at a time, so a failure on one session does not stop the rest
            // of the list.
            try {
                val session = store.get(id)
                // Ids that fail the rule are skipped quietly, with no issue reported.
                if (!deliverable(session) { store.result(session, it) != null }) continue
                val repository = CaptureUiRepository.open(context)
                // If finishPayload returns null, requireNotNull throws, and the catch below
                // reports the issue as for any other failure.
                repository.continueTranscription(
                    id,
                    requireNotNull(CaptureService.finishPayload(session, choices = repository.finishChoices(id))),
                )
            } catch (error: Exception) {
                TechLog.e("capture", "Stranded dictation not sent to its note", error)
                // The report tells the operator the audio stays in Recordings and points them to
                // Transcribe.
                store.report(
                    CaptureIssue(
                        tr(
                            "El dictado quedó guardado en Grabaciones, pero no se pudo mandar a su nota. Ábrelo y toca Transcribir.",
                            "The dictation was saved in Recordings, but it could not be sent to its note. Open it and tap Transcribe.",
                        ),
                        CaptureAction.TRANSCRIBE,
                    ),
                )
            }
        }
    }
}

/**
 * Dictations that no running take holds and that the process or the system left paused: the
 * ones CaptureStore.settleStrandedDictations keeps and StrandedDictations.deliver sends on.
 */
internal fun strandedDictations(sessions: List<CaptureSession>, live: Set<String>): List<String> =
    sessions.filter {
        it.kind == CaptureKind.DICTATION && it.id !in live && it.state == CaptureState.PAUSED &&
            (it.pauseReason == PauseReason.PROCESS_DIED || it.pauseReason == PauseReason.SERVICE_STOPPED)
    }.map { it.id }
