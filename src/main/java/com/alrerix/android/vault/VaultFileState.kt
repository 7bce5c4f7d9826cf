package com.alrerix.android.vault

/** Stored state of one vault file: path, document id, modification time, size and optional text. */
data class VaultFileState(val rel: String, val doc: String, val modified: Long, val size: Long, val text: String?)
