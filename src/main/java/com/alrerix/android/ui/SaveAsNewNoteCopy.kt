package com.alrerix.android.ui

import com.alrerix.android.R
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository

/** Saves the note as a new note, passing the localized copy suffix. */
internal suspend fun AppViewModel.saveAsNewNoteCopy(
    id: String, session: NotesRepository.Session
): Note = NotesRepository.saveAsNewNote(
    ctx,
    id,
    ctx.getString(R.string.notes_copy_suffix),
    session
)
