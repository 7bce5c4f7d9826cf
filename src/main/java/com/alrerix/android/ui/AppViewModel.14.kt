/*
 * Library actions on notes and folders (rename, duplicate, delete, move, pin, copy, paste) become
 * local store mutations through localLibraryAction. That helper runs each one behind editMutex on
 * the IO dispatcher and drops the result if noteGeneration has moved on. Vault ids are sent to
 * vault helpers before they reach the local store. Duplicate and copy first go through withBodies
 * for the affected note ids. A completed mutation updates undo and redo availability and the last
 * token, and deletes keep that token separately.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.local.archiveFolder
import com.alrerix.android.local.copyEntities
import com.alrerix.android.local.duplicateFolder
import com.alrerix.android.local.moveNotes
import com.alrerix.android.local.pasteEntities
import com.alrerix.android.local.pinEntity
import com.alrerix.android.local.renameNote
import com.alrerix.android.local.updateFolder
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultIds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set only by a mutation that finished with noteGeneration unchanged; the delete callbacks
     * copy it into libraryDeleteToken.
     */
    private var lastLibraryToken: Long? = null
    /** Undo token of the last library delete. */
    private var libraryDeleteToken: Long? = null
    /**
     * Captured when each action starts and compared when it ends. For example, if 5 is captured
     * and the value is 6 when the mutation returns, neither the undo state nor an error is
     * applied.
     */
    internal var noteGeneration = 0L
    private val notes: SnapshotStateList<Note> = mutableStateListOf()
    private val folders: SnapshotStateList<Folder> = mutableStateListOf()
    internal val editMutex = Mutex()

    /**
     * Every local mutation runs behind [editMutex] on the IO dispatcher. Its result is dropped
     * if [noteGeneration] changed while it ran.
     */
    private fun localLibraryAction(action: (NotesRepository.Session) -> Unit, onDone: () -> Unit = {}) {
        // Read before launching, so a change while the coroutine waits for the mutex also makes
        // the result stale.
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // runLocalAction yields a journal pair, whose first and second are the undo and
                // redo flags, and a token.
                val (journal, token) = editMutex.withLock {
                    withContext(Dispatchers.IO) { session.runLocalAction(action) }
                }
                if (generation != noteGeneration) return@launch
                setLibraryCanUndo(journal.first)
                setLibraryCanRedo(journal.second)
                lastLibraryToken = token
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed store call, or a requireNotNull or check inside an action, ends up
                // here, and the error shows only if the generation is unchanged.
                if (generation == noteGeneration) setError(ctx.getString(L.ReadFailure.res))
            }
        }
    }

    fun renameLibraryNote(id: String, title: String) =
        localLibraryAction({ it.store.renameNote(id, title) }) { undoable(ctx.getString(L.Renamed.res)) }

    /**
     * Vault notes never reach the local store path below.
     */
    fun duplicateLibraryNote(id: String) {
        if (VaultIds.isNote(id)) {
            duplicateVaultNote(id)
            return
        }
        // Make sure the note's body is available before copying it.
        withBodies(listOf(id)) {
            localLibraryAction({ session ->
                val source = requireNotNull(NotesRepository.localNote(session, id))
                // Throws when the body is still unavailable after withBodies, which surfaces as
                // the read-failure error.
                check(source.bodyAvailable)
                session.store.createNote(
                    title = "${source.title} ${ctx.getString(R.string.notes_copy_suffix)}",
                    content = source.content,
                    source = source.source?.takeIf { it in setOf("manual", "dictation", "live", "transcription", "reader") }
                        ?: "manual",
                    folderId = source.folderId?.takeUnless(VaultIds::isFolder),
                    metadata = JSONObject(requireNotNull(session.store.dao.note(id)).metadata)
                )
            })
        }
    }

    fun deleteLibraryNotes(ids: Set<String>, onDone: (Int) -> Unit) {
        // The whole selection is archived inside one durable block.
        localLibraryAction(
            { session -> session.store.db.durable { ids.forEach { s -> session.store.archive(s) } } }
        ) {
            // Runs only when the generation is unchanged, so the delete token always belongs to
            // this delete.
            libraryDeleteToken = lastLibraryToken
            onDone(ids.size)
        }
    }

    fun newLibraryFolder(name: String, parentId: String?) {
        // A vault parent sends creation to newVaultFolder instead of the local store.
        if (VaultIds.isFolder(parentId)) {
            newVaultFolder(parentId!!, name)
            return
        }
        localLibraryAction({ it.store.createFolder(name, parentId) })
    }
    fun pinLibraryNote(id: String, pinned: Boolean) =
        localLibraryAction({ it.store.pin(id, pinned) })

    fun renameLibraryFolder(id: String, title: String) =
        localLibraryAction({ it.store.updateFolder(id, title) }) { undoable(ctx.getString(L.Renamed.res)) }

    fun moveLibraryNotes(ids: Set<String>, folderId: String?) {
        // A disallowed vault move returns without any message.
        if (!vaultMoveAllowed(ids, folderId)) return
        localLibraryAction({ it.store.moveNotes(ids, folderId) }) {
            // The plural is chosen by selection size, so three ids pick the count-3 form.
            undoable(ctx.resources.getQuantityString(R.plurals.library_moved_count, ids.size, ids.size))
        }
    }

    fun moveLibraryFolder(id: String, parentId: String?) =
        localLibraryAction({ it.store.updateFolder(id, parentPresent = true,
    parentId = parentId) }) { undoable(ctx.getString(L.FolderMoved.res)) }

    fun deleteLibraryFolder(id: String, onDone: () -> Unit) {
        localLibraryAction({ it.store.archiveFolder(id) }) {
            libraryDeleteToken = lastLibraryToken
            onDone()
        }
    }

    fun pinLibraryFolder(id: String, pinned: Boolean) =
        localLibraryAction({ it.store.pinEntity("folder", id, pinned) })

    fun duplicateLibraryFolder(id: String) =
        withBodies(libraryNoteIds(id)) {
            localLibraryAction({ session ->
                session.store.duplicateFolder(id, ctx.getString(R.string.notes_copy_suffix))
            })
        }

    fun copyLibraryEntities(
        notes: Set<String>,
        folders: Set<String>,
        cut: Boolean
    ) {
        // A cut checks no bodies. A copy checks the selected notes plus the notes of each selected
        // folder.
        val inspected = if (cut) emptyList<String>() else notes + folders.flatMap(::libraryNoteIds)
        withBodies(inspected) {
            localLibraryAction({ it.store.copyEntities(notes, folders, cut) }) {
                setLibraryMessage(LibraryNotice(ctx.getString(L.ClipboardReady.res)))
            }
        }
    }

    fun pasteLibraryEntities(parentId: String?) {
        // Pasting is blocked silently when the vault check rejects the target parent.
        if (!vaultPasteAllowed(parentId)) return
        localLibraryAction({ it.store.pasteEntities(parentId, ctx.getString(R.string.notes_copy_suffix)) }) {
            undoable(ctx.getString(L.Pasted.res))
        }
    }

}
