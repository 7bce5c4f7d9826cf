/*
 * Drives note editing: it opens, creates and closes notes and folders, downloads note bodies and
 * loads version history for the editor, running storage and network work on Dispatchers.IO inside
 * viewModelScope. Every launched coroutine first captures noteGeneration and then drops its result
 * or error if the counter has moved, so work from an older notes session never lands in the
 * current state. Version and body reads go through notesSession and return early when it is null,
 * while note and folder creation instead await observeLocalNotes. Closing a note is deferred while
 * pendingEdits is above zero.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.local.EditorVersion
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultIds
import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Cancelled when a note is fully closed.
     */
    private var openObservation: Job? = null
    /**
     * Only the latest body download is tracked; a new forced download cancels it, and its isActive
     * flag lets an onlyMissing request skip a duplicate.
     */
    private var noteDownload: Job? = null

    // Bumped elsewhere to invalidate results of coroutines started for an older notes session.
    internal var noteGeneration = 0L
    /**
     * While this is null, the version and prepare methods return without doing anything, and
     * editorVersionBodies throws instead.
     */
    internal var notesSession: NotesRepository.Session? = null

    /**
     * Fetches the body of the open note. With [onlyMissing], nothing happens while a download
     * is running or when the open note already has its body.
     */
    fun downloadOpenNote(onlyMissing: Boolean) {
        val id = getOpenNoteId() ?: return
        if (onlyMissing) {
            if (noteDownload?.isActive == true) return
            // An editor note whose id differs from the open id counts as having no body, so the
            // download still runs.
            val current = getEditorNote()?.takeIf { it.id == id }
            if (current?.bodyAvailable == true) return
        }
        // Clears the earlier failure so it isn't shown while a retry is running.
        setNoteDownloadFailure(null)
        // The cancelled job rethrows its CancellationException and records no failure.
        noteDownload?.cancel()
        // If the counter moves, say from 3 to 4, while readRemoteBody runs, neither the sync issue
        // nor the download failure is set.
        val generation = noteGeneration
        noteDownload = viewModelScope.launch {
            var failureCode: String?
            try {
                val repository = observeLocalNotes()
                // The result is a failure code, with null for success, which is the same shape the
                // catch branch produces.
                failureCode = withContext(Dispatchers.IO) { repository.readRemoteBody(id) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation propagates rather than being logged and stored as
                // a download failure.
                throw cause
            } catch (cause: Exception) {
                Log.e("Notes", "Opening remote body failed", cause)
                failureCode = NotesSynchronizer.errorCode(cause)
                if (generation == noteGeneration) setNotesSyncIssue(failureCode)
            }
            // The failure is paired with the note id so it only matches that note, and a null code
            // clears it.
            if (generation == noteGeneration && getOpenNoteId() == id) {
                setNoteDownloadFailure(failureCode?.let { id to it })
            }
        }
    }

    private var closeAfterSave = false
    private var pendingEdits = 0

    fun closeNote() {
        // The editor panels are reset before the checks below, so even a deferred close hides the
        // active note.
        setEditorPanelCount(1)
        setEditorActiveNoteId(null)
        // After a failed write, the open note and its editor state are left in place.
        if (getEditorWriteFailed()) return
        if (pendingEdits > 0) {
            // A save is still on its way to storage – keep the editor open until it lands.
            closeAfterSave = true
            return
        }
        // Reached only with no write failure and no pending edits. It clears the state and then
        // stops both background jobs.
        setOpenNoteId(null)
        setEditorNote(null)
        setNoteDownloadFailure(null)
        openObservation?.cancel()
        noteDownload?.cancel()
    }

    fun newNote(title: String = "", content: String = "", source: String = "manual", onCreated: ((String) -> Unit)? = null) {
        val parent = getSelectedFolderId()
        // A vault folder sends creation down the vault path; otherwise the note goes into the
        // local store.
        if (parent != null && VaultIds.isFolder(parent)) {
            newVaultNote(parent, onCreated)
            return
        }
        val generation = noteGeneration
        // Without a capture owner, no note is created and no error is reported.
        val origin = CaptureRuntime.owner(getCtx()) ?: return
        // Read before launching, so a folder selection made while the coroutine waits does not
        // move the new note.
        val capturedFolderId = getSelectedFolderId()
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val created = withContext(Dispatchers.IO) {
                    session.createNote(title, content, source, origin, capturedFolderId)
                }
                if (generation != noteGeneration) return@launch
                // The creation becomes the newest undoable action, so the redo history is cleared.
                setLibraryCanUndo(true)
                setLibraryCanRedo(false)
                openNote(created.id, created)
                onCreated?.invoke(created.id)
            } catch (cause: Exception) {
                if (generation != noteGeneration) return@launch
                report(cause)
            }
        }
    }

    fun newFolder(name: String) {
        val parent = getSelectedFolderId()
        if (parent != null && VaultIds.isFolder(parent)) {
            newVaultFolder(parent, name)
            return
        }
        val generation = noteGeneration
        // Captured up front for the same reason as in newNote: a later selection change must not
        // re-parent the folder.
        val capturedParentId = getSelectedFolderId()
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                withContext(Dispatchers.IO) {
                    session.createFolder(name, capturedParentId)
                }
            } catch (cause: Exception) {
                if (generation != noteGeneration) return@launch
                report(cause)
            }
        }
    }

    /** Reloads the version list of note [id] for the editor. */
    fun refreshEditorVersions(id: String) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val versions = withContext(Dispatchers.IO) { session.versions(id) }
                if (generation == noteGeneration) setEditorVersions(versions)
            } catch (cause: Exception) {
                if (generation == noteGeneration) report(cause)
            }
        }
    }

    /**
     * Loads the current body and up to [limit] older version bodies of a note off the main
     * thread. A body that can't be read is skipped and [VersionBodies.offline] may say so.
     */
    suspend fun editorVersionBodies(
        noteId: String,
        limit: Int = 20,
    ): VersionBodies {
        // Throws an IllegalStateException with this message when no session exists.
        val session = notesSession ?: error("notes_unavailable")
        return withContext(Dispatchers.IO) {
            // Keeps the first limit entries in the order the session returns them.
            val versions = session.versions(noteId).take(limit)
            var offline = false
            // A version with no downloadable body is dropped. offline is set only if that body is
            // also not retained locally. For example, with 20 versions and 3 unreadable ones, 17
            // pairs come back, and offline is true if any of those 3 lacked a retained copy.
            val bodies = versions.mapNotNull { version ->
                session.downloadVersionBody(noteId, version)?.let { version to it } ?: run {
                    if (!session.versionBodyRetained(noteId, version)) offline = true
                    null
                }
            }
            // The current body falls back to the empty string when none is retained.
            VersionBodies(session.retainedBody(noteId).orEmpty(), bodies, offline)
        }
    }

    /**
     * A version without a readable body is absent from versions rather than paired with an empty
     * string.
     */
    class VersionBodies(
        val current: String,
        val versions: List<Pair<EditorVersion, String>>,
        val offline: Boolean,
    )

    /** Reads one older version body and hands it to [onReady]. */
    fun readEditorVersion(
        noteId: String,
        versionId: String,
        onReady: (String) -> Unit,
    ) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    session.downloadVersionBody(noteId, versionId)
                } ?: return@launch
                if (generation == noteGeneration) onReady(content)
            } catch (cause: Exception) {
                if (generation == noteGeneration) report(cause)
            }
        }
    }

    /** Makes sure the note's body is available locally, then calls [onReady]. */
    fun prepareEditorNote(id: String, onReady: () -> Unit) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                // Downloads only when the local store has no body, and onReady runs after either
                // path.
                if (session.store.body(id) == null) {
                    session.downloadOrFallbackBody(id)
                }
                if (generation == noteGeneration) onReady()
            } catch (cause: Exception) {
                if (generation == noteGeneration) report(cause)
            }
        }
    }

    fun editorLocalStore(): LocalNotesStore? = notesSession?.store

    /**
     * Backed by Compose state, so composables that read it recompose when it is set.
     */
    var requestedTaskProject: String? by mutableStateOf(null)

    companion object {
        // For example, captures in states SAVED, SAVED and ERROR give an unfinished count of 3,
        // which is packed together with the pending change count and whether a capture is running.
        internal fun signOutState(changes: Int, captures: List<CaptureState>, capturing: Boolean): SignOutState {
            // Captures in these states hold data that is not yet a finished note.
            val unfinished = captures.count {
                it in setOf(CaptureState.SAVED, CaptureState.PENDING_UPLOAD, CaptureState.TRANSCRIBING, CaptureState.ERROR)
            }
            return SignOutState(changes, unfinished, capturing)
        }
    }
}
