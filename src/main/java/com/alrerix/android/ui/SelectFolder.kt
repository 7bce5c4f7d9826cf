/*
 * Click action that hands its folder to the selection callback.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

internal class SelectFolder(
    private val actions: (Folder) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        actions(folder)
    }
}
