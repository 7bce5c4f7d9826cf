/*
 * Gives every folder row one constant lazy-list content type, so Compose can reuse row
 * compositions between them.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

class FolderContentType(private val items: List<Folder>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // Every folder row shares one content type; the item itself is not inspected.
        items[i]
        return "folderRow"
    }
}
