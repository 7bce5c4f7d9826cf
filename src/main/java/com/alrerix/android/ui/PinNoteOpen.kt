/*
 * Opens a note through NotesRepository, using the view model's context and the given session.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

fun pinNoteOpen(viewModel: AppViewModel, id: String, session: NotesRepository.Session) {
    NotesRepository.open(viewModel.ctx, id, session)
}
