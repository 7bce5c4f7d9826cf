/*
 * Purges a folder or note from the session's store, then schedules sync work so the change is
 * sent.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.purgeEntity
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker

fun purgeLibraryEntity(viewModel: AppViewModel, session: NotesRepository.Session, folder: Boolean, id: String) {
    // Throws IllegalStateException, and purges nothing, when the store's scope differs from the
    // current account.
    check(NotesRepository.account(viewModel.ctx) == session.store.scope)
    session.store.purgeEntity(if (folder) "folder" else "note", id)
    NotesSyncWorker.schedule(viewModel.ctx)
}
