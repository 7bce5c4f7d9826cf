/*
 * Feeds every pending-operation emission from the session store to a collector bound to this
 * generation.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun observePendingOperations(session: NotesRepository.Session, generation: Long, model: AppViewModel) {
    session.store.dao.observePending().collect(PendingOperationsCollector(generation, model))
}
