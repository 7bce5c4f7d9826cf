/*
 * The note editor as a screen: a header with the way back and the note's title over the editor
 * page, which edits the note's local journal. EditorInspector shows the facts of the note the
 * editor has active, beside the editor on wide layouts.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.documents.NotePlace
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.LocalEditorView
import com.alrerix.android.net.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits note [id]. Closing it closes the note and, when [standaloneEditorBackTo] names a module,
 * returns there through [navigate]. [wide] marks the editor shown beside the library.
 */
@Composable
fun NoteEditorScreen(
    model: AppViewModel,
    id: String,
    navigate: (Int) -> Unit,
    wide: Boolean = false,
    standaloneEditorBackTo: Int = -1,
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    val controller = remember(id) { EditorController() }
    val scope = rememberCoroutineScope()
    val unreadable = et("No se pudo leer el archivo.", "Could not read the file.")
    val photoKept = et("La foto se queda en el teléfono y se añade a la nota más tarde.", "The photo stays on the phone and is added to the note later.")
    // A photo taken or picked here goes into this note.
    val photo = rememberNotePhoto { result ->
        when (result) {
            is NotePhotoResult.Kept -> model.setError(result.reason(photoKept))
            is NotePhotoResult.Lost -> model.setError(unreadable)
            is NotePhotoResult.InNote -> Unit
        }
    }
    // Makes sure the body is stored locally before the editor reads its journal.
    LaunchedEffect(id) { model.downloadOpenNote(onlyMissing = true) }
    val close = {
        model.closeNote()
        if (standaloneEditorBackTo >= 0) navigate(standaloneEditorBackTo)
    }
    if (!wide) PlaceBackHandler(null) { close() }
    val note = model.editorNote?.takeIf { it.id == id }
    Column(Modifier.fillMaxSize().testTag("note-editor")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.clickable(onClick = close).padding(8.dp)) { Symbol(if (wide) "close" else "arrow_back", 22, palette.text) }
            NText(note?.title.orEmpty(), 17, palette.text, FontWeight.SemiBold, Modifier.weight(1f), maxLines = 1)
            Box(Modifier.clickable { photo.camera(id, NotePlace(null, null, null)) }.padding(8.dp)) { Symbol("photo_camera", 20, palette.sec) }
            Box(Modifier.clickable { photo.gallery(id, NotePlace(null, null, null)) }.padding(8.dp)) { Symbol("image", 20, palette.sec) }
            Box(Modifier.clickable { model.openNoteExport(id) }.padding(8.dp)) { Symbol("ios_share", 20, palette.sec) }
        }
        val store = model.editorLocalStore()
        if (store == null || note == null) {
            // The local session or the note's snapshot is not there yet.
            NText(model.noteOpenPhase(id).toString(), 14, palette.sec, modifier = Modifier.padding(16.dp))
        } else {
            LocalEditorView(
                store = store,
                noteId = id,
                controller = controller,
                dark = palette.dark,
                editable = !note.readOnly,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                activeScope = { model.openNoteId == id },
                onEvent = { event ->
                    // Attachment taps save or copy the file off the main thread.
                    if (event.optString("type") == "attachment") scope.launch {
                        try {
                            withContext(Dispatchers.IO) { noteFileAction(context, event) }
                        } catch (e: Exception) {
                            model.setError(e.message ?: unreadable)
                        }
                    }
                },
            )
        }
    }
}

/** The facts of [note]: folder, dates, size and sync state; nothing while no note is known. */
@Composable
fun EditorInspector(note: Note?, model: AppViewModel) {
    val palette = LocalNotesPalette.current
    if (note == null) return
    val folder = model.folders.firstOrNull { it.id == note.folderId }?.name
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp).testTag("editor-inspector"),
    ) {
        NText(note.title, 16, palette.text, FontWeight.SemiBold, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        SettingsGroup {
            SettingsRow(icon = "folder", title = t(L.Folders), value = folder ?: "—")
            SettingsRow(icon = "schedule", title = et("Editada", "Edited"), value = libraryDate(note))
            note.words?.let { SettingsRow(icon = "notes", title = et("Palabras", "Words"), value = it.toString()) }
            SettingsRow(icon = "sync", title = et("Sincronización", "Sync"), value = note.syncStatus)
            SettingsRow(
                icon = if (note.pinned) "keep_off" else "keep",
                title = if (note.pinned) et("Desfijar", "Unpin") else et("Fijar", "Pin"),
                onClick = { model.pinNote(note.id, !note.pinned) },
            )
        }
    }
}
