/*
 * Builds the assistant text for selected notes on the IO dispatcher and passes it to onReady only
 * if noteGeneration is unchanged.
 */
package com.alrerix.android.ui

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Read a selected notes batch away from the main thread before handoff. */
internal suspend fun AppViewModel.loadLibraryNotesText(
    generation: Long,
    onReady: (String) -> Unit,
    ids: List<String>,
    each: Int,
) {
    try {
        val session = observeLocalNotes()
        val text = withContext(Dispatchers.IO) {
            libraryNotesText(ids, session, each)
        }
        // A generation mismatch means a later request superseded this one, so its text is
        // discarded.
        if (generation == noteGeneration) onReady(text)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting an error.
        throw e
    } catch (e: Exception) {
        // Read failures are logged and, for the current generation, shown as an error.
        Log.e("Notes", "Reading the selection for the assistant failed", e)
        if (generation == noteGeneration) {
            setError(ctx.getString(L.ReadFailure.res))
        }
    }
}
