/*
 * Hands discarding a stopped note row to NotesRepository.discardStopped, passing allowLoss through
 * unchanged and returning its Note.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal fun AppViewModel.discardStoppedRow(
    id: String,
    session: NotesRepository.Session,
    allowLoss: Boolean,
): com.alrerix.android.net.Note = NotesRepository.discardStopped(
    ctx,
    id,
    session,
    allowLoss,
)
