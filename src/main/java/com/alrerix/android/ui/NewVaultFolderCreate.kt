/*
 * Creates a named subfolder under model.vaultMutex, so folder creation cannot interleave with
 * other guarded vault writes.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import kotlinx.coroutines.sync.withLock

/** Create a folder under [parentId] in [session]'s vault. */
suspend fun newVaultFolderCreate(
    model: AppViewModel,
    session: NotesRepository.Session,
    parentId: String,
    name: String,
): Unit =
    model.vaultMutex.withLock {
        // parentId and name are passed through without checks here.
        VaultRepository.createFolder(model.vaultContext, session.store, parentId, name)
    }
