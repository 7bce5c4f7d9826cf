/*
 * Opens one vault attachment through the library callbacks when a row is tapped.
 */
package com.alrerix.android.ui

import com.alrerix.android.vault.VaultAttachment

/** Tap handler of a vault attachment row: hands [attachment] to [LibraryCallbacks.openVaultFile]. */
internal class OpenAttachmentAction(
    private val callbacks: LibraryCallbacks,
    private val attachment: VaultAttachment,
) : () -> Unit {
    override fun invoke() = callbacks.openVaultFile(attachment)
}
