/*
 * Callable passing a folder's id to state.actions, with the Vault sheet when folder.vault is true.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

class FolderAction(
    private val state: LibraryState,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        state.actions(if (folder.vault) LibrarySheet.Vault else LibrarySheet.Folder, folder.id)
    }
}
