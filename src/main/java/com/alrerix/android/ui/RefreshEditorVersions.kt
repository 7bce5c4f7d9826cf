/*
 * Refreshes a note's cached editor versions on the IO dispatcher, passing cancellation through and
 * keeping other failures from propagating.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Failures are reported only while the note generation that started the refresh is current.
suspend fun refreshEditorVersions(
    generation: Long,
    model: AppViewModel,
    session: NotesRepository.Session,
    id: String,
) {
    try {
        withContext(Dispatchers.IO) { cacheEditorVersions(session, id) }
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the caller's scope ends the refresh rather than reaching the
        // report path.
        throw error
    } catch (error: Exception) {
        if (generation == model.noteGeneration) model.report(error)
    }
}
