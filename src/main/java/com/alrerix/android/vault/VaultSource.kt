package com.alrerix.android.vault

/** A SAF tree the user picked. */
data class VaultSource(
    val vaultId: String,
    val name: String,
    /** The tree URI. */
    val tree: String,
    /** The tree document's own uri - the walk's root. */
    val rootDoc: String,
    /** False means access to the tree was lost. */
    val access: Boolean,
)
