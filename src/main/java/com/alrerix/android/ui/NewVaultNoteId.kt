/*
 * Creates a note in a vault folder under model.vaultMutex and returns the id the repository
 * assigns.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.tr
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import kotlinx.coroutines.sync.withLock

/** Create a note in [folderId] and return its id. */
suspend fun newVaultNoteId(model: AppViewModel, session: NotesRepository.Session, folderId: String): String =
    model.vaultMutex.withLock {
        // The initial title is whatever tr yields for the two given texts.
        VaultRepository.createNote(
            model.vaultContext,
            session.store,
            folderId,
            tr("Sin título", "Untitled"),
        )
    }
