/*
 * Fetches a trashed note's body text through the session store, returning an empty string instead
 * of failing.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.NotesRepository

/** Body of a trashed note; "" when it is missing or the store is unreadable. */
private suspend fun readTrashNoteBody(context: Context, entry: TrashEntry): String =
    try {
        val store = NotesRepository.session(context).store
        // A missing note or a null bodyRef skips the body read and yields "".
        store.dao.note(entry.id)?.bodyRef?.let { ref ->
            store.body(ref)
        }.orEmpty()
    } catch (e: Exception) {
        TechLog.w("activity", "trash note unreadable", e)
        ""
    }
