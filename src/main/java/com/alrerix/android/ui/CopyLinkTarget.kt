package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

/** Remote id of the library row, or its local id when it has none. */
internal fun copyLinkTarget(
    type: String,
    session: NotesRepository.Session,
    id: String,
): String =
    if (type == "folder") requireNotNull(session.store.dao.folder(id)).remoteId ?: id
    else requireNotNull(session.store.dao.note(id)).remoteId ?: id
