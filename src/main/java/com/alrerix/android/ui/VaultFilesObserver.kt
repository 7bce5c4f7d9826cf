/*
 * Turns the DAO's sync state into maps of vault attachment lists on the Default dispatcher and
 * passes changed maps to a generation-checked collector.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

internal suspend fun observeVaultFiles(
    session: NotesRepository.Session,
    generation: Long,
    model: AppViewModel,
) {
    session.store.dao.observeSyncState()
        .map(::vaultFilesFrom)
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .collect(VaultFilesCollector(generation, model))
}
