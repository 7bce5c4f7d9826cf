/*
 * Coordinates tasks and notes for the UI: loading tasks, reconciling reminders, running task
 * actions, and opening or reading notes. Most work is launched on viewModelScope, first gets a
 * session from observeLocalNotes, and does repository calls on the IO dispatcher. noteGeneration
 * is read before each launch and checked again when results arrive, so results that come back
 * after the generation changes are dropped. openObservation keeps at most one note flow alive, and
 * opening another note cancels it.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.net.Note
import com.alrerix.android.net.NoteOpenPhase
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.net.noteOpenPhase
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.work.TasksSyncWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Returns viewModelScope itself, so anything launched on it is cancelled when the view model
     * is cleared.
     */
    val durableScope: CoroutineScope get() = viewModelScope
    /** Late results started under an older generation are ignored. */
    internal var noteGeneration: Long = 0
    /** Notes session handed to task actions. */
    internal var notesSession: NotesRepository.Session? = null
    /**
     * The single collection job for the open note; replaced on every open.
     */
    private var openObservation: Job? = null
    /**
     * Set only when the permissions prompt is dismissed while reminders are required.
     */
    internal var reminderRequiredClosed = false
    /**
     * Compose state, so the UI recomposes on each change; taskAction adds one before launching
     * each action.
     */
    var taskWrites: Int by mutableStateOf(0)
        internal set

    companion object {
        /** Counts the captures that are saved, waiting to upload, transcribing or failed. */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean,
        ): SignOutState =
            SignOutState(
                changes,
                captures.count {
                    // For example, captures SAVED, ERROR and TRANSCRIBING count as 3, and any
                    // other state is left out of the count.
                    it in setOf(
                        CaptureState.SAVED,
                        CaptureState.PENDING_UPLOAD,
                        CaptureState.TRANSCRIBING,
                        CaptureState.ERROR,
                    )
                },
                capturing,
            )
    }

    fun loadTasks() {
        // When signed out, nothing is observed, scheduled or reconciled.
        if (!signedIn) return
        viewModelScope.launch {
            try {
                observeLocalNotes()
            } catch (e: Exception) {
                // A failed observation also skips scheduling the worker and reconciling reminders.
                report(e)
                return@launch
            }
            try {
                // Syncing runs in a background worker.
                TasksSyncWorker.schedule(ctx)
                // This launches its own coroutine, so its failures are reported there and not by
                // the catch below.
                reconcileTaskReminders()
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    fun reconcileTaskReminders() {
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // The session from the observation is handed to reconcileTasks off the main
                // thread.
                withContext(Dispatchers.IO) { reconcileTasks(session) }
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    fun taskAction(action: TaskAction, done: () -> Unit = {}) {
        // Dismissing turns the reminder permission off; when reminders are required it stops here,
        // otherwise it goes on and runs as an ordinary action.
        if (action.kind == "permissionsDismiss") {
            setTasksReminderPermission(false)
            if (tasksReminderRequired) {
                reminderRequiredClosed = true
                return
            }
        }
        if (action.kind == "permissions") {
            try {
                // NEW_TASK lets the activity start from a context that is not an activity.
                ctx.startActivity(
                    PermissionGuideActivity
                        .intent(ctx, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) { report(e) }
            return
        }
        // Generation and session are captured now, so the action uses the values current at the
        // call even if they change before the coroutine runs.
        val generation = noteGeneration
        val session = notesSession
        taskWrites += 1
        viewModelScope.launch { runTaskAction(session, this@AppViewModel, generation, done, action) }
    }

    /** Opens note [id]; [read] marks a user open that is counted as a usage event. */
    fun openNote(id: String, created: Note? = null, read: Boolean = true) =
        openNoteWithReceipt(id, created, read) {}

    /** Opens note [id] and calls [onOpened] once its local snapshot has been delivered. */
    fun openNoteWithReceipt(
        id: String,
        created: Note? = null,
        read: Boolean = true,
        onOpened: () -> Unit,
    ) {
        vaultNoteOpened(this, id)
        // Only user opens of existing notes are counted; opening a just-created note records no
        // event.
        if (read && created == null) {
            UsageEvents.noteOpened(id)
        }
        // Makes onOpened fire at most once, on the first non-null snapshot.
        val delivered = booleanArrayOf(false)
        setOpenNoteId(id)
        // A newly created note is shown at once; otherwise the editor waits for the local snapshot.
        editorNote = created?.takeIf { it.id == id }
        setEditorWriteFailed(false)
        // Only one note is observed at a time.
        openObservation?.cancel()
        val generation = noteGeneration
        openObservation = viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                var firstSnapshot = false
                // Repository work runs on the IO dispatcher; snapshots from an older generation
                // are ignored.
                NotesRepository.observeNote(session, id)
                    .flowOn(Dispatchers.IO)
                    .collect { note ->
                        if (generation != noteGeneration) return@collect
                        editorNote = note
                        if (note != null && !delivered[0]) {
                            delivered[0] = true
                            onOpened()
                        }
                        // The first snapshot never downloads, since a download already starts
                        // below; a later null does. For example, snapshots note then null trigger
                        // one extra download.
                        if (firstSnapshot && note == null) downloadOpenNote()
                        firstSnapshot = true
                    }
            } catch (e: CancellationException) {
                // Rethrown so the cancel from the next open is not logged or shown as an error.
                throw e
            } catch (e: Exception) {
                Log.e("Notes", "Local note observation failed", e)
                if (generation == noteGeneration) {
                    setError(ctx.getString(R.string.notes_local_error))
                }
            }
        }
        // Runs at once, alongside the local observation.
        downloadOpenNote()
    }

    /** Reads the body of note [id] and passes it to [onReady]. */
    fun readNoteBody(id: String, onReady: (String) -> Unit) {
        // Results and errors from an older note generation are dropped.
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val body = withContext(Dispatchers.IO) { loadBody(session, id) }
                // viewModelScope resumes on the main thread, so onReady runs there after the IO
                // read.
                if (generation == noteGeneration) onReady(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == noteGeneration) report(e)
            }
        }
    }

    /** Editor phase of note [id]; the editor note and download failures of other notes are ignored. */
    fun noteOpenPhase(id: String): NoteOpenPhase =
        noteOpenPhase(
            editorNote?.takeIf { it.id == id },
            online,
            noteDownloadFailure?.takeIf { it.first == id }?.second,
        )
}
