/*
 * Disconnects a vault while holding model.vaultMutex, so it cannot overlap other mutex-guarded
 * vault operations such as note creation, duplication or purge.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import kotlinx.coroutines.sync.withLock

/** Disconnect [vaultId] under the vault mutex and return the count reported by the repository. */
suspend fun disconnectVaultKept(
    model: AppViewModel,
    session: NotesRepository.Session,
    vaultId: String,
    keepAsNotes: Boolean,
): Int =
    model.vaultMutex.withLock {
        // The Int from the repository is returned unchanged.
        VaultRepository.disconnect(
            model.vaultContext,
            session.store,
            vaultId,
            model.copySuffix(),
            keepAsNotes,
        )
    }
