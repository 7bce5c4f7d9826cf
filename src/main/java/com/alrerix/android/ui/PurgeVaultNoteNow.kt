/*
 * Purges one vault note while holding model.vaultMutex, so the purge cannot overlap other guarded
 * vault operations.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import kotlinx.coroutines.sync.withLock

/** Purge vault note [id] now. */
suspend fun purgeVaultNoteNow(model: AppViewModel, session: NotesRepository.Session, id: String): Unit =
    model.vaultMutex.withLock {
        VaultRepository.purge(model.vaultContext, session.store, id)
    }
