/*
 * Builds the text for one folder's export on the IO dispatcher and passes it to onText, or shows a
 * localized export error. Both outcomes are skipped once noteGeneration no longer equals
 * generation.
 */
package com.alrerix.android.ui

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.exportLibraryFolderText(
    generation: Long,
    onText: (String) -> Unit,
    id: String,
) {
    try {
        val session = observeLocalNotes()
        val text = withContext(Dispatchers.IO) {
            val notes = folderExportText(session, id)
            notes
        }
        // Results of an outdated note generation are dropped.
        if (generation == noteGeneration) onText(text)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being logged and reported
        // as a failed export.
        throw error
    } catch (error: Exception) {
        Log.e("Notes", "Export failed", error)
        if (generation == noteGeneration) {
            setError(ctx.getString(L.ExportFailure.res))
        }
    }
}
