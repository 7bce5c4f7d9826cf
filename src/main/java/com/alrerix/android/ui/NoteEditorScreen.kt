/*
 * The note editor as a screen, built on the editor's parts: EditorSurface frames the page (which
 * edits the note's local journal) under a header and the note's title and properties, with the
 * versions, spelling and grammar pages and the note's move and card sheets (NoteStepSheet) over
 * it. NoteObserver keeps the pane's copy of the note in step with its local row; the typed title
 * is written a moment after typing stops, and EditorDisposeLifecycle commits it when the pane
 * goes. EditorInspector shows the facts of the note the editor has active, beside the editor on
 * wide layouts.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.documents.NotePlace
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EditorSupport
import com.alrerix.android.editor.LocalEditorView
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.net.Note
import com.alrerix.android.net.TaskItem
import com.alrerix.android.properties.PropertyEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    val codeLanguage = LocalConfiguration.current.locales[0].language
    val controller = remember(id) { EditorController() }
    val state = remember(id) { EditorUiState() }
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
    val header: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TouchIcon(if (wide) "close" else "arrow_back", t(L.Back), color = palette.text, size = 22, onClick = close)
            Box(Modifier.weight(1f))
            TouchIcon("photo_camera", et("Foto", "Photo"), onClick = { photo.camera(id, NotePlace(null, null, null)) })
            TouchIcon("image", et("Galería", "Gallery"), onClick = { photo.gallery(id, NotePlace(null, null, null)) })
            TouchIcon("ios_share", t(L.Export), onClick = { model.openNoteExport(id) })
            TouchIcon("more_horiz", t(L.More), modifier = Modifier.testTag("note-more"), onClick = { state.noteSheet = "more" })
        }
    }
    val store = model.editorLocalStore()
    val opened = model.editorNote?.takeIf { it.id == id }
    if (store == null || opened == null) {
        Column(Modifier.fillMaxSize().testTag("note-editor")) {
            header()
            // The local session or the note's snapshot is not there yet.
            NText(model.noteOpenPhase(id).toString(), 14, palette.sec, modifier = Modifier.padding(16.dp))
        }
        return
    }

    // The pane's copy of the note, kept by NoteObserver from the note's local row.
    val localNote = remember(id) { mutableStateOf<LocalNote?>(null) }
    val cachedBodyRef = remember(id) { mutableStateOf<String?>(null) }
    val cachedBody = remember(id) { mutableStateOf<String?>(null) }
    val previewSafe = remember(id) { mutableStateOf(false) }
    LaunchedEffect(store, id) {
        withContext(Dispatchers.IO) {
            NoteObserver(store, id, model, localNote, cachedBodyRef, cachedBody, state, controller, previewSafe).run()
        }
    }
    val note = localNote.value ?: opened

    // The typed title is written once typing pauses, one write at a time; leaving the screen
    // commits it, and closing the pane commits it too before the note is let go.
    val titleJob = remember(id) { mutableStateOf<Job?>(null) }
    val titleWrites = remember(id) { Mutex() }
    val commitTitle = { editorPaneCommitTitle(state, context, titleJob, localNote, model, titleWrites, store, id, codeLanguage) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, store, id) {
        LocalNotesStore.editorOpened(id)
        val stop = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                commitTitle()
                if (controller.ready) controller.command("flush")
            }
        }
        lifecycle.addObserver(stop)
        EditorDisposeLifecycle(lifecycle, stop, id, model, context, state, titleJob, localNote, titleWrites, store, codeLanguage)
    }

    val spelling = remember(id) { NoteSpelling(context, scope) { name, value, extra -> controller.command(name, value, extra) } }
    DisposableEffect(spelling) { EditorDisposeSpelling(spelling) }
    val grammar = remember(id) { NoteGrammar(context, scope, state, { name, value, extra -> controller.command(name, value, extra) }) { spelling.dictionary } }
    DisposableEffect(grammar) { EditorDisposeGrammar(grammar) }

    // Versions are read again each time their page opens; a chosen one is shown under the list.
    val versionText = remember(id) { mutableStateOf("") }
    val versionReady = remember(id) { mutableStateOf(false) }
    LaunchedEffect(state.page) {
        if (state.page == EditorPage.Versions) {
            versionReady.value = false
            model.refreshEditorVersions(id)
        }
    }

    val onAction: (String, Any?, JSONObject) -> Unit = { route, value, extra ->
        when (route) {
            "title" -> {
                state.draftTitle = value as String
                titleJob.value?.cancel()
                titleJob.value = scope.launch {
                    delay(800)
                    titleJob.value = null
                    commitTitle()
                }
            }
            "close" -> close()
            "done" -> leaveEditorSurface(state)
            "version" -> model.readEditorVersion(id, value as String) { text ->
                versionText.value = text
                versionReady.value = true
                state.selectedVersion = model.editorVersions.filter { it.noteId == id }.indexOfFirst { it.id == value }.coerceAtLeast(0)
            }
            // Copy and restore of the chosen version.
            "AND-131" -> context.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(note.title, versionText.value))
            "AND-132" -> {
                controller.command("content", versionText.value)
                state.page = EditorPage.Reading
            }
            "noteMove" -> model.moveLibraryNotes(setOf(id), value as String)
            "loadFlows" -> model.loadLibraryFlows()
            "noteCard" -> model.createCardFromNote(id, value as String, extra.optString("name"))
            "grammarRun" -> grammar.run()
            "grammarCancel" -> grammar.cancel()
            else -> controller.command(route, value, extra)
        }
    }
    val editorModel = EditorModel(
        note = note,
        functions = remember { editorFunctions(context) },
        folder = model.folders.firstOrNull { it.id == note.folderId }?.name ?: t(L.Notes),
        versions = model.editorVersions.filter { it.noteId == id },
        versionText = versionText.value,
        versionReady = versionReady.value,
        ready = controller.ready,
        error = controller.error,
        folders = model.folders.filter { !it.archived && it.id != note.folderId }.map { it.id to it.name },
        flows = model.libraryFlows,
        flowsLoading = model.libraryFlowsLoading,
    )
    val supported = remember { EditorSupport.supported(context) }
    val entity = remember(id) { PropertyEntity("note", id) }
    PropertyEditorHost {
        Box(Modifier.fillMaxSize().testTag("note-editor")) {
            EditorSurface(
                editorModel,
                state,
                onAction,
                close,
                content = header,
                head = {
                    EntityTitleField(editorModel, state, onAction, Modifier.padding(horizontal = 20.dp).testTag("note-title"))
                    EntityProperties(
                        entity,
                        "summary",
                        updatedAt = note.updatedAt?.toLongOrNull(),
                        createdAt = note.createdAt.takeIf { it > 0L },
                        onOpen = { state.page = EditorPage.Properties },
                    )
                },
                properties = {
                    EntityProperties(
                        entity,
                        "page",
                        displayTitle(note.title),
                        editorModel.folder,
                        updatedAt = note.updatedAt?.toLongOrNull(),
                        createdAt = note.createdAt.takeIf { it > 0L },
                        onDone = { state.page = EditorPage.Reading },
                    )
                },
                overlay = {
                    Box(Modifier.fillMaxSize()) {
                        LocalEditorView(
                            store = store,
                            noteId = id,
                            controller = controller,
                            dark = palette.dark,
                            editable = !note.readOnly,
                            modifier = Modifier.fillMaxSize(),
                            activeScope = { model.openNoteId == id },
                            onEvent = { event -> noteEditorEvent(event, state, spelling, grammar, model, unreadable, scope, context) },
                        )
                        // The stored text stands in while the page loads, when nothing newer waits.
                        if (supported && !controller.ready && previewSafe.value) {
                            NText(notePreview(note.content, 4000), 15, palette.text, modifier = Modifier.fillMaxSize().padding(20.dp))
                        }
                    }
                },
            )
            GrammarSheet(state, onAction)
            NoteStepSheet(editorModel, state, onAction) {
                when (it) {
                    EditorPage.Versions, EditorPage.Properties -> state.page = it
                    else -> grammar.ask()
                }
            }
        }
    }
}

/** One event of the editor page: the title typed in it, attachments, spelling and grammar. */
private fun noteEditorEvent(
    event: JSONObject,
    state: EditorUiState,
    spelling: NoteSpelling,
    grammar: NoteGrammar,
    model: AppViewModel,
    unreadable: String,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
) {
    when (event.optString("type")) {
        // Attachment taps save or copy the file off the main thread.
        "attachment" -> scope.launch {
            try {
                withContext(Dispatchers.IO) { noteFileAction(context, event) }
            } catch (e: Exception) {
                model.setError(e.message ?: unreadable)
            }
        }
        "titleChanged" -> state.draftTitle = event.optString("title")
        "spellCheck" -> spelling.check(event)
        "spelling" -> {
            state.spelling = spelling.card(event)
            state.page = EditorPage.Spelling
        }
        // The page answers grammarText with the note's blocks, and grammarMarks with how many
        // marks it placed.
        "grammarText" -> grammar.offer(event)
        "grammarMarks" -> grammar.marked(event.optInt("count"))
    }
}

