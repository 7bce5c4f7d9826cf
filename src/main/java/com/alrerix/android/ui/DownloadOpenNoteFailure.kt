/*
 * Opens a note, then returns "remote_unavailable" unless its local copy now has a body available.
 * A null result means the body is there.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal fun AppViewModel.downloadOpenNoteFailure(
    id: String,
    session: NotesRepository.Session,
): String? {
    NotesRepository.open(ctx, id, session)
    return if (NotesRepository.localNote(session, id)?.bodyAvailable == true) {
        null
    } else {
        "remote_unavailable"
    }
}
