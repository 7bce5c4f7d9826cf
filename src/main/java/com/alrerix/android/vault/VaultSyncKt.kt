@file:JvmName("VaultSyncKt")

package com.alrerix.android.vault

import com.alrerix.android.local.LocalNotesStore

/**
 * The earliest retry time among pending vault operations waiting in
 * `retry_wait`, or null if there are none.
 */
fun LocalNotesStore.vaultRetryAt(): Long? =
    dao.pending()
        .filter { VaultIds.isVault(it.entityId) && it.state == "retry_wait" }
        .minOfOrNull { it.retryAt }
