/*
 * Builds a plain-text export of the whole library, or of one folder tree when id is given, inside
 * a single database transaction. The output is a bulleted list of non-archived folders, then each
 * note as a heading with its folder path, followed by its body.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.local.FolderRow
import com.alrerix.android.local.NoteRow
import com.alrerix.android.local.folderTree
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun exportLibraryFolderText(
    session: NotesRepository.Session,
    id: String?,
): String = session.store.db.runInTransaction(
    Callable {
        val folders = session.store.dao.folders().filterNot(FolderRow::archived)
        val tree = id?.let { session.store.folderTree(it) }
        val notes = session.store.dao.notes().filterNot(NoteRow::archived).filter { note ->
            tree == null || tree.any { it == note.folderId }
        }
        val visibleFolders = folders.filter { folder -> tree == null || folder.id in tree }
        val folderText = visibleFolders.joinToString("\n") { "- ${it.name}" }
        val noteText = notes.joinToString("\n\n---\n\n") { note ->
            val path = mutableListOf<String>()
            val seen = linkedSetOf<String>()
            var parent = note.folderId
            // Walks parent links outward and prepends each name. The seen set stops on a cycle,
            // and an archived or missing parent ends the path early.
            while (parent != null && seen.add(parent)) {
                val found = folders.firstOrNull { it.id == parent } ?: break
                path.add(0, found.name)
                parent = found.parentId
            }
            val title = (path + note.title).joinToString(" / ")
            // Any note without a stored body aborts the whole export with body_unavailable.
            val source = note.bodyRef ?: throw IllegalArgumentException("body_unavailable")
            val body = session.store.body(source)
            "# $title\n\n$body"
        }
        "$folderText\n\n$noteText"
    },
)

/*
 * Builds the text for one folder's export on the IO dispatcher and passes it to onText, or shows a
 * localized export error. Both outcomes are skipped once noteGeneration no longer equals
 * generation.
 */
internal suspend fun AppViewModel.exportLibraryFolderText(
    generation: Long,
    onText: (String) -> Unit,
    id: String?,
) {
    try {
        val session = observeLocalNotes()
        val text = withContext(Dispatchers.IO) {
            val notes = exportLibraryFolderText(session, id)
            notes
        }
        // Results of an outdated note generation are dropped.
        if (generation == noteGeneration) onText(text)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being logged and reported
        // as a failed export.
        throw error
    } catch (error: Exception) {
        Log.e("Notes", "Export failed", error)
        if (generation == noteGeneration) {
            setError(ctx.getString(L.ExportFailure.res))
        }
    }
}
