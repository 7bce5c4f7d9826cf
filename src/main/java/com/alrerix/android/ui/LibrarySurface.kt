/*
 * The notes library itself: a search field, the pinned entries at the top level, the folders
 * inside the current folder and the notes that the library state's filters and sort let through,
 * each row drawn with the library's own rows (PinnedItemContent, FolderItemContent,
 * NoteItemContent, and LibrarySearchItemLambda for other modules' hits), under the screen's
 * notices. The library's sheets and the vault's connect page draw over it. Back walks out of
 * search, selection and folders through LibraryState.back.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
    Box(Modifier.fillMaxSize()) {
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
            val index = remember(model.notes, model.folders) { LibraryIndex(model) }
            val entrance = rememberListEntrance()
            // Other modules' hits (cards) under the notes found.
            val results = model.otherResults.map { entry ->
                SearchRow("${entry.module}:${entry.id}", "view_kanban", entry.title, entry.subtitle) { callbacks.openSearchEntry(entry) }
            }
            LazyColumn(Modifier.fillMaxSize().testTag("library-list")) {
                item(key = "notices", content = ComposableSingletonsNotesScreenKt.screenNoticesItem)
                if (state.search) {
                    if (notes.isNotEmpty() || results.isNotEmpty()) item(key = "results", content = ComposableSingletonsNotesScreenKt.resultsHeaderItem)
                } else {
                    if (state.folderId == null) {
                        // A pinned entry is listed again below, so its key keeps it apart from its row there.
                        val pinned = pinnedItems(model)
                        val pin = PinnedItemContent(pinned, model, pinned.size, index, state, true, callbacks)
                        items(pinned.size, key = { "pin:${pinned[it].key}" }, contentType = PinnedRowContentType(pinned)) { pin(this, it) }
                        item(key = "recordings") {
                            TreeRow(t(L.Recordings), "mic", 0, null, null, false, onOpen = openRecordings)
                        }
                    }
                    val children = index.children(state.folderId)
                    if (children.isNotEmpty()) item(key = "folders", content = ComposableSingletonsNotesScreenKt.foldersHeaderItem)
                    val folderRow = FolderItemContent(children, model, children, index, state)
                    items(children.size, key = FolderItemKey({ _, folder -> "folder:${folder.id}" }, children), contentType = FolderContentType(children)) { folderRow(this, it) }
                    if (notes.isNotEmpty()) item(key = "notes", content = ComposableSingletonsNotesScreenKt.notesHeaderItem)
                }
                // Outside a folder the notes come from every folder, so their rows say which.
                val noteRow = NoteItemContent(notes, state, state.search || state.folderId == null, index, model, entrance, notes, callbacks)
                items(notes.size, key = NoteItemKey({ _, note -> "note:${note.id}" }, notes), contentType = NoteContentType(notes)) { noteRow(this, it) }
                if (state.search) {
                    val result = LibrarySearchItemLambda(results, state, results)
                    items(results.size, key = { "result:${results[it].key}" }) { result(this, it) }
                }
            }
        }
        LibrarySheets(model, state, callbacks)
        if (state.vaultConnect) {
            // A page over the library: the capture bar stands down as it does under a sheet.
            OpenSheets.Hold()
            VaultConnectScreen(onClose = { state.vaultConnect = false }, onPick = { callbacks.connectVault(null) })
        }
    }
}

