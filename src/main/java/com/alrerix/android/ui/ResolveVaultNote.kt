/*
 * Resolves one vault note by handing the session's store, note id and choice to
 * VaultRepository.resolve while holding vaultMutex.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import kotlinx.coroutines.sync.withLock

/**
 * Resuelve la nota del vault con la salida elegida (`choice`), bajo el mutex
 * del vault para no pisar otras operaciones sobre el mismo almacén.
 */
suspend fun AppViewModel.resolveVaultNote(
    session: NotesRepository.Session,
    id: String,
    choice: String,
) = vaultMutex.withLock {
    // The repository call's result becomes this function's return value.
    VaultRepository.resolve(vaultContext, session.store, id, choice, copySuffix())
}
