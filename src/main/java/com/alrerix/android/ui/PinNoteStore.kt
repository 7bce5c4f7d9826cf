/*
 * Sets or clears a note's pinned flag directly on the session's store.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

fun pinNoteStore(session: NotesRepository.Session, id: String, pinned: Boolean) {
    session.store.pin(id, pinned)
}
