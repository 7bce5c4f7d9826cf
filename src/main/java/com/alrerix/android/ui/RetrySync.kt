/*
 * Retries a stopped note's sync on the IO dispatcher and discards the count it returns.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Retries a stopped note; a failure is reported only while the note generation is unchanged. */
internal suspend fun AppViewModel.retrySync(
    generation: Long,
    id: String,
    session: NotesRepository.Session
) {

    try {
        withContext(Dispatchers.IO) { retryStoppedNote(id, session) }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // A failure that arrives after noteGeneration has changed is dropped without being
        // reported.
        if (generation != noteGeneration) return
        report(e)
    }
}
