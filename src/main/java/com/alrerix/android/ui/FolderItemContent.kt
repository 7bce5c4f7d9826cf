/*
 * Draws one folder row of a lazy list from the folder at the given index. Non-vault folders get a
 * saved-note count from the index, and only vault folders get a subtitle, built from vaultOrNotes.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.alrerix.android.net.Folder

class FolderItemContent(
    private val items: List<Folder>,
    private val model: LibraryModel,
    private val levelFolders: List<Folder>,
    private val index: LibraryIndex,
    private val state: LibraryState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val folder = items[i]
        // Unlike pinned folder rows, non-vault folders here get no subtitle at all.
        val subtitle =
            if (folder.vault) {
                vaultOrNotes(model, folder, 0)
            } else {
                null
            }
        // The segment count is levelFolders.size rather than items.size, so segmenting follows
        // levelFolders.
        FolderRow(
            folder = folder,
            subtitle = subtitle,
            modifier = Modifier.segment(i, levelFolders.size),
            savedCount = if (folder.vault) null else index.notesIn(folder.id),
            onOpen = remember(state, folder) { { state.openFolder(folder) } },
            onRename = remember(state, folder) { { state.promptRenameFolder(folder) } },
        )
    }
}
