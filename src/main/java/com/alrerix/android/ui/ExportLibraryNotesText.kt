/*
 * Exports the chosen notes as one text, reading them on the IO dispatcher inside a single database
 * transaction. The result reaches onText, or an export error is shown, only while generation is
 * still current.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.exportLibraryNotesText(
    generation: Long,
    onText: (String) -> Unit,
    ids: List<String>,
) {
    try {
        val session = observeLocalNotes()
        val text = withContext(Dispatchers.IO) {
            session.store.db.runInTransaction(Callable {
                ids.joinToString("\n\n---\n\n") { id ->
                    val note = requireNotNull(NotesRepository.localNote(session, id))
                    // A missing note, or one whose body is not available, throws here, which fails
                    // the whole export instead of leaving a gap in it.
                    check(note.bodyAvailable)
                    "# ${note.title}\n\n${note.content}"
                }
            })
        }
        // Results of an outdated note generation are dropped.
        if (generation == noteGeneration) onText(text)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e("Notes", "Export failed", error)
        if (generation == noteGeneration) {
            setError(ctx.getString(L.ExportFailure.res))
        }
    }
}
