/*
 * Deduplicates before filtering, so each id is looked up once.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

/** Distinct ids of synced notes whose body is not stored locally. */
internal fun missingBodies(ids: Collection<String>, session: NotesRepository.Session) =
    ids.distinct().filter {
        val row = session.store.dao.note(it)
        // Missing rows are dropped, since remoteId then reads null.
        row?.bodyRef == null && row?.remoteId != null
    }
