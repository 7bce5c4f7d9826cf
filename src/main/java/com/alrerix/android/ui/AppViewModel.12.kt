/*
 * Exposes note-library actions to the UI and keeps the Compose state the library screens read.
 * Each session action captures notesSession and noteGeneration first, then launches on
 * viewModelScope. Local edits run under editMutex on Dispatchers.IO with NonCancellable, so a
 * write that has started runs to its end and never overlaps another edit. Results, errors and
 * navigation are applied only if noteGeneration still equals the captured value; otherwise they
 * are dropped. Session actions do nothing when no session is open.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.local.VersionUnavailable
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.vault.VaultIds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Null means no notes session is open, and every session action then returns without doing
     * anything.
     */
    internal var notesSession: NotesRepository.Session? = null

    /** Serializes local note edits. */
    internal val editMutex = Mutex()

    /**
     * openLibraryLink sets this to a resolved local folder id, and consumeLibraryFolderLink resets
     * it to null.
     */
    var libraryFolderLink by mutableStateOf<String?>(null)

    val libraryExcerpts: SnapshotStateMap<String, String> = mutableStateMapOf()

    var librarySearchTotal by mutableStateOf(0)

    /** Resolves a note with the given choice; vault notes are resolved through the vault. */
    fun resolveNote(id: String, choice: String, onDone: () -> Unit) {
        // Vault ids go down their own path, so this branch runs even when notesSession is null.
        if (VaultIds.isNote(id)) return resolveVaultNote(id, choice, onDone)
        val session = notesSession ?: return
        // Captured before launching so the coroutine can tell whether noteGeneration moved on
        // while it ran.
        val generation = noteGeneration
        viewModelScope.launch {
            resolveNoteChange(generation, session, id, choice, onDone)
        }
    }

    fun settleChange(operationId: String, retry: Boolean) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch { settleChangeTask(generation, session, operationId, retry) }
    }

    fun retrySync(id: String) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch { retrySyncTask(generation, id, session) }
    }

    /**
     * Discards a note's stopped changes. When the version is unavailable, asks the user to
     * confirm the loss instead.
     */
    fun discardStopped(id: String, allowLoss: Boolean = false, onDone: () -> Unit = {}) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                // The mutex keeps this discard from interleaving with other local edits.
                // NonCancellable lets the row change finish even if the scope is cancelled
                // partway.
                val discardedNote = editMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) {
                        discardStoppedRow(id, session, allowLoss)
                    }
                }
                // If the generation changed, everything after the discard is skipped, including
                // onDone.
                if (generation != noteGeneration) return@launch
                setLossConfirm(null)
                // The trash notice appears only when the discarded note ended up archived and the
                // caller had not already accepted the loss.
                if (discardedNote.archived && !allowLoss) {
                    setLibraryMessage(
                        LibraryNotice(ctx.getString(R.string.notes_kept_in_trash, noteTitleOf(discardedNote.title))),
                    )
                }
                onDone()
            } catch (e: CancellationException) {
                // Cancellation must propagate.
                throw e
            } catch (e: VersionUnavailable) {
                // This switches to the confirmation flow. Calling discardStopped again with
                // allowLoss = true is the confirmed path.
                if (generation == noteGeneration) setLossConfirm(id)
            } catch (e: Exception) {
                Log.e("Notes", "Discarding stopped changes failed", e)
                if (generation == noteGeneration) setError(ctx.getString(R.string.notes_local_error))
            }
        }
    }

    /** Saves a stopped note as a new note and opens it. */
    fun saveAsNewNote(id: String) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val copy = editMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) { copyStoppedNote(id, session) }
                }
                // Opens the new copy by its own id, not the stopped note's id.
                if (generation == noteGeneration) openNote(copy.id, null, false)
            } catch (e: Exception) {
                Log.e("Notes", "Saving a stopped note as a new note failed", e)
                if (generation == noteGeneration) setError(ctx.getString(R.string.notes_local_error))
            }
        }
    }

    /** Copies the note to the system clipboard as its title and content on separate lines. */
    fun copyNoteText(title: String, content: String) {
        try {
            val clipboard = ctx.getSystemService(ClipboardManager::class.java)
            // The clip label is the title, and the text is the title and content joined by a
            // newline, e.g. "Groceries\nmilk".
            clipboard.setPrimaryClip(ClipData.newPlainText(title, "$title\n$content"))
            // The copy is counted only after setPrimaryClip returns without throwing.
            UsageEvents.copied("note")
        } catch (e: Exception) {
            Log.e("Notes", "Copying note text failed", e)
            setError(ctx.getString(R.string.notes_copy_failed))
        }
    }

    /** Returns the open editor note with this id, else a copy of the listed note. */
    fun noteById(id: String): Note? {
        // The open editor note is returned as it is. Otherwise the listed note is copied with
        // archived forced to false.
        editorNote?.takeIf { it.id == id }?.let { return it }
        return notes.firstOrNull { it.id == id }?.copy(archived = false)
    }

    fun consumeLibraryFolderLink() {
        libraryFolderLink = null
    }

    /**
     * A type of "folder" resolves a folder, and any other value resolves a note.
     */
    fun openLibraryLink(id: String, type: String = "note") {
        // This is written inside the session action and read afterwards in the completion block.
        var localId: String? = null
        localLibraryAction({ session ->
            // The link may carry a local id or a remote one mapped to a local id.
            localId = if (type == "folder") {
                session.store.dao.folder(id)?.id ?: session.store.dao.localMapping("folder", id)?.localId
            } else {
                session.store.dao.note(id)?.id ?: session.store.dao.localMapping("note", id)?.localId
            }
            // Fails the action when neither the direct lookup nor the mapped lookup found a local
            // id.
            check(localId != null)
        }) {
            localId?.let { resolvedId ->
                if (type == "folder") {
                    libraryFolderLink = resolvedId
                } else {
                    openNote(resolvedId)
                }
            }
        }
    }

    /**
     * Every launched task compares this against its captured value before touching UI state.
     */
    internal var noteGeneration = 0L
    private val notes: SnapshotStateList<Note> = mutableStateListOf()
}
