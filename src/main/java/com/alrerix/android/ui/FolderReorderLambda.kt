/*
 * Moves the folder at index by offset among its siblings and sends the new id order.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

internal class FolderReorderLambda(
    private val index: Int,
    private val siblings: List<Folder>,
    private val callbacks: LibraryCallbacks,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // Clamped, so index 0 with offset -1 stays 0 and nothing is sent.
        val target = (index + offset).coerceIn(0, siblings.lastIndex)
        if (target != index) {
            val ids = siblings.map { folder -> folder.id }.toMutableList()
            // Remove then insert: [a,b,c] with index 0 and target 2 gives [b,c,a].
            ids.add(target, ids.removeAt(index))
            callbacks.reorder(ids)
        }
    }
}
