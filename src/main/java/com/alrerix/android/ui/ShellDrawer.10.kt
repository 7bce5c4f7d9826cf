/*
 * Shows a folder tree with a filter field and a new-folder button above a lazy list of folder rows
 * built from the library index. The filter text, the selected folder and the set of expanded
 * folders all live in the shared LibraryState. Any change to them causes a recomposition that
 * rebuilds the rows. Choices go back to the caller through go, and per-folder menus go through
 * actions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.net.Folder

/**
 * When selectable is false, the all-notes entry is hidden and nothing is shown as selected, so the
 * tree works only for browsing and actions.
 */
@Composable
fun FolderTreeContent(
    model: LibraryModel,
    state: LibraryState,
    index: LibraryIndex,
    go: (String?, LibraryPlace) -> Unit,
    newFolder: () -> Unit,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
    actions: (Folder) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Reset the filter and expand the current folder together with its ancestors.
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, it runs once each time the tree enters composition,
        // not on every recomposition, so typing is never cleared while the tree is open.
        state.folderQuery = ""
        // With no current folder the expanded set is left as it was; for a current folder F under
        // A and B, the set gains A, B and F, and duplicates collapse because it is a set.
        state.folderId?.let { current ->
            state.expandedFolders = state.expandedFolders + index.ancestors(current) + current
        }
    }
    // The rows are not remembered, so they are recomputed from the expanded set and the query on
    // every recomposition.
    val rows = index.treeRows(state.expandedFolders, state.folderQuery)
    val allNotesSelected = selectable && state.folderId == null
    Column(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 8.dp),
        ) {
            BasicTextField(
                value = state.folderQuery,
                onValueChange = { state.folderQuery = it },
                singleLine = true,
                textStyle = TextStyle(color = palette.text, fontSize = 16.sp, fontFamily = SkinSans),
                cursorBrush = SolidColor(palette.primary),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Symbol("filter_list", size = 19, tint = palette.ter)
                        Box {
                            // The hint sits in the same Box under the field's text and disappears
                            // as soon as the query has any character.
                            if (state.folderQuery.isEmpty()) NText(t(L.FilterFolders), size = 14, color = palette.ter, maxLines = 1)
                            inner()
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(Corner.row))
                    .background(palette.surface)
                    .padding(horizontal = 12.dp)
                    .wrapContentHeight()
                    .testTag("folder-filter"),
            )
            TouchIcon("create_new_folder", t(L.NewFolder)) { newFolder() }
        }
        // Weight gives the list all the height left under the filter row, so it scrolls instead of
        // pushing past the Column.
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp)) {
            if (selectable) {
                item("all") {
                    DrawerItem(Symbol("inbox", size = 21, tint = palette.primary), index.folders.size, false, selected = allNotesSelected) {
                        // A null folder id means no folder is selected, which is the same
                        // condition that highlights this entry.
                        go(null, LibraryPlace.List)
                    }
                }
            }
            // Rows are keyed by folder id, so each row keeps its state when filtering shifts
            // positions; the ids in rows must be unique, or LazyColumn throws.
            items(rows, key = { it.folder.id }) { row ->
                FolderRow(model, row, index, selectable, go, actions)
            }
        }
    }
}
