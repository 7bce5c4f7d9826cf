/*
 * Makes sure a note has a body reference, opening the note only when the reference is missing.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

fun prepareEditorNoteBody(session: NotesRepository.Session, id: String, viewModel: AppViewModel) {
    if (session.store.dao.note(id)?.bodyRef == null) {
        NotesRepository.open(viewModel.ctx, id, session)
    }
    // Rechecks after the open attempt; if there is still no body, check throws
    // IllegalStateException with body_unavailable.
    check(session.store.dao.note(id)?.bodyRef != null) { "body_unavailable" }
}
