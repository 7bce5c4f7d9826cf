/*
 * Shows the editor for one entity's note body, wiring an EditorController, an EntityBodySession
 * and an EditorUiState into EditorSurface. The session keeps local edits in a journal file for
 * this kind and id, and saves them through onPersist. Effects wait for controller.ready before
 * sending commands: flush or resume, compare on conflict, skin and autocomplete. All menu, title
 * and surface actions go through one onAction lambda that forwards to act. The state objects are
 * remembered per entityId, so opening another entity resets them.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.assistant.AssistantEditorBridge
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodyJournal
import com.alrerix.android.editor.EntityBodySession
import com.alrerix.android.editor.EntityJournals
import com.alrerix.android.i18n.CodeText
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screens and ids that entityEditorFunctions removes from the list; "portada" is kept only when
 * the cover flag is set.
 */
private val NOTE_ONLY_SCREENS = setOf("portada", "propiedades", "paneles", "conflicto", "enlazar")
private val NOTE_ONLY_IDS = setOf(
    "AND-073", "AND-074", "AND-083", "AND-084", "AND-085", "AND-086",
    "AND-133", "AND-136", "AND-195", "AND-845", "AND-846", "AND-847",
)

/**
 * onPersist gets the text, a base and a done callback from the session. properties gets a lambda
 * that returns to the Reading page. head gets an EntityHeadScope built below.
 */
