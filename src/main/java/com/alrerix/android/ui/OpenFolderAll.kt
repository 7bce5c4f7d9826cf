/*
 * Click action that opens every note of its folder through the navigation callback.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

internal class OpenFolderAll(
    private val go: (String, LibraryPlace) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        go(folder.id, LibraryPlace.All)
    }
}
