/*
 * Flips one folder between expanded and collapsed in the tree by editing the shared set of
 * expanded folder ids.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

internal class ToggleFolderExpanded(
    private val state: LibraryState,
    private val open: Boolean,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        // The open value was captured when this action was built, so a click collapses an open
        // folder and expands a closed one.
        state.expandedFolders =
            if (open) state.expandedFolders - folder.id else state.expandedFolders + folder.id
    }
}
