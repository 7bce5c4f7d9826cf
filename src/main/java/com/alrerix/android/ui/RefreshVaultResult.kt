package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultRepository
import com.alrerix.android.vault.VaultScanResult

/** Rescan vault [vaultId]; returns the scan result. */
suspend fun refreshVaultResult(
    model: AppViewModel,
    session: NotesRepository.Session,
    vaultId: String?,
): VaultScanResult = VaultRepository.refresh(model.vaultContext, session.store, vaultId)
