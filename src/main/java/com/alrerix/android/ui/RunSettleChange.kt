/*
 * Runs a caller-supplied request on the IO dispatcher and filters its failures by the note
 * generation captured when the call began.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Off the UI thread, settles one pending change. A failure is reported
/// only if the user hasn't switched notes in the meantime.
internal suspend fun AppViewModel.runSettleChange(
    generation: Long,
    retry: Boolean,
    session: NotesRepository.Session,
    operationId: String,
    request: suspend (Boolean, NotesRepository.Session, String) -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { request(retry, session, operationId) }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; otherwise the general Exception
        // branch below would swallow it.
        throw cause
    } catch (cause: Exception) {
        // A mismatch with the current noteGeneration drops the error without reporting it.
        if (generation == noteGeneration) {
            report(cause)
        }
    }
}
