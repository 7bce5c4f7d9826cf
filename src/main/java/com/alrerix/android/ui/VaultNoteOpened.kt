package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.clearVaultExternal

/** Se abrió una externa: se descarta su marca externa en el almacén. */
suspend fun AppViewModel.vaultNoteOpened(session: NotesRepository.Session, id: String) =
    session.store.clearVaultExternal(id)
