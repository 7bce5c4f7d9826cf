/*
 * Syncs the session's notes, passing the synchronizer the shared network lock.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

suspend fun refreshNotes(session: NotesRepository.Session) {
    session.synchronizer.refresh(session.networkLock)
}