@Composable
fun EntityNoteEditor(
    kind: String,
    entityId: String,
    title: String,
    body: String,
    context: String,
    onPersist: (text: String, base: String, done: () -> Unit) -> Unit,
    onClose: () -> Unit,
    onAssistant: (context: String, selection: String, selectionSource: String) -> Unit,
    onRename: ((String) -> Unit)? = null,
    head: (@Composable ColumnScope.(EntityHeadScope) -> Unit)? = null,
    properties: (@Composable (() -> Unit) -> Unit)? = null,
    foot: (@Composable ColumnScope.() -> Unit)? = null,
    showFoot: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    openOnProperties: Boolean = false,
    cover: String? = null,
    icon: String? = null,
    onCover: ((String, String?) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val palette = LocalNotesPalette.current
    val scope = rememberCoroutineScope()

    // The editor starts on Properties only when it is asked to and a properties slot exists.
    // Otherwise it starts on Reading.
    val state = remember(entityId) {
        EditorUiState(
            if (openOnProperties && properties != null) EditorPage.Properties else EditorPage.Reading,
        )
    }
    // This effect is keyed only on the flag, so it runs on entry and again only when the flag
    // changes. It moves the page to Properties only from Reading and leaves every other page
    // alone.
    LaunchedEffect(openOnProperties) {
        if (openOnProperties && properties != null && state.page == EditorPage.Reading) {
            state.page = EditorPage.Properties
        }
    }
    // The key uses whether onCover is null, not the lambda itself, so a new lambda on each
    // recomposition does not rebuild the function list.
    val functions = remember(ctx, onCover != null) { entityEditorFunctions(ctx, onCover != null) }

    // The session is built once per entity, so it calls onPersist through this updated reference
    // to always reach the newest callback.
    val persistLatest by rememberUpdatedState(onPersist)
    val mainHandler = remember { android.os.Handler(android.os.Looper.getMainLooper()) }
    val journalFile = remember(kind, entityId) { entityJournalFile(ctx, kind, entityId) }
    val session = remember(entityId) {
        // The last argument runs the session's callbacks on the main looper.
        EntityBodySession(
            "$kind:$entityId",
            title,
            journalFile,
            body,
            { text, base, done -> persistLatest(text, base, done) },
            { block -> mainHandler.post { block() } },
        )
    }
    // Called once, on the IO dispatcher, when the editor enters composition. Its result is not
    // used here.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            CaptureRuntime.owner(ctx)
        }
    }
    val version = session.version
    // A change in session.version gives a new EditorController. Effects keyed on controller.ready,
    // and the lifecycle observer, then attach to the new one.
    val controller = remember(entityId, version) { EditorController() }
    val journal = session.journal
    val conflict = session.conflict

    val updatedFromOtherDevice = et(
        "Se actualizó con los cambios de otro dispositivo.",
        "Updated with the changes from another device.",
    )
    // Runs again whenever the body parameter changes. The notice is shown only when
    // session.rowChanged reports the change.
    LaunchedEffect(body) {
        if (session.rowChanged(body)) state.notice = updatedFromOtherDevice
    }

    // Once the controller is ready, steps still in the journal are flushed first. The session is
    // resumed only when the journal has no steps.
    LaunchedEffect(controller.ready) {
        if (!controller.ready) return@LaunchedEffect
        if (journal.hasSteps()) {
            controller.command("flush")
        } else {
            session.resume()
        }
    }
    // The conflict text is sent for comparison only while the Conflict page is open and the
    // controller is ready. A new conflict string while on that page sends it again.
    LaunchedEffect(state.page, conflict, controller.ready) {
        if (state.page == EditorPage.Conflict && controller.ready) {
            conflict?.let { controller.command("compare", it) }
        }
    }

    val es = LocalConfiguration.current.locales[0].language == "es"
    val codeLanguage = LocalConfiguration.current.locales[0].language
    val codeContext = LocalContext.current
    val saveFailed = pickLabel(
        codeLanguage,
        codeContext,
        "No se pudo guardar. Lo que ya estaba guardado se conserva. Vuelve a tocar para continuar.",
        "Could not save. What was already saved is kept. Tap again to continue.",
    )
    // The version list, selection, text and readiness are per entity. They are filled by
    // loadVersions and act and read by the model below.
    val versions = remember(entityId) { mutableStateOf<List<EntityVersion>>(emptyList()) }
    val selectedVersionId = remember(entityId) { mutableStateOf<String?>(null) }
    val versionText = remember(entityId) { mutableStateOf("") }
    val versionReady = remember(entityId) { mutableStateOf(false) }
    val overlayOpen = remember(entityId) { mutableStateOf(false) }
    val kept = remember(entityId) { mutableStateOf("") }
    // Runs each time the page switches to Versions, so the history is loaded again on every visit.
    LaunchedEffect(state.page) {
        if (state.page != EditorPage.Versions) return@LaunchedEffect
        loadVersions(
            scope,
            ctx,
            kind,
            entityId,
            versions,
            versionReady,
            state,
            codeLanguage,
            codeContext,
            kept,
            selectedVersionId,
            controller,
            versionText,
        )
    }

    // Gives a pending flush 20 s before the save is reported as failed.
    LaunchedEffect(state.afterFlush) {
        val pending = state.afterFlush ?: return@LaunchedEffect
        delay(20_000)
        // The check compares by identity. A newer afterFlush restarts this effect and cancels the
        // old delay. The save fails only if the same pending value is still there after 20 s.
        if (state.afterFlush === pending) state.failSave(saveFailed)
    }

    // Commits the edited title after a short pause in typing.
    LaunchedEffect(state.draftTitle) {
        // Each change to draftTitle restarts the effect. The title is therefore committed 800 ms
        // after the last change, and only when a head slot exists.
        if (head != null && state.draftTitle != null) {
            delay(800)
            state.commitTitle(title, onRename)
        }
    }

    val latestController by rememberUpdatedState(controller)
    val transcriptHost = remember(entityId) {
        // The host lives per entity but sends commands through latestController, so they reach the
        // controller that is current at call time.
        TranscriptAudioHost(
            context = ctx,
            scope = scope,
            state = state,
            command = { name, payload -> latestController.command(name, payload) },
            rows = { revision -> entityTranscriptRows(ctx, kind, entityId, revision) },
            noteAudio = { null },
            title = { title },
            deleteRecording = { url ->
                val payload = org.json.JSONObject()
                    .put("audioUrl", url)
                    .put("bodyProtocol", 1)
                entityRemoteId(ctx, kind, entityId)?.let { entityId ->
                    payload.put(
                        "entity",
                        org.json.JSONObject()
                            .put("module", entityTranscriptModule(kind))
                            .put("entityId", entityId),
                    )
                }
                com.alrerix.android.net.ConvexClient.mutationObject(
                    ctx,
                    "audioDeletion:deleteRecording",
                    payload,
                    com.alrerix.android.capture.CaptureRuntime.owner(ctx),
                )
                Unit
            },
        )
    }
    // The host is closed when the entity changes or the editor leaves composition.
    DisposableEffect(transcriptHost) { onDispose { transcriptHost.close() } }

    val spellingController by rememberUpdatedState(controller)
    // Spelling commands go through the updated controller reference, just as the transcript host's
    // do.
    val spelling = remember(entityId) {
        NoteSpelling(ctx, scope) { name, payload, extra -> spellingController.command(name, payload, extra) }
    }
    DisposableEffect(spelling) { onDispose { spelling.close() } }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on controller, so a controller replaced after a version change is removed as an
    // observer and the new one is added.
    DisposableEffect(lifecycle, controller) {
        lifecycle.addObserver(controller)
        onDispose { lifecycle.removeObserver(controller) }
    }

    // The picker result is handled later, so it reads onCover through this state to use the newest
    // callback.
    val coverCallback = rememberUpdatedState(onCover)
    val pickCover = remember(entityId) { mutableStateOf("") }
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        onPictureChosen(scope, pickCover, state, ctx, coverCallback, codeLanguage, codeContext, uri)
    }

    // The selection menu, the title field and the surface all send actions through this one
    // lambda. It passes the whole editor context on to act.
    val onAction: (String, Any?, JSONObject) -> Unit = { r, payload, extra ->
        act(
            ctx, title, state, controller, session, transcriptHost, functions, onClose, onRename, journal,
            kind, entityId, overlayOpen, kept, versions, selectedVersionId, versionText, versionReady,
            codeLanguage, codeContext, scope, coverCallback, spelling, pickMedia, pickCover, r, payload, extra,
        )
    }
    EditorSelectionMenu(controller, state, onAction, false)

    // The note's document comes from the journal, not the body parameter.
    val document = journal.text
    val note = Note(
        entityId,
        title,
        document,
        null,
        icon,
        metadata = org.json.JSONObject().put("entityType", kind).let { rebuilt ->
            if (cover != null) rebuilt.put("cover", cover)
            rebuilt.toString()
        },
    )
    // The conflict text defaults to empty. Both conflict flags are true exactly when the session
    // reports a conflict.
    val model = EditorModel(
        note,
        functions,
        context,
        versions.value.map { it.version },
        versionText.value,
        versionReady.value,
        conflict.orEmpty(),
        conflict != null,
        conflictKind = "content",
        conflictChoices = conflict != null,
        ready = controller.ready,
        error = controller.error,
    )

    // The skin is sent again when the palette changes or the controller becomes ready.
    LaunchedEffect(palette, controller.ready) {
        if (controller.ready) controller.command("skin", extra = editorSkin(palette))
    }
    LaunchedEffect(AppSettings.autocomplete, controller.ready) {
        if (controller.ready) controller.command("autocompleteEnabled", AppSettings.autocomplete)
    }

    val content: @Composable () -> Unit = {
        EntityNoteContent(
            context, title, state, controller, onRename, journal, overlayOpen, kept, ctx, kind, entityId,
            onClose, versions, versionReady, versionText, codeLanguage, codeContext, selectedVersionId, scope,
            session, coverCallback, spelling, transcriptHost, functions, pickCover, pickMedia, onMore, head,
        )
    }
    // The head gets the title field and a way to open Properties. It can open the cover page only
    // when onCover is given: true selects tab 1, false selects tab 0.
    val headScope = EntityHeadScope(
        { modifier: Modifier -> EntityTitleField(model, state, onAction, modifier) },
        { state.page = EditorPage.Properties },
        if (onCover != null) { coverTab: Boolean ->
            state.coverTab = if (coverTab) 1 else 0
            state.page = EditorPage.Cover
        } else null,
    )
    val headSlot: (@Composable ColumnScope.() -> Unit)? =
        if (head == null) null else { { head(this, headScope) } }
    // The properties content closes itself by setting the page back to Reading.
    val propertiesSlot: (@Composable () -> Unit)? =
        if (properties == null) null else { { properties { state.page = EditorPage.Reading } } }
    // A body scroll is created only when a head slot is shown.
    val scroll = if (head != null) rememberNoteBodyScroll(controller) else null

    // The host shows the property editor that the entity's properties (head or page) request.
    PropertyEditorHost { EditorSurface(
        model,
        state,
        onAction,
        onClose,
        content = content,
        scroll = scroll,
        head = headSlot,
        properties = propertiesSlot,
        onMore = onMore,
        foot = foot,
        showFoot = showFoot,
        overlay = {
            EntityNoteOverlay(
                session, journal, controller, palette, state, overlayOpen, saveFailed, codeLanguage,
                codeContext, onAssistant, scope, ctx, spelling, onAction, transcriptHost, title,
            )
        },
    ) }
}

