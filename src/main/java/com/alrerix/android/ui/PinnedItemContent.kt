/*
 * Renders one row of a pinned list inside a Compose lazy list. The index picks a pinned item,
 * which draws a folder row, a note row, or both when it carries both. Folder rows take their count
 * from the index and their subtitle from the model, while note rows take a sort-dependent date, an
 * optional path and their folder's visible fields. Each tap handler is remembered against the
 * state or callbacks plus its item, so it is rebuilt only when one of those changes.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class PinnedItemContent(
    private val items: List<PinnedItem>,
    private val model: LibraryModel,
    private val count: Int,
    private val index: LibraryIndex,
    private val state: LibraryState,
    private val own: Boolean,
    private val callbacks: LibraryCallbacks,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        val folder = item.folder
        if (folder != null) {
            // Vault folders get the kind label, then " · " and the vaultOrNotes text, while other
            // folders get the label alone.
            val subtitle =
                if (folder.vault) {
                    "${t(L.FolderKind)} · ${vaultOrNotes(model, folder, 0)}"
                } else {
                    t(L.FolderKind)
                }
            // Vault folders show no saved count, and others show index.notesIn for their id.
            FolderRow(
                folder = folder,
                subtitle = subtitle,
                modifier = Modifier.segment(i, count),
                savedCount = if (folder.vault) null else index.notesIn(folder.id),
                onOpen = remember(state, folder) { { state.openFolder(folder) } },
                onRename = remember(state, folder) { { state.promptRenameFolder(folder) } },
            )
        }
        // This is not an else branch, so an item with both a folder and a note draws two rows and
        // one with neither draws nothing.
        val note = item.note
        if (note != null) {
            val date = rowDate(note, state.sort)
            // The folder path is only shown for the user's own library.
            val path = if (own) index.path(note.folderId) else null
            // Uses the first model folder whose id matches, and is null when the note's folder is
            // not in model.folders.
            val visibleFields = model.folders.firstOrNull { it.id == note.folderId }?.visibleFields
            NoteRow(
                note,
                date,
                path,
                visibleFields,
                Modifier.segment(i, count),
                "description",
                onOpen = remember(callbacks, note) { { callbacks.onOpen(note) } },
                onLongPress = remember(state, note) { { state.setEditing(note) } },
            )
        }
    }
}
