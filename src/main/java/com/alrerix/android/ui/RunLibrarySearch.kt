/*
 * Runs one library search pass. It waits briefly when the query is non-blank, searches local notes
 * on the IO dispatcher, then merges in remote body matches. Every write is guarded by the caller's
 * generation, so an older pass never overwrites a newer one.
 */
package com.alrerix.android.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runLibrarySearch(query: String, generation: Long, titlesOnly: Boolean, limit: Int) {
    try {
        // Debounce typing, then search the local notes first.
        if (query.isNotBlank()) delay(250)
        val s = observeLocalNotes()
        // hits.first holds the matched notes with their excerpts, and hits.second is the total
        // that is reported.
        val hits = withContext(Dispatchers.IO) { searchLibraryInTransaction(s, query, titlesOnly, limit) }
        // Only the latest search generation updates the results.
        if (generation == noteGeneration) {
            libraryExcerpts.clear()
            libraryExcerpts.putAll(hits.first.associate { it.noteId to it.excerpt })
            librarySearchTotal = hits.second
            librarySearchQuery = query.trim()
            librarySearchTitlesOnly = titlesOnly
        }
        // Body search also appends remote matches that were not found locally.
        if (!titlesOnly) {
            // Skipping keys that are already listed avoids counting a note twice. For example, 5
            // local hits plus 3 remote ones, one of them local, gives a total of 7.
            val extra = remoteNoteMatches(s, query).filterKeys { it !in libraryExcerpts }
            if (generation == noteGeneration && librarySearchQuery == query.trim() && extra.isNotEmpty()) {
                libraryExcerpts.putAll(extra)
                librarySearchTotal = hits.second + extra.size
            }
        }
    } catch (e: CancellationException) {
        // This is rethrown so that cancelling a superseded search is not reported as a read
        // failure.
        throw e
    } catch (e: Exception) {
        if (generation == noteGeneration)
            setError(ctx.getString(L.ReadFailure.res))
    }
}
