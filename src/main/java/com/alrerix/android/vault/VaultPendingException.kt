/*
 * Thrown with the message "vault_pending", carrying a vault id, a count and a reachability flag.
 */
package com.alrerix.android.vault

class VaultPendingException(
    val vaultId: String,
    val count: Int,
    val reachable: Boolean,
) : IllegalStateException("vault_pending")
