/*
 * Gives folderRow for pinned items holding a folder, noteRow for all others.
 */
package com.alrerix.android.ui

class PinnedRowContentType(private val items: List<PinnedItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = if (items[index].folder != null) "folderRow" else "noteRow"
}
