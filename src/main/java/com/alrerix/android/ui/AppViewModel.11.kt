/*
 * Drives note editing for the UI from a view model. Each action reads the current notes session
 * and returns at once when there is none. Otherwise it launches a coroutine on the view model
 * scope that does storage work on the IO dispatcher. Results reach the editor only while
 * noteGeneration still matches the value captured at launch, so a late completion leaves a newer
 * editor alone. Saves are serialized through editMutex and counted in pendingEdits, which drives
 * the saving flag and a close deferred through closeAfterSave. A companion helper summarizes what
 * a sign-out would lose.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stores the draft in editorRecovery before the write starts, so the typed text survives a
     * failed write. onDone runs only after a successful write whose generation still matches.
     */
    fun saveNote(id: String, title: String, content: String, onDone: () -> Unit) {
        val session = notesSession ?: return
        val generation = noteGeneration
        editorRecovery = title to content
        pendingEdits += 1
        editorSaving = true
        editorWriteFailed = false
        viewModelScope.launch {
            try {
                // The mutex keeps two saves from interleaving their writes. NonCancellable lets a
                // write that has started finish even if the view model scope is cancelled mid-way.
                val persisted = editMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) {
                        // The in-memory note is passed as the base only when the editor still
                        // shows this same id; otherwise the write gets null.
                        val current = openNoteId?.takeIf { it == id }?.let { editorNote }
                        persistLocalNoteEdit(
                            existingId = id,
                            current = current,
                            title = title,
                            content = content,
                            changeTitle = ctx.getString(R.string.notes_change_content_edit),
                            changeDetail = ctx.getString(R.string.roles_change_detail),
                            session = session,
                        )
                    }
                }
                if (generation == noteGeneration) {
                    // The persisted note replaces the shown one only if its sequence is not older.
                    // For example, a result with sequence 4 arriving after the editor already
                    // holds 5 is dropped.
                    if (openNoteId == id && persisted.sequence >= (editorNote?.sequence ?: 0L)) {
                        editorNote = persisted
                    }
                    editorRecovery = null
                    onDone()
                }
            } catch (error: Exception) {
                Log.e("Notes", "Local editor commit failed", error)
                if (generation == noteGeneration) {
                    editorWriteFailed = true
                    this@AppViewModel.error = ctx
                        .getString(R.string.notes_local_error)
                }
            } finally {
                // Runs on success, failure and stale results alike, so every launch undoes its own
                // increment. With two saves in flight, the first to finish leaves the count at 1
                // and editorSaving stays true.
                pendingEdits -= 1
                editorSaving = pendingEdits > 0
                // A deferred close waits for the last pending save and is skipped after a failed
                // write, so the draft stays open.
                if (closeAfterSave && !editorSaving && !editorWriteFailed) {
                    closeAfterSave = false
                    closeNote()
                }
            }
        }
    }

    fun deleteNote(id: String, inNotes: Boolean = true) {
        deleteLibraryNotes(setOf(id)) { deleted ->
            // Close the editor before signalling the screen.
            if (openNoteId == id) closeNote()
            // Only a delete made from the notes screen is signalled to it.
            if (inNotes) editorDeleted = deleted
        }
    }

    /**
     * The pin change is written first. Sync scheduling, and the immediate sync of a newly pinned
     * note, happen only if that write did not throw.
     */
    fun pinNote(id: String, pinned: Boolean) {
        val session = notesSession ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    setNotePinned(session, id, pinned)
                }
                NotesSyncWorker.schedule(ctx)
                // A newly pinned note is also synced right away.
                if (pinned) {
                    withContext(Dispatchers.IO) {
                        syncPinnedNote(id, session)
                    }
                }
            } catch (error: Exception) {
                // A failure from the write, scheduling or sync is kept as a sync issue code rather
                // than the general error. No generation check is made here.
                notesSyncIssue = NotesSynchronizer.errorCode(error)
            }
        }
    }

    /// Loads a conflict copy's body and hands it to onBody, unless the editor
    /// has moved on since the request.
    fun conflictBody(ref: String?, onBody: (String) -> Unit) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val body = conflictBodyText(ref, session)
                if (generation == noteGeneration) onBody(body)
            } catch (error: Exception) {
                Log.w("Notes", "Conflict copy body could not be read locally", error)
                if (generation == noteGeneration) this@AppViewModel.error = ctx.getString(R.string.notes_local_error)
            }
        }
    }

    fun restoreAndApply(id: String, onDone: () -> Unit = {}) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val revision = withContext(Dispatchers.IO) {
                    applyRestoredRevision(id, session)
                }
                val restored = revision.note
                // Unlike onDone, this editor update is not gated by generation. It depends only on
                // the note still being open and the restored sequence not being older than the
                // shown one.
                if (openNoteId == id) {
                    val current = editorNote
                    if (current == null || restored.sequence >= current.sequence) {
                        editorNote = restored
                    }
                }
                if (generation == noteGeneration) onDone()
                // The restored content is an edit like any other: converge it.
                NotesSyncWorker.schedule(getApplication())
            } catch (error: Exception) {
                if (generation == noteGeneration) this@AppViewModel.error = ctx.getString(R.string.notes_local_error)
            }
        }
    }

    /// Opens a note whose capture is stuck; when there is none, closes the
    /// editor and retries the pending uploads.
    fun reviewPending() {
        val session = notesSession
        // Without a session the stuck-note lookup is skipped and only the upload retry runs.
        if (session == null) {
            uploadPending()
            return
        }
        viewModelScope.launch {
            try {
                val oldest = withContext(Dispatchers.IO) {
                    findStuckNoteId(session)
                }
                if (oldest != null) openNote(oldest)
                else {
                    closeNote()
                    uploadPending()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                report(error)
            }
        }
    }

    /**
     * When true, the save that brings pendingEdits to zero closes the note, provided no write
     * failed, and clears the flag.
     */
    private var closeAfterSave = false
    /**
     * Captured when a note operation starts and compared again when it
     * completes, so a result that arrives after the editor has moved on is
     * not written into it.
     */
    internal var noteGeneration = 0L
    internal var notesSession: NotesRepository.Session? = null
    /**
     * Count of saveNote coroutines still running; saveNote derives editorSaving from it being
     * above zero.
     */
    private var pendingEdits = 0
    /**
     * Held around each local save's write so that only one write runs at a time.
     */
    internal val editMutex = Mutex()
    /**
     * Signal set after a delete made from the notes screen; it is not an
     * operation generation like `noteGeneration`.
     */
    var editorDeleted by mutableStateOf(0)

    companion object {
        /** What the ViewModel still holds that a sign-out would lose. */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean,
        ) = SignOutState(
            pendingChanges = changes,
            // Captures that are saved but not yet sent or transcribed.
            stuckCaptures = captures.count {
                // For example, captures in the states SAVED and ERROR plus one in a state outside
                // this set give a stuck count of 2.
                it in setOf(
                    CaptureState.SAVED,
                    CaptureState.PENDING_UPLOAD,
                    CaptureState.TRANSCRIBING,
                    CaptureState.ERROR,
                )
            },
            capturing = capturing,
        )
    }
}
