/*
 * Loads a note version's body on the IO dispatcher and passes it to onReady only if no newer note
 * load has started. Other failures are reported under the same generation check.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readEditorVersion(generation: Long, viewModel: AppViewModel, onReady: (String) -> Unit, session: NotesRepository.Session, noteId: String, versionId: String) {
    try {
        val body = withContext(Dispatchers.IO) { readEditorVersionBody(session, noteId, versionId) }
        // Only the generation is compared here, not the session as in prepareEditorNote.
        if (generation == viewModel.noteGeneration) onReady(body)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported.
        throw e
    } catch (e: Exception) {
        if (generation == viewModel.noteGeneration) viewModel.report(e)
    }
}
