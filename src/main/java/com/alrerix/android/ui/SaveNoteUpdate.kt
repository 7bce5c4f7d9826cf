package com.alrerix.android.ui

import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository

/** Updates the note's title and content through the repository. */
internal suspend fun AppViewModel.saveNoteUpdate(
    id: String,
    title: String,
    content: String,
    session: NotesRepository.Session
): Note = NotesRepository.updateNote(ctx, id, title, content, session)
