/*
 * Prepares a note's body on the IO dispatcher, then calls onReady only if that load is still
 * current. Failures are passed to report only when no newer load has started.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prepareEditorNote(generation: Long, viewModel: AppViewModel, session: NotesRepository.Session, onReady: () -> Unit, id: String) {
    try {
        withContext(Dispatchers.IO) { prepareEditorNoteBody(session, id, viewModel) }
        // Only act if no newer note load or session switch happened meanwhile.
        if (generation == viewModel.noteGeneration && viewModel.notesSession === session) onReady()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as an
        // error.
        throw e
    } catch (e: Exception) {
        // Unlike the success path, this test ignores the session, so a failure from a switched
        // session is still reported if the generation matches.
        if (generation == viewModel.noteGeneration) viewModel.report(e)
    }
}
