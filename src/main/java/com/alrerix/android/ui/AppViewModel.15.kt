/*
 * Holds the Compose-observable library state and starts library edits, undo/redo, exports and link
 * copies as coroutines on viewModelScope. Each async action reads noteGeneration before it starts
 * and checks it again before touching state. If a reload bumped the value in between, the callback
 * is skipped, no error is shown and the undo flags are left alone. Purges hold editMutex while
 * their blocking work runs on Dispatchers.IO.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.local.archiveFolder
import com.alrerix.android.local.movePinned
import com.alrerix.android.local.reorderFolders
import com.alrerix.android.local.restoreNote
import com.alrerix.android.local.setVisibleFields
import com.alrerix.android.vault.VaultIds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /** Bumped when the notes are reloaded; async results from an older generation are dropped. */
    internal var noteGeneration = 0L
    // Compose-observable UI state.
    var libraryDownload by mutableStateOf<LibraryDownload?>(null)
        /**
         * Only code in this module can assign it, while any caller can read and observe it.
         */
        internal set
    var libraryMessage by mutableStateOf<LibraryNotice?>(null)
    var besideNoteId by mutableStateOf<String?>(null)
    var requestedNewCardFlow by mutableStateOf<String?>(null)
    var requestedFlowId by mutableStateOf<String?>(null)
    var requestedFlowActions by mutableStateOf<String?>(null)
    var openFlowId by mutableStateOf<String?>(null)
    var export by mutableStateOf<ExportState?>(null)
    var librarySearches by mutableStateOf<List<String>?>(null)
        internal set
    var libraryOpened by mutableStateOf<List<String>?>(null)
        internal set

    internal var libraryPinOrder by mutableStateOf<List<String>?>(null)

    /** Restores a folder or note from the trash; only a restored note shows a notice. */
    fun restoreLibraryEntity(id: String, folder: Boolean) {
        // The first lambda sets this flag and the second reads it. Folder restores go through
        // archiveFolder and never set it, so they never show the notice.
        var restoredNote = false
        localLibraryAction({
            if (folder) {
                archiveFolder(it.store, id, false)
            } else {
                restoredNote = restoreNote(it.store, id)
            }
        }) {
            if (restoredNote) {
                libraryMessage = LibraryNotice(ctx.getString(L.RestoredHome.res))
            }
        }
    }

    /** Permanently deletes a folder or note; vault notes are purged through the vault. */
    fun purgeLibraryEntity(id: String, folder: Boolean, done: () -> Unit = {}) {
        // Vault note ids are handed to purgeVaultNote along with done. A folder with a
        // vault-looking id still takes the local path below.
        if (!folder && VaultIds.isNote(id)) {
            purgeVaultNote(id, done)
            return
        }
        val gen = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // The IO switch happens inside the lock, so the mutex is held for the whole
                // blocking purge and not just for scheduling it.
                editMutex.withLock {
                    withContext(Dispatchers.IO) { purgeLocalEntity(session, folder, id) }
                }
                if (gen == noteGeneration) done()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                TechLog.e("trash", "purge ${if (folder) "folder" else "note"} failed", e)
                // The failure is always logged, but the user-facing error appears only if no
                // reload happened since the purge began.
                if (gen == noteGeneration) {
                    setError(tr("No se pudo eliminar definitivamente. Sigue en la Papelera.",
                        "It could not be deleted permanently. It is still in the trash."))
                }
            }
        }
    }

    fun setLibraryFields(id: String, fields: Set<String>) {
        localLibraryAction { setVisibleFields(it.store, id, fields) }
    }

    fun reorderLibraryFolders(ids: List<String>) {
        localLibraryAction { reorderFolders(it.store, ids) }
    }

    fun reorderLibraryPinned(order: List<String>, moved: String) {
        localLibraryAction { movePinned(it.store, order, moved) }
    }

    /** Undoes the library change recorded under [token]; a missing token means the history changed. */
    fun undoLibraryEntry(token: Long?) {
        // Without a token, no undo is launched and the caller only gets the history-changed error.
        if (token == null) { setError(ctx.getString(L.HistoryChanged.res)); return }
        undoLibrary(false, token)
    }
    /**
     * With redo false this undoes and with redo true it redoes. The pair returned from the IO work
     * becomes the new can-undo and can-redo flags.
     */
    fun undoLibrary(redo: Boolean, token: Long? = null) {
        val gen = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val (canUndo, canRedo) = withContext(Dispatchers.IO) { undoHistory(session, redo, token) }
                if (gen == noteGeneration) {
                    libraryCanUndo = canUndo
                    libraryCanRedo = canRedo
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any non-cancellation failure is reported as a changed history.
                if (gen == noteGeneration) setError(ctx.getString(L.HistoryChanged.res))
            }
        }
    }
    /** Exports the notes of a folder as text, once their bodies are loaded. */
    fun exportLibraryFolder(id: String?, onText: (String) -> Unit) {
        withBodies(libraryNoteIds(id)) {
            // The generation is read once the bodies are loaded, not when export was requested. A
            // reload that finishes during loading therefore does not cancel this export.
            val gen = noteGeneration
            viewModelScope.launch {
                exportFolderWork(gen, onText, id)
            }
        }
    }
    /** Copies a link to a library entity of the given [type]. */
    fun copyLibraryLink(id: String, type: String = "note") {
        // Unlike the exports, the generation is captured right at the call.
        val gen = noteGeneration
        viewModelScope.launch {
            copyLibraryLinkWork(type, gen, id)
        }
    }
    /** Exports the given notes as text, once their bodies are loaded. */
    fun exportLibraryNotes(ids: List<String>, onText: (String) -> Unit) {
        withBodies(ids) {
            val gen = noteGeneration
            viewModelScope.launch {
                exportNotesWork(gen, onText, ids)
            }
        }
    }
    /**
     * Shared lock that keeps purges from overlapping with any other code holding it.
     */
    internal val editMutex = Mutex()

}
