/*
 * Runs when a folder is picked as a move target: it moves the folder being moved, or else the
 * notes being moved, into it.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

internal class FolderMoveLambda(
    private val target: Folder,
    private val current: String,
    private val state: LibraryState,
    private val callbacks: LibraryCallbacks,
    private val here: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Picking the current folder moves nothing but still calls here.
        if (target.id != current) {
            val folder = state.movingFolder
            if (folder != null) callbacks.moveFolder(folder, target.id)
            else callbacks.moveNotes(state.movingNotes, target.id)
        }
        here()
    }
}
