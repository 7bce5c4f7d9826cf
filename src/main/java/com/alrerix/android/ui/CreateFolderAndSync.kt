/*
 * Creates a folder in the local store, but only after confirming the session belongs to the
 * current account, then schedules background note sync.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker

internal suspend fun createFolderAndSync(model: AppViewModel, session: NotesRepository.Session, name: String, parent: String?) {
    check(NotesRepository.account(model.ctx)==session.store.scope)
    session.store.createFolder(name, parent)
    NotesSyncWorker.schedule(model.ctx)
}
