package com.alrerix.android.vault

/** A vaulted attachment: vault id, relative path, document id, size and modification time. */
data class VaultAttachment(val vaultId: String, val rel: String, val doc: String, val size: Long, val modified: Long)
