/*
 * The library's sheets, drawn from LibraryState.sheet: a note's actions, a folder's (or a vault's)
 * actions, the name sheets for a new folder, a renamed note and a renamed folder, the folders a
 * note or folder can move to (FolderRowLambda's rows) and the flows a note's card can go to
 * (LibraryOptionItem's rows). Every action goes out through LibraryCallbacks; a sheet closes once
 * its action is sent.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note

/** The sheet [state] asks for, over [model]'s notes and folders. */
@Composable
internal fun LibrarySheets(model: LibraryModel, state: LibraryState, callbacks: LibraryCallbacks) {
    // Every sheet is dismissed through this one step: clearing the sheet kind hides the sheet,
    // while actionId is left as it was.
    val close = { state.sheet = LibrarySheet.None }
    // The note or folder the sheet was opened for, read once and shared by every branch below.
    val id = state.actionId
    when (state.sheet) {
        // If the note is no longer in the model, firstOrNull gives null and nothing is drawn, even
        // though the sheet kind stays Note.
        LibrarySheet.Note -> model.notes.firstOrNull { it.id == id }?.let { NoteSheet(it, state, callbacks, close) }
        // Folder and Vault share FolderSheet; which actions it shows is decided there from the
        // folder's own vault flag and vaultId, not from the sheet kind.
        LibrarySheet.Folder, LibrarySheet.Vault ->
            model.folders.firstOrNull { it.id == id }?.let { FolderSheet(it, state, callbacks, close) }
        // A null formParent creates the folder at the top level; a subfolder's parent is set by
        // FolderSheet's Subfolder action before this sheet opens.
        LibrarySheet.FolderName -> NameSheet(t(L.NewFolder), state, close, { callbacks.createFolder(it, state.formParent) }) {
            // A vault is a folder too: a phone folder connected in place of a new one.
            if (state.formParent == null) {
                // The sheet closes first, then vaultConnect makes LibrarySurface draw the vault
                // connect page over the library.
                OptionRow(LibraryAction("hard_drive", L.ConnectVault, click = { close(); state.vaultConnect = true }), testTag = "library-connect-vault")
            }
        }
        // Both rename sheets need an id, and a null id draws nothing. The form text was already
        // set to the present name by the action that opened the sheet.
        LibrarySheet.Rename -> id?.let { NameSheet(t(L.Rename), state, close, { callbacks.rename(id, it) }) }
        LibrarySheet.RenameFolder -> id?.let { NameSheet(t(L.Rename), state, close, { callbacks.folderRename(id, it) }) }
        LibrarySheet.Move -> MoveSheet(model, state, callbacks, close)
        LibrarySheet.FlowPicker -> HalfSheet(title = t(L.ChooseFlow), onDismiss = close) {
            if (model.flows.isEmpty()) {
                // With no flows yet, a loading or empty message shows; the list below is still
                // built but has no items.
                NText(t(if (model.flowsLoading) L.LoadingFlows else L.NoFlows), 14, LocalNotesPalette.current.sec, modifier = Modifier.padding(20.dp))
            }
            // The row lambda is built once and called for each flow index.
            val row = LibraryOptionItem(model.flows, close, callbacks, state)
            LazyColumn { items(model.flows.size) { row(this, it) } }
        }
        else -> Unit
    }
}

/** A note's actions. */
@Composable
private fun NoteSheet(note: Note, state: LibraryState, callbacks: LibraryCallbacks, close: () -> Unit) {
    // Actions that lead to another sheet (Rename, Move, Create card) skip this wrapper and set the
    // next sheet themselves. Move marks only this note as moving and clears movingFolder, and that
    // is how MoveSheet tells a note move from a folder move. Create card keeps the note id and its
    // title as the card's name, then opens the picker while the flows load.
    fun then(block: () -> Unit): () -> Unit = { close(); block() }
    ActionSheet(
        title = displayTitle(note.title),
        onDismiss = close,
        primary = listOf(
            LibraryAction("open_in_new", L.Open, click = then { callbacks.open(note.id) }),
            LibraryAction(if (note.pinned) "keep_off" else "keep", if (note.pinned) L.Unpin else L.Pin, click = then { callbacks.pin(note.id, !note.pinned) }),
            LibraryAction("edit", L.Rename, click = {
                state.formText = note.title
                state.actions(LibrarySheet.Rename, note.id)
            }),
            LibraryAction("drive_file_move", L.Move, click = {
                state.movingNotes = setOf(note.id)
                state.movingFolder = null
                state.sheet = LibrarySheet.Move
            }),
        ),
        secondary = listOf(
            LibraryAction("content_copy", L.Duplicate, click = then { callbacks.duplicate(note.id) }),
            LibraryAction("link", L.CopyLink, click = then { callbacks.copyLink(note.id) }),
            LibraryAction("ios_share", L.Export, click = then { callbacks.exportNote(note.id) }),
            LibraryAction("view_kanban", L.CreateCard, click = {
                state.cardNote = note.id
                state.formText = note.title
                callbacks.loadFlows()
                state.sheet = LibrarySheet.FlowPicker
            }),
        ),
        destructiveActions = listOf(
            LibraryAction("delete", L.Delete, destructive = true, click = then { callbacks.delete(setOf(note.id)) { state.deleted = it } }),
        ),
    )
}