/*
 * Holds the entity note editor's helpers: bilingual notices and failures, loading and choosing
 * saved versions of the body, keeping a new version when the text changed, flushing the editor on
 * stop or dispose, and the picture picker. loadVersions reads versions off the main thread, stores
 * them in the shared states, records the newest content as the kept text and hands the chosen
 * version to pickVersion, which updates selection state and sends "compare" to the controller.
 * keepOnLeave later compares the body against that kept text. pickPicture must store the target
 * view in pending before launching, because onPictureChosen reads that slot when the picker
 * returns.
 */
/**
 * A null language fails here with a NullPointerException from the non-null assertion, before
 * CodeText is reached.
 */
internal fun pickLabel(
    language: String?,
    context: Context,
    spanish: String,
    english: String,
    vararg arguments: Any?,
): String = CodeText.pick(language!!, spanish, english, arrayOf(*arguments), context)

internal fun EditorUiState.showNotice(
    language: String,
    context: Context,
    spanish: String,
    english: String,
): Unit {
    // Sets the notice field rather than going through fail, unlike showFailure below.
    notice = pickLabel(language, context, spanish, english)
}

internal fun EditorUiState.showFailure(
    language: String,
    context: Context,
    spanish: String,
    english: String,
): Unit {
    fail(pickLabel(language, context, spanish, english))
}

private fun flushEditorThen(
    ui: EditorUiState,
    controller: EditorController,
    action: () -> Unit,
): Unit {
    // Hands flushThen the controller's readiness and a lambda sending "flush", with the action to
    // run afterwards.
    ui.flushThen(controller.ready, { controller.command("flush") }, action)
}

private fun pickVersion(
    ui: EditorUiState,
    controller: EditorController,
    selectedVersionId: MutableState<String?>,
    versionText: MutableState<String>,
    versionReady: MutableState<Boolean>,
    versions: MutableState<List<EntityVersion>>,
    chosen: EntityVersion,
): Unit {
    selectedVersionId.value = chosen.version.id
    versionText.value = chosen.content
    versionReady.value = true
    // indexOf gives -1 when the chosen version is not in the current list, and coerceAtLeast turns
    // that into 0, so the first entry is selected.
    ui.selectedVersion = versions.value.indexOf(chosen).coerceAtLeast(0)
    // The chosen version's full text goes to the controller with the "compare" command.
    controller.command("compare", chosen.content)
}

internal fun loadVersions(
    scope: CoroutineScope,
    context: Context,
    kind: String,
    entityId: String,
    versions: MutableState<List<EntityVersion>>,
    versionReady: MutableState<Boolean>,
    ui: EditorUiState,
    language: String,
    languageContext: Context,
    kept: MutableState<String>,
    selectedVersionId: MutableState<String?>,
    controller: EditorController,
    versionText: MutableState<String>,
): Job = scope.launch {
    try {
        val list = withContext(Dispatchers.IO) { readEntityVersions(context, kind, entityId) }
        // A null result means the versions are not available yet; an empty list instead reaches
        // the else branch and clears the selection.
        if (list == null) {
            versions.value = emptyList()
            versionReady.value = false
            ui.showNotice(
                language,
                languageContext,
                "Las versiones aparecen cuando termine de sincronizarse.",
                "Versions show up once it finishes syncing.",
            )
        } else {
            versions.value = list
            // The newest version becomes the kept baseline that keepOnLeave compares the body
            // against.
            list.firstOrNull()?.let { kept.value = it.content }
            // Keep the current selection when it still exists, else fall back to the newest version.
            val chosen = list.firstOrNull { candidate ->
                candidate.version.id == selectedVersionId.value
            } ?: list.firstOrNull()
            if (chosen != null) {
                pickVersion(ui, controller, selectedVersionId, versionText, versionReady, versions, chosen)
            } else {
                selectedVersionId.value = null
                versionReady.value = false
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the Job ends as cancelled instead of showing the
        // read-failure message.
        throw error
    } catch (error: Exception) {
        Log.e("EntityEditor", "Versions not read", error)
        ui.showFailure(
            language,
            languageContext,
            "No se pudieron leer las versiones. Revisa tu conexión y vuelve a intentarlo.",
            "Could not read the versions. Check your connection and try again.",
        )
    }
}

internal suspend fun keepCurrent(
    body: EntityBodyJournal,
    versions: MutableState<List<EntityVersion>>,
    context: Context,
    kind: String,
    entityId: String,
    title: String,
): Boolean {
    val text = body.text
    val previous = versions.value.firstOrNull()
    // Returns true without saving when entityNeedsVersion reports no change against the newest
    // version, so "nothing to keep" counts as success.
    if (!entityNeedsVersion(text, previous?.content)) return true
    return withContext(Dispatchers.IO) {
        saveEntityVersion(context, kind, entityId, title, text)
    }
}

// Snapshots the body once on leaving, if it changed since the last kept text.
internal fun keepOnLeave(
    body: EntityBodyJournal,
    context: Context,
    kind: String,
    entityId: String,
    title: String,
    pending: MutableState<Boolean>,
    kept: MutableState<String>,
) {
    val current = body.text
    // Skips when nothing is pending or the body equals the kept text. Clearing pending and
    // updating kept before the snapshot call means a second call sees no change and does not
    // snapshot again.
    if (!pending.value || current == kept.value) return
    val before = kept.value
    pending.value = false
    kept.value = current
    EntityVersionSnapshots.keep(context, kind, entityId, title, current, before)
}

internal fun EditorUiState.commitTitle(
    selectedTitle: String?,
    onRename: ((String) -> Unit)?,
): Unit {
    // Whitespace is trimmed first: a draft of "  Plan " with the selected title "Plan" gives
    // "Plan" and no rename, and a blank or null draft gives an empty name and no rename.
    val name = draftTitle?.trim().orEmpty()
    if (name.isNotEmpty() && name != selectedTitle) onRename?.invoke(name)
}

private fun EditorUiState.closeSpelling(): Unit {
    spelling = null
    // Returns to the editing or reading page, depending on whether editing is on.
    page = if (editing) EditorPage.Editing else EditorPage.Reading
}

internal fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    ui: EditorUiState,
    controller: EditorController,
): DisposableEffectResult {
    // On ON_STOP the player is paused even when the editor is not ready, but "flush" is sent only
    // when it is.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) ui.player?.pause()
        if (event == Lifecycle.Event.ON_STOP && controller.ready) {
            controller.command("flush")
        }
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
        // The observer is removed first, then one last flush is sent if the editor is ready, so
        // leaving the composition also saves pending edits.
        if (controller.ready) controller.command("flush")
    }
}

