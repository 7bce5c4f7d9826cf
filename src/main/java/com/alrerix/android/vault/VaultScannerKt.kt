@file:JvmName("VaultScannerKt")

package com.alrerix.android.vault

import com.alrerix.android.local.LocalNotesStore

/**
 * True while the store still holds unconfirmed entries for [id].
 */
fun LocalNotesStore.unconfirmedVault(id: String): Boolean =
    unconfirmed(id).isNotEmpty()
