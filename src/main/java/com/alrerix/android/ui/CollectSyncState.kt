/*
 * Suspends while the DAO's sync-state flow is collected, passing each emission to a
 * generation-tagged SyncStateCollector.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun AppViewModel.collectSyncState(
    session: NotesRepository.Session,
    generation: Long,
) {
    session.store.dao.observeSyncState().collect(SyncStateCollector(generation, this))
}
