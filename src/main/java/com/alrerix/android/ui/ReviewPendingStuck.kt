package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

/** The first stuck note id that still has a local note, or null if there is none. */
internal suspend fun stuckPendingNoteId(session: NotesRepository.Session): String? =
    session.store.stuckNotes().firstNotNullOfOrNull { id ->
        id.takeIf { session.store.dao.note(id) != null }
    }