private fun onPictureChosen(
    scope: CoroutineScope,
    pending: MutableState<String>,
    ui: EditorUiState,
    context: Context,
    uris: State<((String, String) -> Unit)?>,
    language: String,
    languageContext: Context,
    uri: Uri?,
): Unit {
    val view = pending.value
    // The slot is cleared before the null check, so a cancelled pick (null uri) also leaves it
    // empty.
    pending.value = ""
    if (uri != null) scope.launch {
        readPictureAndSave(view, ui, context, uri, uris, language, languageContext)
    }
}

private fun pickPicture(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: MutableState<String>,
    ui: EditorUiState,
    language: String,
    context: Context,
    view: String,
): Unit {
    pending.value = view
    try {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } catch (error: Exception) {
        // The stored view is cleared again because no result will arrive to consume it.
        pending.value = ""
        Log.e("EntityEditor", "Picture picker not opened", error)
        ui.showFailure(
            language,
            context,
            "No se pudo completar la acción. Lo escrito sigue guardado.",
            "Could not complete the action. What you wrote stays saved.",
        )
    }
}

/*
 * Routes every editor action to the WebView-backed editor controller, the Compose UI state, the
 * note journal, the clipboard or the host callbacks, all from one `when` over the action id. The
 * raw id is read both as a string and, after removing an "AND-" prefix, as a function number, and
 * the first matching branch wins. Save paths run through flushThen so pending editor content is
 * flushed before the body key is compared and saved. Any exception thrown synchronously inside a
 * branch is logged and shown as a failure notice instead of reaching the caller.
 */
