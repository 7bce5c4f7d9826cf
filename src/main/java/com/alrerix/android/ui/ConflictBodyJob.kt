/*
 * Loads a note body from the session store on the IO dispatcher and passes it to onBody, but only
 * if noteGeneration still equals the caller's generation.
 */
package com.alrerix.android.ui

import com.alrerix.android.R
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.conflictBody(
    ref: String?,
    session: NotesRepository.Session,
    generation: Long,
    onBody: (String) -> Unit,
) {
    try {
        // Load the body off the main thread; drop the result if the note generation changed meanwhile.
        val body = withContext(Dispatchers.IO) {
            // A null ref gives an empty body.
            ref?.let(session.store::body).orEmpty()
        }
        if (generation != noteGeneration) return
        onBody(body)
    } catch (t: Exception) {
        // A failure is also ignored once the generation is stale.
        if (generation != noteGeneration) return
        error = ctx.getString(R.string.notes_local_error)
    }
}
