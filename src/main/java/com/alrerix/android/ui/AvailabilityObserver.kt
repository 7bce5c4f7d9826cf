/*
 * Mirrors the session's history-availability stream into the view model while this observation's
 * generation is still current.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun observeAvailability(session: NotesRepository.Session, generation: Long, model: AppViewModel) {
    session.store.dao.observeHistoryAvailability().collect(LibraryHistoryCollector(generation, model))
}
