/*
 * The pieces EntityNoteEditor lays out: EditorSurface frames the screen (header, head slot, the
 * editor body, foot, the editing bar, notices and the sheet of the open EditorPage),
 * EntityNoteContent is the header with its lifecycle and leave handling, EntityNoteOverlay is the
 * editor page itself (a WebView over the entity's journal, its events routed to
 * handleEditorEvent) with the spelling card and the transcript player over it, EntityTitleField
 * edits the title, and EditorSelectionMenu fills the WebView's text-selection toolbar. Every
 * choice goes out through the one onAction callback, which ends in act.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EditorDocumentView
import com.alrerix.android.editor.EditorMenuItem
import com.alrerix.android.editor.EntityBodyJournal
import com.alrerix.android.editor.EntityBodySession
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The editor screen's frame. [content] is the header, [head] sits above the body and folds away
 * once the body is scrolled, [overlay] is the body. While [properties] is open it takes the
 * body's place. The open page's sheet, the notice and the editing bar are drawn from [state];
 * the versions and conflict pages read [model]. Back closes the open page first, then leaves
 * editing, then closes the editor.
 */
@Composable
internal fun EditorSurface(
    model: EditorModel,
    state: EditorUiState,
    onAction: (String, Any?, JSONObject) -> Unit,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
    scroll: EditorBodyScroll? = null,
    head: (@Composable ColumnScope.() -> Unit)? = null,
    properties: (@Composable () -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    foot: (@Composable ColumnScope.() -> Unit)? = null,
    showFoot: (() -> Unit)? = null,
    overlay: @Composable () -> Unit,
) {
    val p = LocalNotesPalette.current
    val back = if (state.editing) EditorPage.Editing else EditorPage.Reading
    val sheetOpen = state.page != EditorPage.Reading && state.page != EditorPage.Editing
    BackHandler {
        when {
            state.inputFunction != null -> state.inputFunction = null
            sheetOpen -> leavePage(state, onAction)
            state.page == EditorPage.Editing -> actEditorSurface(onAction, "done")
            // A page that never became ready has nothing to flush.
            model.ready -> actEditorSurface(onAction, "close")
            else -> onClose()
        }
    }
    // Passing notices clear themselves; error notices and notices with an action stay.
    LaunchedEffect(state.notice, state.noticeAction, state.noticeError) { clearNoticeAfterDelay(state) }

    Box(Modifier.fillMaxSize().background(p.canvas)) {
        Column(Modifier.fillMaxSize()) {
            content()
            if (state.page == EditorPage.Properties && properties != null) {
                Box(Modifier.weight(1f).fillMaxWidth()) { properties() }
            } else {
                // The head folds away while the body is scrolled down or typed in.
                val folded = state.editing || (scroll != null && scroll.offset() > 0)
                if (head != null) {
                    AnimatedVisibility(!folded) {
                        Column(
                            Modifier.fillMaxWidth().draggable(
                                rememberDraggableState { delta -> scroll?.by(-delta) },
                                Orientation.Vertical,
                                onDragStopped = { velocity -> scroll?.fling(-velocity) },
                            ),
                        ) { head() }
                    }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) { overlay() }
                if (model.error.isNotBlank()) {
                    NText(
                        et("No se pudo guardar. Lo que ya estaba guardado se conserva.", "Could not save. What was already saved is kept."),
                        13, p.err, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                    )
                }
                if (state.page == EditorPage.Editing) {
                    EditingBar(state, onAction, onMore)
                } else if (foot != null && !state.editing) {
                    Column(Modifier.fillMaxWidth()) { foot() }
                }
            }
            if (state.notice.isNotBlank()) {
                val action = state.noticeAction
                InlineNotice(
                    body = state.notice,
                    tone = if (state.noticeError) NoticeTone.Error else NoticeTone.Info,
                    actionLabel = action?.first,
                    onAction = action?.let { { state.notice = ""; it.second() } },
                    onDismiss = { state.notice = "" },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
        PageSheet(model, state, onAction, back)
        InputSheet(state, onAction)
        if (state.confirmAudioDelete) {
            HalfSheet(
                title = et("¿Borrar el audio?", "Delete the audio?"),
                onDismiss = { state.confirmAudioDelete = false },
            ) {
                NText(
                    et("El texto se queda en la nota; el audio deja de poder escucharse.", "The text stays in the note; the audio can no longer be played."),
                    14, p.sec, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SecondaryButton(t(L.Cancel), Modifier.weight(1f)) { state.confirmAudioDelete = false }
                    PrimaryButton(et("Borrar el audio", "Delete the audio"), Modifier.weight(1f)) {
                        state.confirmAudioDelete = false
                        onAction("AND-1271", true, JSONObject())
                    }
                }
            }
        }
    }
}

/** Closes the open page: block and table pages drop their selection ring, the viewer its gallery. */
private fun leavePage(state: EditorUiState, onAction: (String, Any?, JSONObject) -> Unit) {
    when (state.page) {
        EditorPage.Block, EditorPage.Table -> onAction("ring", false, JSONObject())
        EditorPage.Viewer -> {
            actEditorSurface(onAction, "closeGallery")
            return
        }
        EditorPage.Spelling -> {
            state.spelling = null
            state.link = null
        }
        else -> Unit
    }
    state.page = if (state.editing) EditorPage.Editing else EditorPage.Reading
}

/** The bar under the body while editing: undo, redo, format, insert, more and done. */
@Composable
private fun EditingBar(state: EditorUiState, onAction: (String, Any?, JSONObject) -> Unit, onMore: (() -> Unit)?) {
    val p = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().background(p.surface).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TouchIcon("undo", et("Deshacer", "Undo"), enabled = state.canUndo, onClick = { actEditorSurface(onAction, "undo") })
        TouchIcon("redo", et("Rehacer", "Redo"), enabled = state.canRedo, onClick = { actEditorSurface(onAction, "redo") })
        TouchIcon(EditorPage.Format.icon, et(EditorPage.Format.es, EditorPage.Format.en), onClick = { state.page = EditorPage.Format })
        TouchIcon(EditorPage.Insert.icon, et(EditorPage.Insert.es, EditorPage.Insert.en), onClick = { state.page = EditorPage.Insert })
        if (onMore != null) TouchIcon("more_horiz", t(L.More), onClick = onMore)
        Box(Modifier.weight(1f))
        TouchIcon("check", et("Listo", "Done"), color = p.primary, onClick = { actEditorSurface(onAction, "done") })
    }
}

/** The sheet of the open page; Reading, Editing and Properties have none. */
@Composable
private fun PageSheet(
    model: EditorModel,
    state: EditorUiState,
    onAction: (String, Any?, JSONObject) -> Unit,
    back: EditorPage,
) {
    val p = LocalNotesPalette.current
    val page = state.page
    val dismiss = { leavePage(state, onAction) }
    when (page) {
        EditorPage.Reading, EditorPage.Editing, EditorPage.Properties -> Unit
        EditorPage.Versions -> HalfSheet(title = et(page.es, page.en), onDismiss = dismiss, scrollable = true) {
            if (model.versions.isEmpty()) {
                NText(et("Todavía no hay versiones guardadas.", "No saved versions yet."), 14, p.sec, modifier = Modifier.padding(20.dp))
            }
            model.versions.forEachIndexed { index, version ->
                SheetRow(
                    icon = "history",
                    title = displayTitle(version.title),
                    detail = android.text.format.DateUtils.getRelativeTimeSpanString(version.createdAt).toString(),
                    selected = index == state.selectedVersion && model.versionReady,
                ) { onAction("version", version.id, JSONObject()) }
            }
            if (model.versionReady) {
                NText(notePreview(model.versionText, 600), 14, p.text, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SecondaryButton(et("Copiar", "Copy"), Modifier.weight(1f)) { actEditorSurface(onAction, "AND-131") }
                    PrimaryButton(et("Restaurar", "Restore"), Modifier.weight(1f)) { actEditorSurface(onAction, "AND-132") }
                }
            }
        }
        EditorPage.Conflict -> HalfSheet(title = et(page.es, page.en), onDismiss = dismiss, scrollable = true) {
            NText(
                et("Esta nota cambió en otro dispositivo mientras la editabas.", "This note changed on another device while you were editing it."),
                14, p.sec, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            if (model.conflictAvailable) {
                NText(notePreview(model.remoteText, 600), 14, p.text, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            }
            if (model.conflictChoices) {
                SheetRow("person", et("Quedarme con lo mío", "Keep mine")) { actEditorSurface(onAction, "AND-127") }
                SheetRow("devices", et("Usar la otra versión", "Use the other version")) { actEditorSurface(onAction, "AND-128") }
                SheetRow("call_merge", et("Conservar las dos", "Keep both")) { actEditorSurface(onAction, "AND-126") }
            }
        }
        EditorPage.Outline -> HalfSheet(title = et(page.es, page.en), onDismiss = dismiss, scrollable = true) {
            if (!state.outlineRead) {
                NText(et("Leyendo el índice…", "Reading the outline…"), 14, p.sec, modifier = Modifier.padding(20.dp))
            } else if (state.outline.isEmpty()) {
                NText(et("Esta nota no tiene títulos.", "This note has no headings."), 14, p.sec, modifier = Modifier.padding(20.dp))
            }
            state.outline.forEach { heading ->
                Box(Modifier.padding(start = ((heading.level - 1) * 12).dp)) {
                    SheetRow("title", heading.title) {
                        onAction("jump", heading.pos, JSONObject())
                        state.page = back
                    }
                }
            }
        }
        EditorPage.Search -> HalfSheet(title = et(page.es, page.en), onDismiss = {
            actEditorSurface(onAction, "clearSearch")
            dismiss()
        }) {
            NexusSearchField(
                state.query,
                { query ->
                    state.query = query
                    onAction("search", query, JSONObject())
                },
                et("Buscar en la nota", "Search the note"),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            if (state.query.isNotEmpty()) {
                NText(
                    if (state.searchCount == 0) et("Sin resultados", "No results")
                    else et("{0} de {1}", "{0} of {1}", state.searchIndex + 1, state.searchCount),
                    13, p.sec, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                )
            }
        }
        EditorPage.CoverFrame -> {
            val raw = remember(model.note.metadata) {
                runCatching { JSONObject(model.note.metadata).optString("cover") }.getOrDefault("")
            }
            val cover = noteCover(model.note.metadata) as? NoteCover.Image
            if (cover == null) {
                LaunchedEffect(Unit) { state.page = EditorPage.Reading }
            } else {
                HalfSheet(title = et(page.es, page.en), onDismiss = dismiss) {
                    CoverFrameSheet(raw, cover) { framed ->
                        onAction("coverFrame", framed, JSONObject())
                        state.page = EditorPage.Reading
                    }
                }
            }
        }
        EditorPage.Spelling -> if (state.spelling == null && state.link != null) {
            val href = state.link?.optString("href").orEmpty()
            HalfSheet(title = et(page.es, page.en), onDismiss = dismiss) {
                NText(href, 14, p.primary, maxLines = 2, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
                SheetRow("open_in_new", et("Abrir el enlace", "Open the link")) { actEditorSurface(onAction, "AND-095") }
                SheetRow("content_copy", et("Copiar el enlace", "Copy the link")) { actEditorSurface(onAction, "AND-096") }
                SheetRow("edit", et("Cambiar el enlace", "Change the link")) { actEditorSurface(onAction, "AND-094") }
            }
        }
        else -> HalfSheet(title = et(page.es, page.en), onDismiss = dismiss, scrollable = true) {
            if (page == EditorPage.Viewer && state.galleryLabel.isNotBlank()) {
                NText(state.galleryLabel, 13, p.sec, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            }
            FunctionRows(model.functions.filter { it.screen == page.slug && it.onPhone }, onAction)
        }
    }
}

/** The editor functions of one page; one blocked by an account dependency shows why and is off. */
@Composable
private fun FunctionRows(functions: List<EditorFunction>, onAction: (String, Any?, JSONObject) -> Unit) {
    val p = LocalNotesPalette.current
    if (functions.isEmpty()) {
        NText(et("Nada que hacer aquí en el teléfono.", "Nothing to do here on the phone."), 14, p.sec, modifier = Modifier.padding(20.dp))
    }
    functions.forEach { function ->
        val reason = dependencyReason(function.dependency)
        SheetRow(
            icon = "chevron_right",
            title = stringResource(function.labelResource),
            detail = reason,
            enabled = reason == null,
        ) { actEditorSurface(onAction, function.id) }
    }
}

/** One tappable sheet line: icon, title, an optional detail under it, a check when [selected]. */
@Composable
private fun SheetRow(
    icon: String,
    title: String,
    detail: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 20, if (enabled) p.sec else p.ter)
        Column(Modifier.weight(1f)) {
            NText(title, 15, if (enabled) p.text else p.ter, maxLines = 2)
            if (detail != null) NText(detail, 13, p.ter, maxLines = 2)
        }
        if (selected) Symbol("check", 20, p.primary)
    }
}

/**
 * The choices act reads as inputChoice for the functions that take one, by function number; the
 * order is the order act indexes.
 */
private val INPUT_CHOICES = mapOf(
    83 to listOf("Geist" to "Geist", "Serif" to "Serif", "Geist Mono" to "Geist Mono"),
    84 to listOf("Pequeño" to "Small", "Normal" to "Normal", "Grande" to "Large"),
    85 to listOf("Compacto" to "Compact", "Normal" to "Normal", "Amplio" to "Relaxed"),
    175 to listOf("Izquierda" to "Left", "Centro" to "Center", "Derecha" to "Right"),
    186 to listOf("Suma" to "Sum", "Promedio" to "Average", "Mínimo" to "Min", "Máximo" to "Max", "Cuenta" to "Count"),
    187 to listOf("Número" to "Number", "Moneda" to "Currency", "Porcentaje" to "Percent", "Fecha" to "Date"),
    189 to listOf("Ascendente" to "Ascending", "Descendente" to "Descending"),
    1262 to listOf("Consejo" to "Tip", "Información" to "Info"),
    1263 to listOf("80" to "80", "120" to "120", "200" to "200", "280" to "280"),
) + listOf(171, 173, 190, 191, 192).associateWith { listOf("Antes" to "Before", "Después" to "After") }

/** The value sheet of a function that asks for one; applying sends "input" with its choice. */
@Composable
private fun InputSheet(state: EditorUiState, onAction: (String, Any?, JSONObject) -> Unit) {
    val function = state.inputFunction ?: return
    val p = LocalNotesPalette.current
    val number = function.id.substringAfter('-').toIntOrNull()
    HalfSheet(title = stringResource(function.labelResource), onDismiss = { state.inputFunction = null }) {
        OutlinedTextField(
            value = state.input,
            onValueChange = { state.input = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        INPUT_CHOICES[number]?.forEachIndexed { index, (es, en) ->
            SheetRow("radio_button_unchecked", et(es, en), selected = state.inputChoice == index) { state.inputChoice = index }
        }
        Box(Modifier.padding(16.dp)) {
            PrimaryButton(et("Aplicar", "Apply"), Modifier) {
                state.inputFunction = null
                onAction(
                    "input",
                    state.input,
                    JSONObject().put("function", function.id).put("choice", state.inputChoice),
                )
            }
        }
        NText(function.description, 12, p.ter, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
    }
}

/**
 * The header of the entity editor, with every button routed through act. It also pauses the
 * transcript player and flushes the page on stop and on leaving, and keeps a version of the body
 * when the editor leaves with changes. The title shows in the header only when there is no head.
 */
@Composable
internal fun EntityNoteContent(
    context: String,
    title: String,
    state: EditorUiState,
    controller: EditorController,
    onRename: ((String) -> Unit)?,
    journal: EntityBodyJournal,
    changed: MutableState<Boolean>,
    kept: MutableState<String>,
    ctx: Context,
    kind: String,
    entityId: String,
    onClose: () -> Unit,
    versions: MutableState<List<EntityVersion>>,
    versionReady: MutableState<Boolean>,
    versionText: MutableState<String>,
    codeLanguage: String,
    codeContext: Context,
    selectedVersionId: MutableState<String?>,
    scope: CoroutineScope,
    session: EntityBodySession,
    onEmbed: State<((String, String?) -> Unit)?>,
    spelling: NoteSpelling,
    host: TranscriptAudioHost,
    functions: List<EditorFunction>,
    pendingPick: MutableState<String>,
    pictureLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onMore: (() -> Unit)?,
    head: (@Composable ColumnScope.(EntityHeadScope) -> Unit)?,
) {
    val run: (String, Any?, JSONObject) -> Unit = { id, value, extra ->
        act(
            ctx, title, state, controller, session, host, functions, onClose, onRename, journal,
            kind, entityId, changed, kept, versions, selectedVersionId, versionText, versionReady,
            codeLanguage, codeContext, scope, onEmbed, spelling, pictureLauncher, pendingPick, id, value, extra,
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, controller) { observeLifecycle(lifecycle, state, controller) }
    // A second keep after "close" finds nothing pending and keeps nothing.
    DisposableEffect(journal) {
        onDispose { keepOnLeave(journal, ctx, kind, entityId, title, changed, kept) }
    }
    EntityEditorHeader(
        context = context,
        title = state.draftTitle ?: title,
        onBack = { actEditorSurface(run, "close") },
        onVersions = { state.page = EditorPage.Versions },
        onAssistant = { syncAssistantPage(state, run) },
        onEdit = { actEditorSurface(run, if (state.page == EditorPage.Editing) "done" else "AND-135") },
        onMore = onMore,
        showTitle = head == null,
    )
}

/**
 * The editor page over the entity's journal, rebuilt when the session opens a new journal. Its
 * events go to handleEditorEvent; the spelling card and the transcript player lie over it.
 */
@Composable
internal fun EntityNoteOverlay(
    session: EntityBodySession,
    journal: EntityBodyJournal,
    controller: EditorController,
    palette: NotesPalette,
    state: EditorUiState,
    changed: MutableState<Boolean>,
    saveFailed: String,
    codeLanguage: String,
    codeContext: Context,
    onAssistant: (context: String, selection: String, selectionSource: String) -> Unit,
    scope: CoroutineScope,
    ctx: Context,
    spelling: NoteSpelling,
    onAction: (String, Any?, JSONObject) -> Unit,
    host: TranscriptAudioHost,
    title: String,
) {
    Box(Modifier.fillMaxSize()) {
        key(journal) {
            EditorDocumentView(
                document = { journal },
                controller = controller,
                dark = palette.dark,
                // After "done" the page is back on Reading while editing stays set, so both decide.
                editable = state.editing && state.page != EditorPage.Reading,
                modifier = Modifier.fillMaxSize(),
                onEvent = { event ->
                    handleEditorEvent(
                        controller, palette, state, spelling, title, codeContext, ctx, host, scope, session,
                        changed, onAssistant, onAction, saveFailed, codeLanguage, event,
                    )
                },
            )
        }
        SpellingCard(state, onAction)
        state.player?.let { player ->
            TranscriptPlayerBar(player, { host.close() }, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * The entity's title as an editable line. Each change goes out as the "title" action; the
 * editor commits it after a pause in typing.
 */
@Composable
internal fun EntityTitleField(
    model: EditorModel,
    state: EditorUiState,
    onAction: (String, Any?, JSONObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalNotesPalette.current
    val value = state.draftTitle ?: model.note.title
    BasicTextField(
        value = value,
        onValueChange = { onAction("title", it, JSONObject()) },
        textStyle = TextStyle(color = p.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
        cursorBrush = SolidColor(p.primary),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { field ->
            Box {
                if (value.isEmpty()) NText(t(L.Untitled), 24, p.ter, FontWeight.SemiBold)
                field()
            }
        },
    )
}

/**
 * Fills the WebView's text-selection toolbar: a selection can go to the assistant, or, where
 * [linking] is offered, be linked to a note; a bare cursor offers pasting without format.
 */
@Composable
internal fun EditorSelectionMenu(
    controller: EditorController,
    state: EditorUiState,
    onAction: (String, Any?, JSONObject) -> Unit,
    linking: Boolean,
) {
    val ask = et("Pedir ayuda a tu IA", "Ask your AI")
    val link = et(EditorPage.Link.es, EditorPage.Link.en)
    val paste = et("Pegar sin formato", "Paste without format")
    SideEffect {
        controller.selectionMenu = listOfNotNull(
            EditorMenuItem(ask, closes = true) { syncAssistantPage(state, onAction) },
            if (linking) EditorMenuItem(link, closes = true) { state.page = EditorPage.Link } else null,
        )
        controller.cursorMenu = listOf(
            EditorMenuItem(paste, closes = true) { actEditorSurface(onAction, "AND-118") },
        )
        controller.refreshMenu()
    }
}

/**
 * Scrolls the editor page itself: by and fling move the WebView (kept inside its content),
 * offset is how far it is scrolled and page its height, both in px.
 */
@Composable
internal fun rememberNoteBodyScroll(controller: EditorController): EditorBodyScroll = remember(controller) {
    EditorBodyScroll(
        by = { dy ->
            controller.view?.let { view ->
                val content = (controller.pageHeight * view.resources.displayMetrics.density).roundToInt()
                val end = (content - view.height).coerceAtLeast(0)
                view.scrollTo(view.scrollX, (view.scrollY + dy.roundToInt()).coerceIn(0, end))
            }
        },
        fling = { velocity -> controller.view?.flingScroll(0, velocity.roundToInt()) },
        offset = { controller.scrollY },
        page = { controller.view?.height ?: 0 },
    )
}

/** The palette's colours as CSS colours for the editor page's "skin" command. */
internal fun editorSkin(palette: NotesPalette): JSONObject = JSONObject()
    .put("name", palette.skin.name)
    .put("dark", palette.dark)
    .put("canvas", css(palette.canvas))
    .put("surface", css(palette.surface))
    .put("text", css(palette.text))
    .put("secondary", css(palette.sec))
    .put("tertiary", css(palette.ter))
    .put("primary", css(palette.primary))
    .put("selection", css(palette.selection))
    .put("edge", css(palette.edge))
    .put("error", css(palette.err))

/** #rrggbb, or rgba(...) when the colour is not opaque. */
private fun css(color: Color): String {
    val argb = color.toArgb()
    val alpha = (argb ushr 24) and 0xFF
    return if (alpha == 0xFF) String.format("#%06X", argb and 0xFFFFFF)
    else "rgba(${(argb shr 16) and 0xFF},${(argb shr 8) and 0xFF},${argb and 0xFF},${"%.3f".format(java.util.Locale.ROOT, alpha / 255f)})"
}

/** Shows the keyboard for this view (taking focus first), or hides it. */
internal fun View.editorKeyboard(show: Boolean) {
    val keyboard = context.getSystemService(InputMethodManager::class.java) ?: return
    if (show) {
        requestFocus()
        keyboard.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    } else {
        keyboard.hideSoftInputFromWindow(windowToken, 0)
    }
}
