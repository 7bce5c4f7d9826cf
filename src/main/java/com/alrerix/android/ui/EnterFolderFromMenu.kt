/*
 * Menu handler that moves the library state into the captured folder by its id.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

private class EnterFolderFromMenu(
    private val state: LibraryState,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        state.enterFolder(folder.id)
    }
}
