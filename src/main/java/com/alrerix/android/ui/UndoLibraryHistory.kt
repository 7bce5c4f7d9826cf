/*
 * Applies one undo or redo step under the edit mutex, returning both availability flags.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.undoLibrary
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import kotlinx.coroutines.sync.withLock

/** Returns whether undo and redo are still available afterwards. */
internal suspend fun AppViewModel.undoLibraryHistory(
    session: NotesRepository.Session,
    redo: Boolean,
    token: Long?,
) = editMutex.withLock {
    // Throws IllegalStateException unless the current account owns this store.
    check(NotesRepository.account(ctx) == session.store.scope)
    session.store.undoLibrary(redo, token)
    // Sync is scheduled only while the store still matches the account.
    if (NotesRepository.account(ctx) == session.store.scope) NotesSyncWorker.schedule(ctx)
    (session.store.dao.undo() != null) to (session.store.dao.redo() != null)
}
