/*
 * Holds the library screen's note and folder state and the actions that change it: opening notes,
 * remembering searches and opened notes, marking notes for offline use, and fetching note bodies.
 * Body fetches run one after another through the single bodyJob field, so each new fetch is handed
 * the job still running before it. Every changed list is passed to persistList with the current
 * notes session, and nothing is saved while no session is set. Compose state backs the public
 * properties, so each assignment triggers recomposition.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Callers can only read this order; the state holder itself stays private.
     */
    private val libraryPinOrderState = mutableStateOf<List<String>>(emptyList())
    val libraryPinOrder: List<String> get() = libraryPinOrderState.value

    private val notes = mutableStateListOf<Note>()
    private val folders = mutableStateListOf<Folder>()
    private var bodyJob: Job? = null
    private var lastLibraryToken: Long? = null
    internal var libraryRetry: (() -> Unit)? = null
    internal var noteGeneration: Long = 0L
    internal var notesSession: NotesRepository.Session? = null

    var offlineNotes: Set<String> by mutableStateOf(emptySet())
        internal set

    var librarySearchCards: List<LibrarySearchEntry> by mutableStateOf(emptyList())
        private set

    var libraryFlows: List<Pair<String, String>> by mutableStateOf(emptyList())
        private set

    private fun libraryNoteIds(folderId: String?): List<String> {
        // The folder and all folders below it, collected until no new child turns up.
        val scope = folderId?.let { rootId ->
            val ids = mutableSetOf(rootId)
            // Example: with root R, folder B under A and A under R, a pass that meets B before A
            // adds only A, and the next pass adds B. The loop stops after a pass adds nothing.
            // Because add returns false for an id already present, cycles in parentId cannot loop
            // forever.
            do {
                var changed = false
                for (folder in folders) {
                    if (folder.parentId in ids && ids.add(folder.id)) {
                        changed = true
                    }
                }
            } while (changed)
            ids
        }
        // A null folderId leaves scope null, which selects every note that is not archived.
        return notes.filter { !it.archived && (scope == null || it.folderId in scope) }.map { it.id }
    }

    private fun undoable(text: String) {
        // The token is read now, so Undo targets this entry even if lastLibraryToken changes
        // before the user taps it.
        val token = lastLibraryToken
        setLibraryMessage(LibraryNotice(text, ctx.getString(L.Undo.res), { undoLibraryEntry(token) }))
    }

    // Starts a body download for the given notes, queued behind a download that is still running.
    internal fun withBodies(ids: Collection<String>, onFailure: ((LibraryDownload) -> Unit)? = null, action: () -> Unit) {
        // The generation and the still-active job, if there is one, are read at call time and
        // passed to fetchBodies.
        val generation = noteGeneration
        val previous = bodyJob?.takeIf { it.isActive }
        // The queued notice appears only while a download is already shown and the caller has not
        // supplied its own failure handler.
        if (previous != null && libraryDownload != null && onFailure == null) {
            setLibraryMessage(LibraryNotice(ctx.getString(L.DownloadQueued.res)))
        }
        bodyJob = viewModelScope.launch { fetchBodies(previous, generation, action, onFailure, ids) }
    }

    fun retryLibraryDownload() {
        // The callback is read before both fields are cleared, so it still runs, and it is free to
        // set new ones.
        val retry = libraryRetry
        libraryDownload = null
        libraryRetry = null
        retry?.invoke()
    }

    fun dismissLibraryDownload() {
        // Only the most recent job is cancelled, because bodyJob holds just the latest launch.
        bodyJob?.cancel()
        libraryDownload = null
        libraryRetry = null
    }

    private fun saveList(name: String, values: List<String>) {
        val session = notesSession ?: return
        viewModelScope.launch { persistList(name, session, values) }
    }

    fun clearLibrarySearches() {
        librarySearches = emptyList()
        saveList("librarySearches", librarySearches)
    }

    fun rememberLibrarySearch(query: String) {
        // Blank or whitespace-only queries are ignored.
        val term = query.trim().ifEmpty { null } ?: return
        // The term moves to the front without a duplicate. For example, ["a","b"] with "b" becomes
        // ["b","a"]. The list is capped at 10.
        librarySearches = (listOf(term) + librarySearches.filterNot { it == term }).take(10)
        saveList("librarySearches", librarySearches)
    }

    fun rememberLibraryOpen(id: String) {
        // Same move-to-front rule as searches, capped at 30.
        libraryOpened = (listOf(id) + libraryOpened.filterNot { it == id }).take(30)
        saveList("libraryOpened", libraryOpened)
    }

    // Recent notes: the open note first, then the recently opened ones; that list is handed
    // back as it is when reading the local notes fails.
    fun recentNoteIds(done: (List<String>) -> Unit) {
        // distinct keeps the open note first even when it also appears in libraryOpened.
        val fallback = (listOfNotNull(openNoteId) + libraryOpened).distinct()
        viewModelScope.launch {
            val resolved = try {
                val session = observeLocalNotes()
                withContext(Dispatchers.IO) { recentIds(fallback, session) }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of treating it as a
                // failure.
                throw cancellation
            } catch (exception: Exception) {
                Log.w("NotebookGraph", "Reading the recent notes failed", exception)
                fallback
            }
            done(resolved)
        }
    }

    fun setNoteOffline(id: String, offline: Boolean) {
        offlineNotes = if (offline) offlineNotes + id else offlineNotes - id
        saveList("offlineNotes", offlineNotes.toList())
        // Turning it on fetches the body now.
        if (offline) withBodies(listOf(id)) {}
    }

    // Opens the note that follows the most recently opened one in the order, else the
    // order's first.
    fun openNextNote(order: List<String>) {
        if (order.isEmpty()) return
        // Example: libraryOpened ["c","x"] with order ["a","b","c"] gives "c" at index 2, so index
        // becomes 3. getOrNull(3) is null, so the target wraps to "a". When no opened id is in the
        // order, the index is 0.
        val index = libraryOpened.firstOrNull { it in order }
            ?.let { order.indexOf(it) + 1 }
            ?: 0
        val target = order.getOrNull(index) ?: order.first()
        rememberLibraryOpen(target)
        openNote(target)
    }

    fun openBeside(id: String) {
        // Shows the note beside the open one, or beside the last opened note still in the
        // library; with neither, the note is opened on its own.
        val second = openNoteId?.takeIf { it != id }
            ?: libraryOpened.firstOrNull { prev -> prev != id && notes.any { it.id == prev && !it.archived } }
        // A note that is the only one open, with no earlier unarchived note, has nothing to sit
        // beside.
        if (second == null) {
            rememberLibraryOpen(id)
            openNote(id)
            return
        }
        setBesideNoteId(id)
        // The companion note is opened only when it is not already the open one.
        if (openNoteId != second) openNote(second)
    }

}