// Dispatches an editor action by its id, updating the UI state, the controller and the clipboard.
internal fun act(
    context: Context,
    clipLabel: String,
    uiState: EditorUiState,
    controller: EditorController,
    session: EntityBodySession,
    host: TranscriptAudioHost,
    functions: List<EditorFunction>,
    onDone: () -> Unit,
    onSave: ((String) -> Unit)?,
    journal: EntityBodyJournal,
    noteId: String,
    bodyKey: String,
    isDirty: MutableState<Boolean>,
    lastSaved: MutableState<String>,
    versions: MutableState<List<EntityVersion>>,
    versionId: MutableState<String?>,
    copyText: MutableState<String>,
    canCopy: MutableState<Boolean>,
    tag: String,
    noticeContext: Context,
    scope: CoroutineScope,
    onEmbed: State<((String, String?) -> Unit)?>,
    spelling: NoteSpelling,
    pictureLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingPick: MutableState<String>,
    id: String,
    value: Any?,
    options: JSONObject,
) {
    // Ids such as "close" give null here and fall through to the string branches; "AND-131" gives
    // 131. A bare numeric id such as "131" also parses, because removePrefix leaves it unchanged.
    val fnId = id.removePrefix("AND-").toIntOrNull()
    try {
        when {
            id == "close" -> {
                flushEditorThen(uiState, controller) {
                    // A version is kept only when the body changed since the last kept text
                    // (keepOnLeave checks isDirty and lastSaved, and updates both).
                    keepOnLeave(journal, context, noteId, bodyKey, clipLabel, isDirty, lastSaved)
                    // "close" and "done" share this path, but only "close" calls onDone after
                    // returning to Reading.
                    uiState.page = EditorPage.Reading
                    onDone()
                }
            }
            id == "done" -> {
                flushEditorThen(uiState, controller) {
                    keepOnLeave(journal, context, noteId, bodyKey, clipLabel, isDirty, lastSaved)
                    uiState.page = EditorPage.Reading
                }
            }
            // The version is looked up by the string form of value; no match, or a null value,
            // leaves the selection unchanged.
            id == "version" -> versions.value
                .firstOrNull { it.version.id == value?.toString() }
                ?.let {
                    pickVersion(uiState, controller, versionId, copyText, canCopy, versions, it)
                }
            // Copies the text of the selected version.
            fnId == 131 -> {
                // canCopy gates both copying and restoring, so neither runs until a version has
                // been picked.
                if (canCopy.value) {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText(clipLabel, copyText.value))
                    notice(
                        uiState,
                        tag,
                        noticeContext,
                        "Copiado. Pégalo en otra app.",
                        "Copied. Paste it in another app.",
                    )
                }
            }
            // Restores the selected version into the note.
            fnId == 132 -> {
                if (canCopy.value) {
                    val rendered = copyText.value
                    // The title is captured before flushing, so the restore uses the version that
                    // was selected when the action arrived.
                    val source = versions.value.firstOrNull {
                        it.version.id == versionId.value
                    }?.version?.title
                    flushEditorThen(uiState, controller) {
                        // This coroutine runs after act has returned, so errors inside it are not
                        // caught by the catch below; restoreEntityVersion reports its own. It keeps
                        // the current body in Versions before the restored text replaces it.
                        scope.launch {
                            restoreEntityVersion(
                                rendered, controller, source, uiState, journal, versions, context,
                                noteId, bodyKey, clipLabel, tag, noticeContext, lastSaved, onSave,
                            )
                        }
                    }
                }
            }
            // Loads the version history and shows the newest version.
            fnId == 134 -> {
                flushEditorThen(uiState, controller) {
                    scope.launch {
                        // After the list is replaced, its first entry is picked; an empty history
                        // picks nothing and keeps the previous selection state.
                        versions.value = withContext(Dispatchers.IO) {
                            readEntityVersions(context, noteId, bodyKey)
                        }.orEmpty()
                        versions.value.firstOrNull()?.let {
                            pickVersion(uiState, controller, versionId, copyText, canCopy, versions, it)
                        }
                    }
                }
            }
            id == "title" -> {
                uiState.draftTitle = value?.toString().orEmpty()
                controller.command("title", uiState.draftTitle)
            }
            id == "assistantContext" -> controller.command(id, null, options)
            id == "drawingOpen" -> {
                uiState.editing = true
                uiState.page = EditorPage.Editing
                controller.command("editable", true)
                controller.command(
                    id,
                    extra = JSONObject().put("image", value == "image"),
                )
            }
            id == "drawingBack" -> controller.command(id)
            id == "captureContext" || id == "wikiStart" -> {
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Dicta o transcribe desde una nota. Aquí escribe o pídele algo a tu IA.",
                    "Dictate or transcribe from a note. Here, type or ask your AI.",
                )
            }
            fnId == 125 -> uiState.page = EditorPage.Conflict
            // 127 and 128 map to explicit choices, and 126 falls to keepBoth. Every outcome
            // returns the page to Reading.
            fnId in 126..128 -> {
                when (fnId) {
                    127 -> session.keepMine()
                    128 -> session.useOther()
                    else -> session.keepBoth()
                }
                uiState.page = EditorPage.Reading
            }
            id == "input" -> {
                // getString throws when "function" is missing, and the catch below turns that into
                // the failure notice. optInt gives 0 when "choice" is absent.
                val action = options.getString("function")
                val typed = value?.toString().orEmpty()
                val choice = options.optInt("choice")
                // The number after the first dash selects the branch, so "AND-94" gives 94. An id
                // without a dash keeps the whole string, and a non-numeric result throws into the
                // catch.
                when (action.substringAfter('-').toInt()) {
                    // The link range is always sent: JSONObject.NULL keeps the "range" key present
                    // when no link is selected.
                    94 -> controller.command(
                        action,
                        typed,
                        JSONObject().put("range", uiState.link ?: JSONObject.NULL),
                    )
                    // A valid address embeds the trimmed text as the cover and leaves the sheet;
                    // an invalid one keeps the page and shows the hint.
                    139 -> if (CoverPicture.isAddress(typed)) {
                        onEmbed.value?.invoke(
                            "cover",
                            CoverPicture.frame(typed.trim(), 1.0f, 0.5f, 0.5f),
                        )
                        uiState.page = EditorPage.Reading
                    } else {
                        notice(
                            uiState,
                            tag,
                            noticeContext,
                            "Escribe una dirección que empiece con https://",
                            "Enter an address that starts with https://",
                        )
                    }
                    142 -> onEmbed.value?.invoke("icon", typed)
                    // All three flags take the same value, so choice 1 sets after, down and right
                    // to true and any other choice sets all three to false.
                    171, 173, 190, 191, 192,
                    -> controller.command(
                        action,
                        typed,
                        JSONObject()
                            .put("after", choice == 1)
                            .put("down", choice == 1)
                            .put("right", choice == 1),
                    )
                    // The choice indexes the list directly, so 1 gives "center", and a choice
                    // outside 0..2 throws into the catch.
                    175 ->
                        controller.command(
                            action,
                            listOf("left", "center", "right")[choice],
                        )
                    // coerceIn clamps out-of-range choices, so choice 5 sends "info" instead of
                    // failing.
                    1262 -> controller.command(
                        action,
                        listOf("tip", "info")[choice.coerceIn(0, 1)],
                    )
                    // Here choice 9 is clamped to 3 and sends "280".
                    1263 ->
                        controller.command(
                            action,
                            listOf("80", "120", "200", "280")[choice.coerceIn(0, 3)],
                        )
                    // These lists are not clamped, so only choices 0 to 2 succeed.
                    83 ->
                        controller.command(
                            action,
                            listOf("Geist", "serif", "Geist Mono")[choice],
                        )
                    84 ->
                        controller.command(
                            action,
                            listOf("small", "normal", "large")[choice],
                        )
                    85 ->
                        controller.command(
                            action,
                            listOf("compact", "normal", "relaxed")[choice],
                        )
                    // The aggregate is clamped to the five names, so choice -1 sends "SUM".
                    186 ->
                        controller.command(
                            action,
                            typed,
                            JSONObject().put(
                                "fn",
                                listOf("SUM", "AVERAGE", "MIN", "MAX", "COUNT")[choice.coerceIn(0, 4)],
                            ),
                        )
                    187 ->
                        controller.command(
                            action,
                            typed,
                            JSONObject().put(
                                "type",
                                listOf("number", "currency", "percent", "date")[choice],
                            ),
                        )
                    // The choice itself is the value, so choice 2 is sent as the string "2".
                    188 -> controller.command(action, choice.toString())
                    189 ->
                        controller.command(
                            action,
                            typed,
                            JSONObject().put("descending", choice == 1),
                        )
                    else -> controller.command(action, typed, options)
                }
            }
            id in setOf("outline", "jump", "flush", "ring") -> {
                // Resetting outlineRead before the command marks the outline as not yet read for
                // the new request.
                if (id == "outline") uiState.outlineRead = false
                controller.command(id, value, options)
            }
            // The controller's view must be an Android View; any other type throws into the catch.
            id == "keyboard" -> (controller.view as View).editorKeyboard(value == true)
            id == "dropBlock" -> {
                // A drop moves the block and ends the drag state, while a preview below only asks
                // for a position and keeps dragging on.
                controller.blockDragAt(
                    "moveBlockAt",
                    options.getDouble("x"),
                    options.getDouble("y"),
                )
                uiState.draggingBlock = false
            }
            id == "previewBlock" -> controller.blockDragAt(
                "previewBlockAt",
                options.getDouble("x"),
                options.getDouble("y"),
            )
            id == "cancelBlockDrop" -> controller.command("clearBlockDrop")
            id == "clearSearch" -> {
                uiState.query = ""
                controller.command(id)
            }
            id == "closeGallery" -> {
                controller.command(id)
                uiState.viewerFullScreen = false
                uiState.page = EditorPage.Reading
            }
            fnId == 72 -> uiState.page = EditorPage.Search
            fnId == 87 -> uiState.page = EditorPage.Insert
            fnId == 95 -> {
                // With no link, the empty string gives no scheme, so check fails and the catch
                // shows the failure notice instead of opening anything.
                val destination = Uri.parse(uiState.link?.optString("href") ?: "")
                check(destination.scheme in listOf("https", "http", "mailto"))
                context.startActivity(Intent(Intent.ACTION_VIEW, destination))
            }
            fnId == 96 -> {
                // With no link selected, an empty string is placed on the clipboard.
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        clipLabel,
                        uiState.link?.optString("href") ?: "",
                    ),
                )
            }
            fnId == 102 -> {
                // The drag flag is set before selecting so the UI is already in drag mode when the
                // ring appears.
                uiState.draggingBlock = true
                controller.command("selectBlock")
                controller.command("ring", true)
            }
            fnId in listOf(106, 107, 108, 109, 110, 112, 113) -> {
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Tus estilos rápidos se crean y ordenan desde una nota.",
                    "Your quick styles are created and arranged from a note.",
                )
            }
            // Spelling actions run only while uiState.spelling holds a suggestion; each one closes
            // the spelling UI when done.
            fnId == 120 -> uiState.spelling?.let {
                spelling.replace(it, value.toString())
                uiState.closeSpelling()
            }
            fnId == 121 -> uiState.spelling?.let {
                // The failure callback only reports the problem; the spelling UI is closed right
                // away without waiting for it.
                spelling.addWord(it.optString("word")) {
                    fail(
                        uiState,
                        tag,
                        noticeContext,
                        "No se pudo añadir la palabra a tu diccionario. Se ignora en esta nota. Revisa tu conexión y vuelve a intentarlo.",
                        "Could not add the word to your dictionary. It is ignored in this note. Check your connection and try again.",
                    )
                }
                uiState.closeSpelling()
            }
            fnId == 123 -> uiState.spelling?.let {
                spelling.ignore(it.optString("word"))
                uiState.closeSpelling()
            }
            fnId == 118 -> {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // Only the first clip item is pasted, as plain text plus its HTML, or an empty
                // string when it has no HTML. An empty clipboard pastes nothing.
                clipboard.primaryClip?.getItemAt(0)?.let { item ->
                    controller.command(
                        "paste",
                        item.coerceToText(context).toString(),
                        JSONObject().put("html", item.htmlText.orEmpty()),
                    )
                }
            }
            fnId == 124 -> controller.command("flush")
            id == "transcriptClose" -> host.close()
            fnId == 839 -> {
                // The page returns to whichever mode the editor was in before the menu opened.
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Es definitivo: este texto deja de estar ligado a la grabación y no podrás escuchar el audio desde aquí.",
                    "This is permanent: this text stops being linked to the recording and you will no longer be able to play the audio from here.",
                )
                // The unlink runs only if the notice action is tapped; it first closes the
                // transcript audio host and then sends this same id to the controller.
                uiState.noticeAction =
                    pickLabel(tag, noticeContext, "Desvincular el audio", "Unlink the audio") to {
                        host.close()
                        controller.command(id)
                    }
            }
            fnId == 837 -> {
                // Unlike 839, the command runs at once, and the notice offers an undo afterwards.
                // contextMenu -1 clears the open menu.
                uiState.contextMenu = -1
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                controller.command(id)
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Listo. Si quieres el texto anterior, toca Deshacer.",
                    "Done. If you want the previous text, tap Undo.",
                )
                uiState.noticeAction = pickLabel(tag, noticeContext, "Deshacer", "Undo") to { controller.command("undo") }
            }
            fnId == 835 ||
                fnId == 1253
            -> {
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                controller.command(id)
            }
            fnId == 1271 -> {
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                // value true means the user already confirmed. Anything else only raises the
                // confirmation flag, and nothing is deleted yet.
                if (value == true) {
                    controller.command(id)
                } else {
                    uiState.confirmAudioDelete = true
                }
            }
            fnId == 135 || fnId == 1257 -> {
                uiState.editing = true
                uiState.page = EditorPage.Editing
            }
            fnId == 162 -> {
                uiState.outlineRead = false
                controller.command("outline")
                uiState.page = EditorPage.Outline
            }
            fnId == 204 -> {
                // Each call toggles full screen; the function number itself is passed to the
                // "gallery" command.
                uiState.viewerFullScreen = !uiState.viewerFullScreen
                uiState.page = EditorPage.Viewer
                controller.command("gallery", fnId, options)
            }
            fnId == 199 -> {
                uiState.page = EditorPage.Viewer
                controller.command("gallery", fnId, options)
            }
            fnId in 200..203 -> {
                uiState.page = EditorPage.Viewer
                controller.command("gallery", fnId, options)
            }
            fnId == 1254 ||
                fnId == 836 ||
                fnId == 1258
            -> {
                uiState.editing = true
                uiState.page = EditorPage.Editing
                controller.command(id)
            }
            // Numbered functions this editor does not offer are ignored, except AND-53 to AND-71.
            fnId != null && functions.none { it.id == id } && fnId !in 53..71 -> Unit
            // Branches from here down are reached only when the function is offered in functions,
            // or its number is in 53..71. The branches above run whether or not it is offered.
            fnId == 137 && value is String ->
                onEmbed.value?.invoke("cover", "gradient:$value")
            // Cover (138) and icon (143) share the picker, and the target name tells the result
            // handler where to embed it.
            fnId == 138 -> pickPicture(
                pictureLauncher,
                pendingPick,
                uiState,
                tag,
                noticeContext,
                "cover",
            )
            fnId == 143 -> pickPicture(
                pictureLauncher,
                pendingPick,
                uiState,
                tag,
                noticeContext,
                "icon",
            )
            fnId == 140 -> uiState.page = EditorPage.CoverFrame
            id == "coverFrame" && value is String -> onEmbed.value?.invoke("cover", value)
            // Passing null to onEmbed removes the cover (141) or the icon (144).
            fnId == 141 -> onEmbed.value?.invoke("cover", null)
            fnId == 144 -> onEmbed.value?.invoke("icon", null)
            // Functions that first ask for a value open the input sheet with a default.
            fnId != null && fnId in setOf(
                76, 84, 85, 93, 94, 139, 142, 171, 173, 175, 181, 182, 183, 184, 185, 186,
                187, 188, 189, 190, 191, 192, 196, 198, 1260, 1262, 1263, 1264,
            ) -> {
                // If no offered function matches, act returns here without opening the input
                // sheet.
                uiState.inputFunction = functions.firstOrNull { it.id == id } ?: return
                // The choice is reset so a previous sheet's selection does not carry over.
                uiState.inputChoice = 0
                // Only these numbers get a prefilled value; for example 84 starts at "16px", and
                // all others start empty.
                uiState.input = when (fnId) {
                    76 -> "2"
                    196 -> "320"
                    1260 -> "typescript"
                    84 -> "16px"
                    85 -> "normal"
                    else -> ""
                }
                // For 94, link info is requested as the sheet opens, so uiState.link is filled
                // before the input handler above sends it as the range.
                if (fnId == 94) controller.command("linkInfo")
            }
            else -> controller.command(id, value, options)
        }
    } catch (error: Exception) {
        // Only exceptions thrown while a branch runs land here, including bad indexes, missing
        // JSON keys and failed checks.
        Log.e("EntityEditor", "Action failed", error)
        fail(
            uiState,
            tag,
            noticeContext,
            "No se pudo completar la acción. Lo escrito sigue guardado.",
            "Could not complete the action. What you wrote stays saved.",
        )
    }
}

