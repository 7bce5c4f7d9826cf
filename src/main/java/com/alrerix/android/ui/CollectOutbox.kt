/*
 * Suspends while the DAO's pending-outbox flow is collected, passing each emission to an
 * OutboxCollector.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun AppViewModel.collectOutbox(
    session: NotesRepository.Session,
    generation: Long,
) {
    session.store.dao.observePending().collect(OutboxCollector(session, generation, this))
}
