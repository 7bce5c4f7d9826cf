/*
 * Runs both search queries in one transaction so the page and the total reflect the same data.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.NoteSearchHit
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.Callable

/** Reads the page of hits and their total count in one transaction. */
internal suspend fun searchLibraryInTransaction(
    session: NotesRepository.Session, query: String, titlesOnly: Boolean, limit: Int
): Pair<List<NoteSearchHit>, Int> = session.store.db.runInTransaction(
    Callable {
        // The count ignores limit, so it can exceed the page size.
        session.store.search(query, titlesOnly, limit) to
            session.store.searchCount(query, titlesOnly)
    }
)