/*
 * Shared pieces for entity editor screens: a per-account journal file, a body preview, the header
 * bar and a trimmed editor function list. The header is one row holding a back icon, a context and
 * title column, and action icons whose callbacks the caller supplies.
 */

/**
 * The account key is passed as a non-null string through orEmpty, so a missing account still
 * yields a file path rather than null.
 */
internal fun entityJournalFile(context: Context, kind: String, id: String): File =
    EntityJournals.file(context, NotesRepository.account(context)?.key().orEmpty(), kind, id)

/**
 * Delegates to notePreview, with a default cap of 400.
 */
internal fun entityBodyPreview(body: String, max: Int = 400): String = notePreview(body, max)

@Composable
internal fun EntityEditorHeader(
    context: String,
    title: String,
    onBack: () -> Unit,
    onVersions: () -> Unit,
    onAssistant: () -> Unit,
    onEdit: () -> Unit,
    onMore: (() -> Unit)? = null,
    showTitle: Boolean = true,
) {
    val p = LocalNotesPalette.current
    // The row is at least 56dp tall, and the column's weight(1f) takes the free width so the icons
    // sit at the end.
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp, end = 6.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TouchIcon("arrow_back", t(L.Back), color = p.text, size = 24, onClick = onBack)
        Column(Modifier.weight(1f)) {
            // Without a title, this context line is the only text, so it is drawn at 13 in p.sec
            // instead of 12 in p.ter.
            NText(context, if (showTitle) 12 else 13, if (showTitle) p.ter else p.sec, maxLines = 1)
            if (showTitle) NText(displayTitle(title), 15, weight = androidx.compose.ui.text.font.FontWeight.SemiBold, maxLines = 2, lineHeight = 19f)
        }
        TouchIcon("history", et("Versiones", "Versions"), onClick = onVersions)
        TouchIcon("auto_awesome", et("Pedir ayuda a tu IA", "Ask your AI for help"), color = p.ai, onClick = onAssistant)
        TouchIcon("edit", et("Editar", "Edit"), onClick = onEdit)
        // The more icon appears only when a callback is given.
        if (onMore != null) TouchIcon("more_horiz", t(L.More), onClick = onMore)
    }
}

