/*
 * Applies a conflict choice under the session's network lock, then schedules a background sync.
 * [generation] decides whether the caller still cares about the result.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.concurrent.withLock

/** Resolves a note conflict with the chosen side and schedules a sync; stale completions skip [onDone]. */
internal suspend fun AppViewModel.resolveNoteNow(
        generation: Long,
        onDone: () -> Unit,
        session: NotesRepository.Session,
        id: String,
        choice: String,
) {
    try {
        withContext(Dispatchers.IO) {
            // The lock serializes resolve with other network work on this session. Scheduling
            // happens after the lock is released.
            session.networkLock.withLock {
                // The localized label is passed to resolve as its aside text.
                val aside = ctx.getString(R.string.notes_my_copy)
                session.synchronizer.resolve(id, choice, aside)
            }
            NotesSyncWorker.schedule(ctx)
        }
        // The view model has moved on, so the caller's completion is not run.
        if (generation != noteGeneration) return
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("Notes", "Conflict resolution remains pending", e)
        // The error message is shown only if this request is still current.
        if (generation == noteGeneration) {
            error = ctx.getString(R.string.notes_resolution_error)
        }
    }
}
