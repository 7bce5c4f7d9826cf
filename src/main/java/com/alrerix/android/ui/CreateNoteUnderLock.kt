/*
 * Creates a note as one library change while holding the model's edit mutex, so it does not
 * interleave with other edits that take that mutex; the account check runs before the note is
 * created.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.libraryChange
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository

import kotlinx.coroutines.sync.withLock

internal suspend fun createNoteUnderLock(model: AppViewModel, session: NotesRepository.Session, title: String, content: String, source: String?, owner: String, folder: String?): Note = model.editMutex.withLock {
    session.store.libraryChange {
        check(NotesRepository.account(model.ctx)==session.store.scope)
        NotesRepository.createNote(model.ctx, title, content, source ?: "manual", owner = owner, folderId = folder)
    }
}