/**
 * The note's own sheets: its actions ("more"; [open] opens the versions or properties page, or the
 * grammar review), the folders it can move to ("move") and the flows a card of it can go to
 * ("card").
 */
@Composable
private fun NoteStepSheet(
    model: EditorModel,
    state: EditorUiState,
    onAction: (String, Any?, JSONObject) -> Unit,
    open: (EditorPage?) -> Unit,
) {
    val close = { state.noteSheet = "" }
    val step: (Any?, Any?, Any?) -> Unit = { route, value, extra -> onAction(route as String, value, extra as JSONObject) }
    when (state.noteSheet) {
        "more" -> ActionSheet(
            title = displayTitle(model.note.title),
            onDismiss = close,
            primary = listOf(
                LibraryAction(EditorPage.Properties.icon, label = et(EditorPage.Properties.es, EditorPage.Properties.en), click = { close(); open(EditorPage.Properties) }),
                LibraryAction(EditorPage.Versions.icon, label = et(EditorPage.Versions.es, EditorPage.Versions.en), click = { close(); open(EditorPage.Versions) }),
                LibraryAction("spellcheck", label = et("Revisar gramática y estilo", "Review grammar and style"), click = { close(); open(null) }),
                LibraryAction("drive_file_move", L.Move, click = { state.noteSheet = "move" }),
                LibraryAction("view_kanban", L.CreateCard, click = {
                    state.cardTitle = model.note.title
                    onAction("loadFlows", null, JSONObject())
                    state.noteSheet = "card"
                }),
            ),
        )
        "move" -> HalfSheet(title = t(L.Move), onDismiss = close) {
            val row = NoteStepSheetLambda3ItemContent(model.folders, step, close)
            LazyColumn { items(model.folders.size) { row(this, it) } }
        }
        "card" -> HalfSheet(title = t(L.ChooseFlow), onDismiss = close) {
            if (model.flows.isEmpty()) {
                NText(t(if (model.flowsLoading) L.LoadingFlows else L.NoFlows), 14, LocalNotesPalette.current.sec, modifier = Modifier.padding(20.dp))
            }
            val row = NoteStepSheetLambda4ItemContent(model.flows, step, state, close)
            LazyColumn { items(model.flows.size) { row(this, it) } }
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

/**
 * The opened task's properties, as a note's sit under its title. The task's row is kept composed
 * while they show, so their editor, which takes the list's room, does not lose them.
 */
@Composable
internal fun OpenedTaskProperties(task: TaskItem) {
    val container = LocalPinnableContainer.current
    DisposableEffect(container) {
        val handle = container?.pin()
        onDispose { handle?.release() }
    }
    EntityProperties(PropertyEntity("task", task.id), "summary")
}
