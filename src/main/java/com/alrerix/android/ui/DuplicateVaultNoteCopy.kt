/*
 * Duplicates one vault note under model.vaultMutex, which serialises it with the other guarded
 * vault edits.
 */
package com.alrerix.android.ui

import com.alrerix.android.R
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import kotlinx.coroutines.sync.withLock

/** Duplicate vault note [id] under the vault mutex. */
suspend fun duplicateVaultNoteCopy(model: AppViewModel, session: NotesRepository.Session, id: String): Unit =
    model.vaultMutex.withLock {
        // The copy suffix is read from the notes_copy_suffix resource through vaultContext on
        // every call.
        VaultRepository.duplicate(
            model.vaultContext,
            session.store,
            id,
            model.vaultContext.getString(R.string.notes_copy_suffix),
        )
    }