// Drops note-only functions; a cover entity keeps the cover screen.
@Throws(IOException::class, JSONException::class)
internal fun entityEditorFunctions(context: Context, cover: Boolean = false): List<EditorFunction> =
    editorFunctions(context)
        .filterNot { it.screen in NOTE_ONLY_SCREENS && !(cover && it.screen == "portada") }
        .filterNot { it.id in NOTE_ONLY_IDS }

/*
 * Routes each event object posted by the editor web view, chosen by its "type" string, to one of
 * three kinds of work: changing the shared EditorUiState, sending a command back through the
 * controller, or starting a native side effect such as clipboard writes, transcript audio,
 * attachment opening or assistant calls. The state fields set here decide which EditorPage is
 * shown, so several branches set the page together with the fields that page reads. Coroutine work
 * is launched on the given scope and not awaited, so the handler returns before it finishes. Event
 * types that match no branch are ignored.
 */
// This file holds one part of a larger Kotlin file. The part here is the handler that
// routes each named event sent from the editor's web view to the matching state change
// or side effect. These members are declared in other parts and are used here:
//   fun label(tag: String, context: Context, es: String, en: String, vararg args: Any): String
//   fun notice(state: EditorUiState, tag: String, context: Context, es: String, en: String)
//   fun fail(state: EditorUiState, tag: String, context: Context, es: String, en: String)