/** A folder's actions; a vault's are its folder's refresh, reconnect and disconnect. */
@Composable
private fun FolderSheet(folder: Folder, state: LibraryState, callbacks: LibraryCallbacks, close: () -> Unit) {
    fun then(block: () -> Unit): () -> Unit = { close(); block() }
    // Open closes the sheet and then enters the folder; both the vault and the plain folder sheets
    // use it.
    val open = LibraryAction("folder_open", L.Open, click = then { state.openFolder(folder) })
    val vaultId = folder.vaultId
    // Both the vault flag and a vaultId are required, so a vault folder without a vaultId gets the
    // plain folder actions.
    if (folder.vault && vaultId != null) {
        ActionSheet(
            title = folder.name,
            onDismiss = close,
            primary = listOf(
                open,
                LibraryAction("sync", label = et("Actualizar", "Refresh"), click = then { callbacks.refreshVault(vaultId) }),
                LibraryAction("folder_open", L.Reconnect, click = then { callbacks.connectVault(vaultId) }),
            ),
            destructiveActions = listOf(
                LibraryAction("link_off", label = et("Desconectar", "Disconnect"), destructive = true, click = then { callbacks.disconnectVault(vaultId) }),
            ),
        )
        // Returning here keeps the plain folder sheet from also being drawn.
        return
    }
    // Subfolder sets this folder as formParent and empties the text, so the name sheet hides its
    // connect vault row.
    ActionSheet(
        title = folder.name,
        onDismiss = close,
        primary = listOf(
            open,
            LibraryAction("create_new_folder", L.Subfolder, click = {
                state.formParent = folder.id
                state.formText = ""
                state.sheet = LibrarySheet.FolderName
            }),
            LibraryAction("edit", L.Rename, click = { state.promptRenameFolder(folder) }),
            LibraryAction(if (folder.pinned) "keep_off" else "keep", if (folder.pinned) L.Unpin else L.Pin, click = then { callbacks.folderPin(folder.id, !folder.pinned) }),
            LibraryAction("drive_file_move", L.Move, click = {
                state.movingFolder = folder.id
                state.movingNotes = emptySet()
                state.sheet = LibrarySheet.Move
            }),
        ),
        secondary = listOf(
            LibraryAction("content_copy", L.Duplicate, click = then { callbacks.folderDuplicate(folder.id) }),
            LibraryAction("link", L.CopyLink, click = then { callbacks.folderLink(folder.id) }),
        ),
        destructiveActions = listOf(
            LibraryAction("delete", L.Delete, destructive = true, click = then {
                // When the delete completes, the library leaves the deleted folder for the top
                // level if it was inside it.
                callbacks.folderDelete(folder.id) {
                    state.deletedFolder = true
                    if (state.folderId == folder.id) state.go(null)
                }
            }),
        ),
    )
}

/** A name asked for under [title], starting from the state's form text; Save sends it through [save]. */
@Composable
private fun NameSheet(
    title: String,
    state: LibraryState,
    close: () -> Unit,
    save: (String) -> Unit,
    more: @Composable () -> Unit = {},
) {
    // The name is trimmed before it is checked, so a blank name does nothing and the sheet stays
    // open. A valid name is saved and then the sheet closes. Example: " Ideas " is saved as
    // "Ideas", while "   " is ignored.
    val done = {
        val name = state.formText.trim()
        if (name.isNotEmpty()) {
            save(name)
            close()
        }
    }
    HalfSheet(title = title, onDismiss = close) {
        // Edits are written to state.formText, so the field, the button's enabled check and done
        // all read the same value.
        LibraryInput(
            value = state.formText,
            onValueChange = { state.formText = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("library-name-input"),
            singleLine = true,
            placeholder = t(L.FolderName),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { done() }),
        )
        // Save is enabled only for text that is not blank, which matches done's trimmed check.
        PrimaryButton(t(L.Save), Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("library-name-save"), state.formText.isNotBlank(), done)
        // Extra rows, such as the connect vault option, sit below Save.
        more()
    }
}

/**
 * The folders a note or a folder can move to: the library's top level, then every folder but the
 * moving one and those inside it, the present place marked.
 */
@Composable
private fun MoveSheet(model: LibraryModel, state: LibraryState, callbacks: LibraryCallbacks, close: () -> Unit) {
    val index = LibraryIndex(model)
    val moving = state.movingFolder
    // The present place: for a folder, its parent; for notes, the folder of the first moving note
    // found; "" means the top level. A moved folder has no moving notes, so a null parent falls
    // through to "".
    val current = moving?.let { index.parentOf(it) } ?: model.notes.firstOrNull { it.id in state.movingNotes }?.folderId ?: ""
    // Clears the moving state and closes. It runs on dismissal and after every destination tap.
    val here = {
        state.movingNotes = emptySet()
        state.movingFolder = null
        close()
    }
    // Drops the moving folder and every folder that has it as an ancestor, so a folder cannot move
    // into itself or into anything it holds. Example: moving A, which holds B, removes both A and
    // B from the list.
    val rows = index.treeRows(model.folders.map { it.id }.toSet())
        .filter { (folder, _) -> moving == null || (folder.id != moving && moving !in index.ancestors(folder.id)) }
    HalfSheet(title = t(L.Move), onDismiss = here) {
        LazyColumn {
            item("move-home") {
                // Home is marked when the item is already at the top level, and then a tap only
                // closes the sheet.
                DestinationRow(label = t(L.Home), icon = "inbox", highlight = current.isEmpty(), tag = "move-target-home", onClick = {
                    if (current.isNotEmpty()) {
                        // A null target parent moves the folder or the notes to the top level.
                        if (moving != null) callbacks.moveFolder(moving, null) else callbacks.moveNotes(state.movingNotes, null)
                    }
                    here()
                })
            }
            val row = FolderRowLambda(rows, current, model, state, callbacks, here)
            // The "move:" prefix keeps these keys apart from the home item's key.
            items(rows.size, key = { "move:${rows[it].first.id}" }) { row(this, it) }
        }
    }
}
