/*
 * Delegates opening note id for this session to NotesRepository.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal fun AppViewModel.openSessionBody(id: String, session: NotesRepository.Session) {
    NotesRepository.open(ctx, id, session)
}
