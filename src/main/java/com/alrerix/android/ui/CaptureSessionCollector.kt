/*
 * Reacts to every snapshot of capture sessions in two passes. First, each live dictation session
 * aimed at this note and registered to it has its ordered results delivered into its target slot.
 * A positive count returned by delivery is recorded. A failure in one session is logged and does
 * not stop the others, while cancellation is always rethrown. Second, each cancelled dictation
 * registered to this note is unregistered, and the block ids it wrote are sent to the editor to
 * retract.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log

import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.DirectDictation
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.LiveDictation
import com.alrerix.android.local.LocalNotesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** States of a dictation still taking or finishing its text: results can still arrive. */
private val LIVE_STATES = setOf(
    CaptureState.RECORDING,
    CaptureState.PAUSED,
    CaptureState.SAVED,
    CaptureState.PENDING_UPLOAD,
    CaptureState.TRANSCRIBING,
)

/**
 * Delivers the written results of live dictation sessions for this note into
 * the open editor; a cancelled session retracts the blocks that dictation wrote.
 */
internal class CaptureSessionCollector(
    private val id: String,
    private val store: LocalNotesStore,
    private val runtime: CaptureRuntime,
    private val owner: String,
    private val context: Context,
    private val controller: EditorController,
) : FlowCollector<List<CaptureSession>> {
    /**
     * Each emission is the whole session list, so both passes run again on every update.
     */
    override suspend fun emit(value: List<CaptureSession>) {
        value
            .filter {
                it.kind == CaptureKind.DICTATION &&
                    it.destination.noteId == id &&
                    it.state in LIVE_STATES
            }
            .forEach { session ->
                val target = LiveDictation.target(session.id)
                // The session's destination and its registered target must both name this note.
                if (target != null && target.noteId == id) runCatching {
                    val earlier = LiveDictation.deliver(
                        store,
                        session.id,
                        id,
                        runtime.store.orderedResults(session.id, owner).map { it.second },
                        target.slot,
                    )
                    if (earlier > 0) DirectDictation.get(context).mark(
                        session.id,
                        "insertado partes=$earlier",
                    )
                }.onFailure { error ->
                    if (error is CancellationException || error !is Exception) throw error
                    // Cancellation and non-Exception throwables were rethrown above. Any other
                    // error is logged, and the loop moves on to the next session.
                    Log.e(
                        "NoteEditor",
                        "Live dictation kept for its final delivery",
                        error,
                    )
                }
            }
        value.filter {
            // Cancelled sessions are chosen by pause reason alone, whatever their state. The note
            // check comes from the registered target below.
            it.kind == CaptureKind.DICTATION && it.pauseReason == PauseReason.CANCELLED
        }.forEach { session ->
            val target = LiveDictation.target(session.id)
            // A session with no registered target gives null here, so it is skipped.
            if (target?.noteId != id) return@forEach
            LiveDictation.unregister(session.id)
            // The full count of ordered results is passed, so every result the session produced is
            // counted.
            val ids = LiveDictation.written(
                store,
                session.id,
                id,
                runtime.store.orderedResults(session.id, owner).size,
            )
            // No editor command is issued when nothing was written. The retract runs on Main, like
            // the editor calls in NoteObserver.
            if (ids.isNotEmpty()) withContext(Dispatchers.Main) {
                controller.command(
                    "retract",
                    null,
                    JSONObject().put("ids", JSONArray(ids)),
                )
            }
        }
    }
}
