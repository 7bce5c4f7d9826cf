/*
 * Suspends while the DAO's conflict flow is collected, passing each emission to a
 * ConflictsCollector.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun AppViewModel.collectConflicts(
    session: NotesRepository.Session,
    generation: Long,
) {
    session.store.dao.observeConflicts().collect(ConflictsCollector(generation, this))
}
