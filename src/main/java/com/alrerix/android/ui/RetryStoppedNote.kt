package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

/** Retries syncing a stopped note. */
internal suspend fun AppViewModel.retryStoppedNote(
    id: String,
    session: NotesRepository.Session
): Int = NotesRepository.retryStopped(ctx, id, session)
