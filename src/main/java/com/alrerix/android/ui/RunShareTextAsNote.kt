/*
 * Creates a note from shared text on the IO dispatcher, records the import, and opens the note
 * only when the generation still matches.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Off the UI thread, creates the note, emits the import metric, and
/// opens it — only if the user didn't switch notes while it was being
/// created.
internal suspend fun AppViewModel.runShareTextAsNote(
    generation: Long,
    title: String?,
    text: String,
    owner: String?,
) {
    try {
        // withContext returns the created note, so its id is available back on the calling
        // dispatcher.
        val note = withContext(Dispatchers.IO) {
            NotesRepository.createNote(
                ctx,
                if (title.isNullOrBlank()) ctx.getString(L.SharedNote.res) else title,
                text,
                "manual",
                null,
                owner,
                null,
            )
        }
        // The metric is sent even when the note is not opened, because it depends only on creation
        // succeeding.
        UsageEvents.imported("document", "share")
        if (generation == noteGeneration) {
            openNote(note.id, null, false)
        }
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        // Unlike the settle path, failures here are reported whatever the generation.
        report(cause)
    }
}
