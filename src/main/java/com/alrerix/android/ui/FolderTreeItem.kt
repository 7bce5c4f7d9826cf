/*
 * Renders one row of the folder tree inside a lazy list, given the row's position in a list of
 * folder and depth pairs. It reads expansion, search and selection from the shared library state,
 * note counts from the model or index, and passes the result to TreeRow. The click handlers are
 * the small action classes, held with remember so they are rebuilt only when their inputs change.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.alrerix.android.R
import com.alrerix.android.net.Folder

@Suppress("UNCHECKED_CAST")
internal class FolderTreeItem(
    private val items: List<*>,
    private val state: LibraryState,
    private val model: LibraryModel,
    private val index: LibraryIndex,
    private val selectable: Boolean,
    private val actions: (Folder) -> Unit,
    private val go: (String, LibraryPlace) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be a Pair of folder and nesting depth; any other type fails the cast.
        val entry = items[i] as Pair<Folder, Int>
        val folder = entry.first
        val depth = entry.second
        val open = folder.id in state.expandedFolders
        // Vault folders count only their unarchived notes among the model's notes, while other
        // folders take their count from the index.
        val count =
            if (folder.vault) {
                vaultNotes(model.notes, folder.vaultId.orEmpty()).count { !it.archived }
            } else {
                index.notesIn(folder.id)
            }
        TreeRow(
            label = folder.name,
            icon = if (folder.vault) "hard_drive" else "folder",
            depth = depth,
            expanded =
                if (state.folderQuery.isBlank() && index.hasChildren(folder.id)) open else null,
            count = count,
            selected = selectable && state.folderId == folder.id,
            onToggle =
                remember(state, open, folder) { ToggleFolderExpanded(state, open, folder) },
            onSelect = remember(actions, folder) { SelectFolder(actions, folder) },
            badge = if (folder.systemMirror) stringResource(R.string.mirror_folder_owner) else null,
            onOpenAll = remember(go, folder) { OpenFolderAll(go, folder) },
        )
    }
}
