/*
 * Draws one row of a folder reorder list. It takes the folder at the given position and passes
 * ReorderRow the folder's name, that position, the last sibling position, the sibling ids and a
 * reorder action.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alrerix.android.net.Folder

internal class ReorderFolderItem(
    private val items: List<Folder>,
    private val siblings: List<Folder>,
    private val cb: LibraryCallbacks,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val folder = items[index]
        ReorderRow(
            "library-reorder-" + folder.id,
            folder.name,
            index,
            siblings.lastIndex,
            siblings.map { it.id },
            remember(index, siblings, cb) { FolderReorderLambda(index, siblings, cb) },
        )
    }
}
