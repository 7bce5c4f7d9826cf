/*
 * Writes a named string list to the store as JSON on the IO dispatcher. Failures other than
 * cancellation are logged with the name and not rethrown.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves a list on the IO dispatcher; failures are only logged. */
internal suspend fun saveList(
    name: String, session: NotesRepository.Session, values: List<String>
) {

    try {
        withContext(Dispatchers.IO) { saveListState(session, name, values) }
    } catch (e: CancellationException) {
        // Cancellation still propagates to the caller.
        throw e
    } catch (e: Exception) {
        Log.e("Notes", "Saving $name failed", e)
    }
}
