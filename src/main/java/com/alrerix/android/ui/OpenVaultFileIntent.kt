package com.alrerix.android.ui

import android.content.Intent
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultAttachment
import com.alrerix.android.vault.VaultRepository

/** Build an intent that opens vault attachment [file]. */
suspend fun openVaultFileIntent(
    model: AppViewModel,
    session: NotesRepository.Session,
    file: VaultAttachment,
): Intent? = VaultRepository.openIntent(model.vaultContext, session.store, file)
