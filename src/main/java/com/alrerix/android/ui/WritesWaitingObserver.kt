/*
 * Collects the session DAO's pending outbox operations and passes each list to
 * WritesWaitingCollector.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun observeWritesWaiting(
    session: NotesRepository.Session,
    model: AppViewModel,
) {
    session.store.dao.observePending()
        .collect(WritesWaitingCollector(model))
}
