/*
 * Click handler that passes the whole vault attachment to the callbacks, not just an id.
 */
package com.alrerix.android.ui

import com.alrerix.android.vault.VaultAttachment

internal class OpenVaultFileAction(
    private val cb: LibraryCallbacks,
    private val file: VaultAttachment,
) : () -> Unit {
    override fun invoke() {
        cb.openVaultFile(file)
    }
}
