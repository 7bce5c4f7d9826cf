/*
 * Adapts a caller's key function to an index-only lazy-list key by passing it the folder at that
 * index.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

class FolderItemKey(
    private val key: (Int, Folder) -> Any,
    private val items: List<Folder>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
