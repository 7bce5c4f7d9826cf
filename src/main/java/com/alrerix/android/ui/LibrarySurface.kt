/*
 * The notes library itself: a search field, the pinned entries at the top level, the folders
 * inside the current folder and the notes that the library state's filters and sort let through,
 * each row drawn with the library's own rows. Back walks out of search, selection and folders
 * through LibraryState.back.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows [model] as [state] asks, reporting every interaction to [callbacks]. [openRecordings]
 * opens the local recordings from the library's recordings row.
 */
@Composable
fun LibrarySurface(
    model: LibraryModel,
    state: LibraryState,
    callbacks: LibraryCallbacks = LibraryCallbacks(),
    openRecordings: () -> Unit = {},
) {
    val palette = LocalNotesPalette.current
    val folders = model.folders.filter { !it.archived }
    val parentOf: (String) -> String? = { id -> folders.firstOrNull { it.id == id }?.parentId }
    PlaceBackHandler(null, state.canGoBack) { state.back(parentOf) }
    val notes = libraryNotes(model, state)
    val current = state.folderId?.let { id -> folders.firstOrNull { it.id == id } }
    Column(Modifier.fillMaxSize().testTag("library")) {
        NText(current?.name ?: t(L.Notes), 22, palette.text, FontWeight.SemiBold, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
        LibraryInput(
            value = state.query,
            onValueChange = { query ->
                state.query = query
                state.search = query.isNotBlank()
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            singleLine = true,
            placeholder = t(L.Search),
        )
        model.message?.let { notice ->
            InlineNotice(
                body = notice.text,
                actionLabel = notice.action,
                onAction = notice.run,
                onDismiss = callbacks.dismissMessage,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (!state.search && state.folderId == null) {
                items(pinnedItems(model), key = { it.key }) { pinned ->
                    pinned.folder?.let { folder ->
                        TreeRow(folder.name, "keep", 0, null, null, false, onOpen = { state.enterFolder(folder.id) })
                    }
                    pinned.note?.let { note ->
                        VaultNoteRow(note, libraryDate(note), OpenNoteAction(callbacks, note), NoteAction(state, note))
                    }
                }
                item(key = "recordings") {
                    TreeRow(t(L.Recordings), "mic", 0, null, null, false, onOpen = openRecordings)
                }
            }
            if (!state.search) {
                val children = folders.filter { it.parentId == state.folderId }.sortedBy { it.position }
                items(children, key = { "folder:${it.id}" }) { folder ->
                    TreeRow(
                        folder.name,
                        "folder",
                        0,
                        null,
                        notes.count { it.folderId == folder.id }.takeIf { it > 0 },
                        false,
                        onOpen = { state.enterFolder(folder.id) },
                    )
                }
            }
            items(notes.size, key = { "note:${notes[it].id}" }) { index ->
                LibraryNoteItem(notes, index, callbacks, state)
            }
        }
    }
}
