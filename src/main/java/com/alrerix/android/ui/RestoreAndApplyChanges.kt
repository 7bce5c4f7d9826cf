/*
 * Restores a trashed note's changes on the IO dispatcher. It calls onDone only while
 * noteGeneration still equals the caller's generation. Failures are logged and, under the same
 * check, shown as an error.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restores a trashed note together with its changes. */
internal suspend fun AppViewModel.restoreAndApplyChanges(
    generation: Long,
    onDone: () -> Unit,
    session: NotesRepository.Session,
    id: String
) {

    try {
        withContext(Dispatchers.IO) { restoreAndApplyNote(session, id) }
        // If noteGeneration moved on during the restore, the result is stale and onDone is
        // skipped.
        if (generation != noteGeneration) return
        onDone()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("Notes", "Restoring a trashed note with its changes failed", e)
        if (generation == noteGeneration) {
            setError(ctx.getString(R.string.notes_resolution_error))
        }
    }
}
