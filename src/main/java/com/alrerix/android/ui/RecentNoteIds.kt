package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

// For each opened note: its stored remote id, its mapped remote id, then the local id.
suspend fun collectRecentNoteIds(
    opened: List<String>,
    session: NotesRepository.Session,
): List<String> = opened.flatMap { localId ->
    listOfNotNull(
        session.store.dao.note(localId)?.remoteId,
        session.store.dao.mapping("note", localId)?.remoteId,
        localId,
    )
}
