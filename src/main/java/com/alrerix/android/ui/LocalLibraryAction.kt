/*
 * Runs a local library edit for the account that owns the session's store, schedules a sync, and
 * returns whether undo and redo are available plus the latest undo operation id.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.libraryChange
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker

internal suspend fun localLibraryAction(model: AppViewModel, session: NotesRepository.Session, action: (NotesRepository.Session) -> Unit): Pair<Pair<Boolean, Boolean>, Long?> {
    check(NotesRepository.account(model.ctx)==session.store.scope)
    val before = session.store.dao.undo()?.id
    session.store.libraryChange{action(session)}
    if(NotesRepository.account(model.ctx)==session.store.scope) NotesSyncWorker.schedule(model.ctx)
    val operation = session.store.dao.undo()?.id
    // The id is returned only when it differs from the undo entry seen before the edit, or when
    // there was none before.
    return ((operation!=null) to (session.store.dao.redo()!=null)) to operation.takeIf { before==null || it!=before }
}
