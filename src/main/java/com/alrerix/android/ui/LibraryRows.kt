/*
 * The library's own rows, which NoteItemContent, FolderItemContent, PinnedItemContent,
 * LibrarySearchItemLambda and LibraryOptionItem draw: a note row (a vault note keeps its file row),
 * a folder row with its saved-note count and a rename button, a search result row, the date a note
 * row shows for the chosen sort, and the small state steps the rows start (open a folder, ask for
 * its new name, open a note's actions, pick a flow for a card).
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultIds

/**
 * One note: its icon, title, [date] and, when given, its folder [path] and the [visibleFields] its
 * folder shows (tags, audio). A tap runs [onOpen]; a long press and the more button [onLongPress].
 * A vault note is drawn as its file.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteRow(
    note: Note,
    date: String,
    path: String?,
    visibleFields: Set<String>?,
    modifier: Modifier = Modifier,
    icon: String = "description",
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    if (VaultIds.isNote(note.id)) {
        Box(modifier.testTag("note-row-${note.id}")) { VaultNoteRow(note, date, onOpen, onLongPress) }
        return
    }
    val fields = visibleFields.orEmpty()
    val detail = listOfNotNull(
        date,
        path,
        note.tags.takeIf { "tags" in fields && it.isNotEmpty() }?.joinToString(" ") { "#$it" },
    ).joinToString(" · ")
    Row(
        modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .testTag("note-row-${note.id}")
            .padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NoteLeadIcon(note, icon, 21, palette.sec)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NText(displayTitle(note.title), 14, maxLines = 1)
            NText(detail, 12, palette.ter, maxLines = 1)
        }
        if (note.pinned) Symbol("keep", 16, palette.ter)
        if ("audio_url" in fields && note.audioUrl != null) Symbol("graphic_eq", 16, palette.ter)
        TouchIcon("more_horiz", t(L.More), size = 19, onClick = onLongPress)
    }
}

/**
 * One folder: its name with [subtitle] under it and, for a folder of the account, the [savedCount]
 * of its notes. A tap runs [onOpen]; a long press and the edit button [onRename].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FolderRow(
    folder: Folder,
    subtitle: String?,
    modifier: Modifier = Modifier,
    savedCount: Int?,
    onOpen: () -> Unit,
    onRename: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onRename)
            .testTag("folder-row-${folder.id}")
            .padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(if (folder.vault) "hard_drive" else "folder", 21, palette.sec)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NText(folder.name, 14, maxLines = 1)
            if (subtitle != null) NText(subtitle, 12, palette.ter, maxLines = 1)
        }
        if (savedCount != null && savedCount > 0) CountPill(savedCount)
        TouchIcon("edit", t(L.Rename), size = 19, onClick = onRename)
    }
}

/** One search result of another module; [focused] marks the one the keyboard would open. */
@Composable
internal fun SearchResult(row: SearchRow, focused: Boolean, shape: Modifier) {
    val palette = LocalNotesPalette.current
    Row(
        shape
            .fillMaxWidth()
            .then(if (focused) Modifier.background(palette.selection) else Modifier)
            .clickable(onClick = row.open)
            .testTag("search-result-${row.key}")
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(row.icon, 21, palette.sec)
        Column(Modifier.weight(1f)) {
            NText(displayTitle(row.title), 14, maxLines = 1)
            if (row.subtitle.isNotBlank()) NText(row.subtitle, 12, palette.ter, maxLines = 1)
        }
    }
}

/** The date a note row shows: when it was made while sorting by creation, else when it was edited. */
@Composable
internal fun rowDate(note: Note, sort: LibrarySort): String =
    if (sort == LibrarySort.Created && note.createdAt > 0L) {
        libraryDate(note.createdAt.toString(), t(L.TodayAt, "%s"), t(L.Yesterday))
    } else {
        libraryDate(note)
    }

/**
 * A vault folder's line: that Android took the folder's access away, or how many of the model's
 * notes it holds, [extra] more counted in.
 */
@Composable
internal fun vaultOrNotes(model: LibraryModel, folder: Folder, extra: Int): String =
    if (!folder.vaultAccess) {
        t(L.VaultNoAccess)
    } else {
        vaultNoteCount(model.notes.count { !it.archived && it.folderId == folder.id } + extra)
    }

/** The note row's open tap. */
internal fun LibraryCallbacks.onOpen(note: Note) = open(note.id)

/** Shows what is inside [folder]. */
internal fun LibraryState.openFolder(folder: Folder) = enterFolder(folder.id)

/** Asks for a new name for [folder], starting from the one it has. */
internal fun LibraryState.promptRenameFolder(folder: Folder) {
    formText = folder.name
    actions(LibrarySheet.RenameFolder, folder.id)
}

/** Opens [note]'s actions. */
internal fun LibraryState.setEditing(note: Note) = actions(LibrarySheet.Note, note.id)

/** A flow picked for a new card: the card, named by the sheet's text, goes into flow [action]. */
internal fun optionAction(
    dismiss: () -> Unit,
    cb: LibraryCallbacks,
    state: LibraryState,
    action: String,
): () -> Unit = {
    cb.createCard(action, state.formText)
    dismiss()
}
