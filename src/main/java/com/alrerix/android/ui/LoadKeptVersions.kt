/*
 * Lists a note's kept versions as string pairs from the session store, logging and returning an
 * empty list on any failure.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.NotesRepository

/** Kept versions of a note; empty when the store is unreadable. */
private suspend fun loadKeptVersions(
    context: Context,
    entry: TrashEntry,
): List<Pair<String, String>> = try {
    NotesRepository.session(context).store
        .keptVersions(entry.id)
} catch (e: Exception) {
    TechLog.w("activity", "kept versions unreadable", e)
    emptyList()
}
