package com.alrerix.android.ui

import android.net.Uri

/** Aviso pendiente de un vault: cuántas notas esperan, si el vault es
 *  alcanzable y la carpeta concedida, si la hay. */
data class VaultPendingPrompt(
    val vaultId: String,
    val count: Int,
    val reachable: Boolean,
    val tree: Uri? = null,
)
