/*
 * Shows the editor for one entity's note body, wiring an EditorController, an EntityBodySession
 * and an EditorUiState into EditorSurface. The session keeps local edits in a journal file for
 * this kind and id, and saves them through onPersist. Effects wait for controller.ready before
 * sending commands: flush or resume, compare on conflict, skin and autocomplete. All menu, title
 * and surface actions go through one onAction lambda that forwards to act. The state objects are
 * remembered per entityId, so opening another entity resets them.
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodySession
import com.alrerix.android.net.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    onCover: ((String, String) -> Unit)? = null,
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
    val saveFailed = label(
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
    val kept = remember(entityId) { mutableStateOf<String?>(null) }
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
        if (state.afterFlush === pending) failSave(state, saveFailed)
    }

    // Commits the edited title after a short pause in typing.
    LaunchedEffect(state.draftTitle) {
        // Each change to draftTitle restarts the effect. The title is therefore committed 800 ms
        // after the last change, and only when a head slot exists.
        if (head != null && state.draftTitle != null) {
            delay(800)
            commitTitle(state, title, onRename)
        }
    }

    val latestController by rememberUpdatedState(controller)
    val transcriptHost = remember(entityId) {
        // The host lives per entity but sends commands through latestController, so they reach the
        // controller that is current at call time.
        TranscriptAudioHost(
            ctx = ctx,
            scope = scope,
            state = state,
            command = { name, payload -> latestController.command(name, payload) },
            transcriptRows = { revision -> entityTranscriptRows(ctx, kind, entityId, revision) },
            noteContext = { null },
            suggestedTitle = { title },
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
        onCoverPicked(scope, pickCover, state, ctx, coverCallback, codeLanguage, codeContext, uri)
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
        contextJson = org.json.JSONObject().put("entityType", kind).let { rebuilt ->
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
        mode = "content",
        showConflict = conflict != null,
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

    EditorSurface(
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
    )
}
