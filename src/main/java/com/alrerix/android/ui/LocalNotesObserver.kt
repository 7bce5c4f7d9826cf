/*
 * Streams a session's notes with upstream work on the IO dispatcher and feeds each list to a
 * generation-checked collector.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun observeLocalNotes(
    session: NotesRepository.Session,
    generation: Long,
    model: AppViewModel,
) {
    NotesRepository.observeNotes(session)
        .flowOn(Dispatchers.IO)
        .collect(LocalNotesCollector(generation, model))
}
