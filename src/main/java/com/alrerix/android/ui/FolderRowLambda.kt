/*
 * Draws one folder in the move-destination list from a folder and depth pair, highlighting the
 * current folder and giving nested rows their parent path.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alrerix.android.net.Folder

internal class FolderRowLambda(
    private val items: List<Pair<Folder, Int>>,
    private val current: String,
    private val model: LibraryModel,
    private val state: LibraryState,
    private val callbacks: LibraryCallbacks,
    private val here: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // With depth 0 the path is null; any deeper row gets folderPath of its parent id.
        val (folder, depth) = items[index]
        DestinationRow(
            label = folder.name,
            highlight = folder.id == current,
            tag = "move-target-${folder.id}",
            depth = depth,
            path = folderPath(model, folder.parentId).takeIf { depth > 0 },
            onSelect = remember(folder, current, state, callbacks, here) {
                // Recreated only when one of these five inputs changes, so the row keeps the same
                // callback across recompositions.
                FolderMoveLambda(folder, current, state, callbacks, here)
            },
        )
    }
}

/** The display path ("Work / Clients") of folder [id] in [model], or null when it is missing or archived. */
internal fun folderPath(model: LibraryModel, id: String?): String? = LibraryIndex(model).path(id)
