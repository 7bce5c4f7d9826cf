/*
 * Connects a storage-access-framework tree as a vault, or points an existing vault at a new tree,
 * and returns the id that VaultRepository reports.
 */
package com.alrerix.android.ui

import android.net.Uri
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository

/**
 * Connect an SAF folder as a device vault, or rebind [rebind]'s folder to [tree].
 */
suspend fun connectVaultId(
    rebind: String?,
    model: AppViewModel,
    session: NotesRepository.Session,
    tree: Uri,
): String =
    if (rebind != null) {
        // A non-null rebind id selects this branch, which also forwards copySuffix(model).
        VaultRepository.rebind(
            model.vaultContext,
            session.store,
            rebind,
            tree,
            model.copySuffix(),
        )
    } else {
        VaultRepository.connect(model.vaultContext, session.store, tree)
    }