/** One named event from the editor WebView changes state or starts a native action. */
internal fun handleEditorEvent(
    controller: EditorController,
    palette: NotesPalette,
    state: EditorUiState,
    spelling: NoteSpelling,
    clipLabel: String,
    noticeContext: Context,
    context: Context,
    host: TranscriptAudioHost,
    scope: CoroutineScope,
    session: EntityBodySession,
    changedFlag: MutableState<Boolean>,
    onAssistantContext: (String, String, String) -> Unit,
    onNativeAction: (String, String?, JSONObject) -> Unit,
    flushTag: String,
    tag: String,
    event: JSONObject,
) {
    // optString yields an empty string when "type" is absent, which matches no branch, so such an
    // event does nothing.
    when (event.optString("type")) {
        "ready" -> {
            // Theme, skin and edit mode are read from the current palette and state whenever the
            // page reports ready, so a freshly loaded page matches the native side.
            controller.command("theme", palette.dark)
            controller.command("skin", extra = editorSkin(palette))
            controller.command("editable", state.editing)
        }

        "saved" -> state.saved = true
        // Usage changes need no handling here.
        "usageChanged" -> {}
        "changed" -> {
            // An edit marks the note unsaved and raises changedFlag; only a later "saved" event
            // sets saved back to true.
            state.saved = false
            changedFlag.value = true
        }

        "assistantContext" -> if (!event.optBoolean("inspector")) {
            // Events flagged as coming from the inspector are dropped, and missing fields arrive
            // as empty strings.
            onAssistantContext(event.optString("body"), event.optString("selection"), event.optString("action")) }

        "nativeAction" -> {
            // Unlike the opt reads elsewhere, getString throws JSONException if "id" is missing;
            // the action always receives a null second argument and an empty object.
            val id = event.getString("id")
            onNativeAction(id, null, JSONObject())
        }

        "context" -> {
            state.imageDrawing = event.optBoolean("drawing")
            // Any open context menu index is cleared with -1 before the new page is chosen.
            state.contextMenu = -1
            state.blockNode = event.optString("node")
            state.blockLevel = event.optInt("level")
            state.transcriptContext(event)
            // For example, kind "image" selects Image, while any unlisted kind, including an empty
            // one, selects Block.
            state.page = when (event.optString("kind")) {
                "table" -> EditorPage.Table
                "image" -> EditorPage.Image
                "transcription" -> EditorPage.Transcript
                else -> EditorPage.Block
            }
            // The selection ring is shown only for block and table pages, not for image or
            // transcript ones.
            if (state.page in listOf(EditorPage.Block, EditorPage.Table)) {
                controller.command("ring", true)
            }
        }

        "transcriptAudio" -> host.onEvent(event)
        "search" -> {
            state.searchCount = event.optInt("count")
            state.searchIndex = event.optInt("index")
        }

        "selection" -> {
            val text = event.optString("text"); state.selectionText = text
            state.selectionSpell = event.optJSONObject("spell")?.let(spelling::card)
            val rect = event.optJSONObject("rect")
            // With rect {top: 12.5, bottom: 40} these become 12.5f and 40f; with no rect, top
            // stays null but bottom becomes 0f.
            state.selectionTop = rect?.optDouble("top")?.toFloat()
            state.selectionBottom = rect?.optDouble("bottom")?.toFloat() ?: 0f
        }

        "clipboard" -> {
            val text = event.optString("text"); val html = event.optString("html")
            val clip = context.getSystemService(ClipboardManager::class.java)
            // A non-empty html value gives an HTML clip that carries the text as its plain form;
            // otherwise only plain text is copied.
            clip.setPrimaryClip(if (html.isNotEmpty()) ClipData.newHtmlText(clipLabel, text, html)
                else ClipData.newPlainText(clipLabel, text))
            // For a cut, the from/to range goes back as "cutCommitted" only after the clip is set;
            // getInt throws if either key is missing.
            if (event.optBoolean("cut")) controller.command("cutCommitted",
                extra = JSONObject().put("from", event.getInt("from")).put("to", event.getInt("to")))
        }

        "spellCheck" -> spelling.check(event)
        "spelling" -> {state.spelling = spelling.card(event); state.page = EditorPage.Spelling}
        "link" -> {
            state.spelling = null; state.link = event
            // When the active input function has this id, the link's href fills the input instead
            // of opening the link page.
            if (state.inputFunction?.id == "AND-094") {
                state.input = event.optString("href")
            } else {
                state.page = EditorPage.Spelling
            }
        }

        "editAt" -> {state.editing = true; state.page = EditorPage.Editing; controller.view?.editorKeyboard(true)}
        "titleChanged" -> state.draftTitle = event.optString("title")

        "drawing" -> {
            // Only opening a drawing moves to the Editing page; closing one leaves the page as it
            // was.
            state.drawing = event.optBoolean("open"); if (state.drawing) state.page = EditorPage.Editing
        }

        "outline" -> {state.outline = outlineHeadings(event.getJSONArray("items")); state.outlineRead = true}
        "diff" -> state.diffSegments = event.optJSONArray("segments") ?: JSONArray()
        "flushed" -> state.flushAnswered(event.optString("error").ifBlank { null }, flushTag)
        "attachment" -> scope.launch { openAttachment(event, context, state, tag, noticeContext) }
        "noteFile" -> scope.launch { copyOrSaveNoteFile(state, context, event, tag) }

        "gallery" -> state.galleryLabel = pickLabel(tag, noticeContext,
            "{1} de {0}", "{1} of {0}", event.getInt("total"),
            event.getInt("index"))

        "assistantCall" -> if (event.optBoolean("cancel")) {
            // A cancel request stops the assistant call with the given id instead of starting a
            // new one.
            AssistantEditorBridge.cancel(event.getString("id"))
        } else {
            scope.launch { forwardAssistantResult(controller, context, event) }
        }

        "galleryUnavailable" -> {
            state.viewerFullScreen = false
            state.page = EditorPage.Reading
        }

        "error" -> {
            // durability defaults to true, so an error without that key marks the note unsaved;
            // only an explicit false reaches the message checks.
            if (event.optBoolean("durability", true)) state.saved = false
            else if (event.optString("message") == "selection_crosses_transcript") {
                notice(state, tag, noticeContext,
                    "La selección cruza turnos. Elige un turno o párrafo.",
                    "Selection spans turns. Pick one turn or paragraph.")
            } else {
                fail(state, tag, noticeContext,
                    "No se pudo completar la acción. Revisa la selección o el archivo.",
                    "Could not complete the action. Check the selection or file.")
            }
        }

        "recovered" -> fail(state, tag, noticeContext,
            "No se pudo rehacer la última edición. Se abrió con lo último que quedó guardado.",
            "The last edit could not be rebuilt. It opened with what was last saved.")

        "rendererGone" -> {
            notice(state, tag, noticeContext,
                "El editor se reinició. Lo escrito sigue guardado.",
                "The editor restarted. What you wrote is kept.")
            // The user is told first, then the session restarts; a later "ready" event resends
            // theme, skin and edit mode.
            session.restart()
        }

        "format" -> {
            // Ids become a set, so duplicates collapse: ["bold","bold","italic"] gives {bold,
            // italic}.
            val ids = event.getJSONArray("ids"); state.activeFormats = (0 until ids.length()).map(ids::getString).toSet()
            // The whole event is kept as formatInfo, and a missing undo or redo flag reads as
            // false.
            state.formatInfo = event; state.canUndo = event.optBoolean("undo"); state.canRedo = event.optBoolean("redo")
        }
    }
}
