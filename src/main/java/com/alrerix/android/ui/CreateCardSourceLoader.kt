/*
 * Looks up the note row with the given id in the session's DAO.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.NoteRow
import com.alrerix.android.net.NotesRepository

internal fun createCardSource(session: NotesRepository.Session, id: String): NoteRow? {
    return session.store.dao.note(id)
}
