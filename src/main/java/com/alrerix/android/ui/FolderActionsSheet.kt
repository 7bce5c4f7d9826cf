/*
 * Click handler that opens the action sheet for a folder, choosing the vault sheet when the folder
 * is a vault.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

internal class FolderActionsSheet(
    private val state: LibraryState,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        state.actions(if (folder.vault) LibrarySheet.Vault else LibrarySheet.Folder, folder.id)
    }
}
