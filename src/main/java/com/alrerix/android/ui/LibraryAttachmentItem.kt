/*
 * Lazy-list row for the attachment at index, drawn as a VaultAttachmentRow with a remembered open
 * callback.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alrerix.android.vault.VaultAttachment

@Composable
private fun LazyItemScope.LibraryAttachmentItem(
    items: List<VaultAttachment>,
    index: Int,
    callbacks: LibraryCallbacks,
) {
    val attachment = items[index]
    // Recreated only when callbacks or the attachment changes.
    val onOpen = remember(callbacks, attachment) { OpenAttachmentAction(callbacks, attachment) }
    VaultAttachmentRow(attachment, onOpen)
}
