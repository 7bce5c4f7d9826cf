/*
 * Hosts the Compose UI and turns each incoming intent into pending work that the UI picks up once
 * it can act on it. onCreate first decides whether this instance should run at all. A launcher
 * start into an already registered task finishes at once, and handed-over intents are re-sent
 * without their flags; only then is the task id added to openTasks. Intent parsers, called from
 * onCreate and onNewIntent, fill observable pending fields. LaunchedEffect blocks in setContent
 * clear each field before routing it to AppViewModel or DocumentsViewModel, and library links wait
 * for sign-in. onStart and onStop pair the clipboard listener and notice host, and onStart also
 * schedules sync and rescues stranded dictations.
 */
package com.alrerix.android

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.LinkAudio
import com.alrerix.android.capture.SharedItems
import com.alrerix.android.capture.StrandedDictations
import com.alrerix.android.diagnostics.ModuleGuard
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.documents.DocOrigin
import com.alrerix.android.documents.DocumentsHost
import com.alrerix.android.documents.DocumentsViewModel
import com.alrerix.android.documents.viewedDocument
import com.alrerix.android.editor.EditorWarmup
import com.alrerix.android.flows.tr
import com.alrerix.android.meeting.MeetingDraft
import com.alrerix.android.net.AuthStore
import com.alrerix.android.overlay.ClipKind
import com.alrerix.android.overlay.ClipboardHistory
import com.alrerix.android.overlay.ClipboardSync
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.overlay.OverlayDictationService
import com.alrerix.android.system.AppReturn
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.ui.Access
import com.alrerix.android.ui.AppSettings
import com.alrerix.android.ui.AppShell
import com.alrerix.android.ui.AppViewModel
import com.alrerix.android.ui.CopyNotice
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.LiveDictationReady
import com.alrerix.android.ui.LocalImeInsetsHandled
import com.alrerix.android.ui.LocalSheetMotion
import com.alrerix.android.ui.MeetingShare
import com.alrerix.android.ui.MenuAnchor
import com.alrerix.android.ui.NoticeHost
import com.alrerix.android.ui.RecoveryGate
import com.alrerix.android.ui.SheetGhosts
import com.alrerix.android.ui.ThemeController
import com.alrerix.android.ui.UndoNotice
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.rememberSheetMotion
import com.alrerix.android.vault.VaultRepository
import com.alrerix.android.work.NotesSyncWorker
import com.alrerix.android.work.TasksSyncWorker
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity principal da app Compose: hospeda a [AppShell] e os documentos.
 */
class MainActivity : ComponentActivity() {

    /**
     * Read by the splash keep-on-screen condition and set from a SideEffect. Starting false holds
     * the splash until the first composition decides, or until the 300 ms cap passes.
     */
    private var splashReady = false

    /** Link de biblioteca (tipo, id) à espera de ser aberto com sessão iniciada. */
    internal var pendingLibraryNote by mutableStateOf<Pair<String, String>?>(null)

    /** Link `task/<id>` ainda não entregue (id, taskScope). */
    internal var pendingTask by mutableStateOf<Pair<String, String?>?>(null)

    /** Intent de compartilhamento ainda não consumida. */
    internal var pendingShare by mutableStateOf<Intent?>(null)

    /** Documentos externos ainda não entregues ao [DocumentsViewModel]. */
    internal var pendingDocs by mutableStateOf<Pair<List<Uri>, DocOrigin>?>(null)

    /**
     * Task links go to pendingTask with their scope; notes and folders go to pendingLibraryNote as
     * (type, id). A restored intent yields no link, so nothing is queued twice after recreation.
     * Both fields are Compose state, so the matching LaunchedEffect re-runs when they change.
     */
    private fun readLibraryLink(intent: Intent, restored: Boolean = false) {
        val link = libraryLink(intent, restored) ?: return
        if (link.type == "task") {
            pendingTask = link.id to link.taskScope
        } else {
            pendingLibraryNote = link.type to link.id
        }
    }

    /** Indica se esta instância registou a sua tarefa em [openTasks]. */
    private var registered = false

    /**
     * Registered in onStart and removed in onStop, so it fires only while the activity is started.
     * A clip is recorded only when ClipboardSync.keepable returns one. The record is deferred
     * through ClipboardSync.later and uses the application context rather than the activity. Any
     * exception is only logged.
     */
    private val clipWatcher = ClipboardManager.OnPrimaryClipChangedListener {
        try {
            val clipboard = getSystemService(ClipboardManager::class.java)!!
            val history = applicationContext
            ClipboardSync.keepable(clipboard.primaryClip, this)?.let { clip ->
                ClipboardSync.later { ClipboardHistory.seen(history, clip) }
            }
        } catch (t: Exception) {
            TechLog.w("clipboard", "copy not kept in the history", t)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen runs before super.onCreate, as the splash library expects. The
        // uptime taken next bounds how long the splash may stay.
        val splash = installSplashScreen()
        val opened = SystemClock.uptimeMillis()
        // Example: opened at 10000 ms uptime gives splashMax 10300; after that the keep condition
        // turns false even if local data is not ready.
        val splashMax = opened + 300

        super.onCreate(savedInstanceState)

        // Nova entrada numa tarefa que já tem uma MainActivity registada.
        val reentry = savedInstanceState == null && !isTaskRoot &&
            taskId in openTasks

        // A reentry is a fresh creation that is not the task root, in a task whose id is already
        // in openTasks. If AppReturn.launcher accepts the intent, this extra copy finishes so the
        // existing instance is shown instead.
        if (reentry && AppReturn.launcher(intent)) {
            finish()
            return
        }

        // The intent is handed over when AppReturn.handsOver says so, or when a reentry carries
        // FLAG_ACTIVITY_NEW_TASK and AppReturn.staysWithSender does not keep it with the sender.
        val handOver = AppReturn.handsOver(intent, isTaskRoot, savedInstanceState != null) ||
            (reentry && intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 &&
                !AppReturn.staysWithSender(intent))
        if (handOver) {
            // Reencaminha a intent, sem as flags recebidas, para a instância da app.
            finish()
            try {
                // The copy keeps action, data and extras. setFlags(0) drops the received flags,
                // setClass targets this activity, and AppReturn.into adapts the intent before it
                // is started. finish has already run, so a failed start leaves only the log entry.
                val handback = Intent(intent)
                    .setFlags(0)
                    .setClass(this, MainActivity::class.java)
                startActivity(AppReturn.into(handback))
            } catch (t: Exception) {
                TechLog.e("app", "link not handed to the app", t)
            }
            // Returning here skips registration, so registered stays false and onDestroy leaves
            // openTasks untouched for this instance.
            return
        }

        // Registration comes only after both early exits. registered marks that this instance owns
        // the entry.
        openTasks.add(taskId)
        registered = true
        // A splash fica até os dados locais estarem prontos, no máximo 300 ms.
        splash.setKeepOnScreenCondition {
            !splashReady && SystemClock.uptimeMillis() < splashMax
        }
        AppSettings.installCrashRecorder(applicationContext)
        // The crash recorder is installed before the other initialisers. SafeMode.onLaunch
        // receives the store state read just before it.
        val stored = SafeMode.storesOpen()
        SafeMode.onLaunch(applicationContext, stored)
        Notices.init(applicationContext)
        ModuleGuard.attach(this)
        Access.init(applicationContext)
        enableEdgeToEdge()

        // Each parser is told whether the state was restored. Deep-link codes, library links and
        // shares are skipped on restore, because a recreated task brings back its original intent.
        handleDeepLink(intent, savedInstanceState != null)
        readLibraryLink(intent, savedInstanceState != null)
        // Uma tarefa recriada traz de volta a intent original; sem esta guarda,
        // o mesmo compartilhamento seria publicado outra vez.
        capturePendingShare(intent, savedInstanceState != null)
        revealCompanionResult(intent)
        // On restore, readEntry is skipped here; later intents reach it through onNewIntent.
        if (savedInstanceState == null) readEntry(intent)

        if (savedInstanceState == null) {
            // Draft recovery runs only on a fresh creation and goes through SafeMode.whenFree. A
            // failure is logged and does not stop startup.
            SafeMode.whenFree {
                try {
                    MeetingDraft.recover(applicationContext)
                } catch (t: Exception) {
                    TechLog.e("meeting", "meeting draft not recovered", t)
                }
            }
        }
        SafeMode.whenFree { NotesSyncWorker.watchNetwork(applicationContext) }

        lifecycleScope.launch {
            // A published clip is applied at once only while the window has focus. Otherwise
            // onWindowFocusChanged applies it when focus returns. Collection is tied to
            // lifecycleScope and ends with the activity.
            ClipboardSync.pending.collect { clip ->
                if (clip != null && hasWindowFocus()) ClipboardSync.applyPending(this@MainActivity)
            }
        }

        setContent {
            AlrerixTheme {
                RecoveryGate {
                val light = ThemeController.isLight
                val background = MaterialTheme.colorScheme.background.toArgb()
                // Barras do sistema com a cor de fundo do tema atual.
                SideEffect {
                    // The dark-mode detector returns !light, so icon contrast follows the app
                    // theme rather than the system. Both scrims use the current background colour,
                    // re-read on recomposition after a theme change.
                    val style = SystemBarStyle.auto(background, background) { !light }
                    enableEdgeToEdge(style, style)
                }
                // viewModel() scopes both models to the activity, so they survive configuration
                // changes.
                val appVm: AppViewModel = viewModel()
                val documentsVm: DocumentsViewModel = viewModel()
                val noticeHost = InAppNotices.host
                val noticesTitle = getString(R.string.activity_notices)
                val lastError = appVm.error
                // Keyed on the error value, so a new message is kept in the notices and shows a
                // snackbar. Repeating the same message does not retrigger it, and an error cleared
                // meanwhile makes the effect return early.
                LaunchedEffect(lastError) {
                    ErrorSnackbarShower(appVm, noticeHost, noticesTitle).show()
                }
                SideEffect {
                    // Example: signed in with local notes not yet loaded keeps this false, so only
                    // the 300 ms cap releases the splash. When signed out, it is released
                    // immediately.
                    splashReady = !appVm.signedIn || appVm.localNotesLoaded
                }
                // The Unit key starts the model once for this composition.
                LaunchedEffect(Unit) { appVm.initializeCaptures() }
                LaunchedEffect(Unit) { StartupTasks(appVm, this@MainActivity).run() }
                // Keyed on both the link and sign-in, so a link that arrives before sign-in waits
                // and fires once signedIn turns true. The field is cleared before opening, so a
                // recomposition cannot open the note twice.
                LaunchedEffect(pendingLibraryNote, appVm.signedIn) {
                    val (type, id) = pendingLibraryNote ?: return@LaunchedEffect
                    if (!appVm.signedIn) return@LaunchedEffect
                    pendingLibraryNote = null
                    // A link may carry the remote id, which openLibraryLink maps to the local one.
                    appVm.openLibraryLink(id, type)
                }
                // Same deferral as library links: the task opens only when signed in, and the
                // field is cleared first.
                LaunchedEffect(pendingTask, appVm.signedIn) {
                    val (id, scope) = pendingTask ?: return@LaunchedEffect
                    if (!appVm.signedIn) return@LaunchedEffect
                    pendingTask = null
                    appVm.openTaskLink(id, scope)
                }
                LaunchedEffect(appVm.signedIn) {
                    // Notes are reloaded each time sign-in becomes true, and a share held while
                    // signed out is released.
                    if (appVm.signedIn) appVm.loadNotes()
                    HeldShareReleaser(appVm).run()
                }
                // Reports the "note" target as ready only while signed in with a note open.
                LiveDictationReady("note", appVm.signedIn && appVm.openNoteId != null)
                // Shares are consumed whether or not the user is signed in. The field is cleared
                // only after consumeShare returns, so clearing it cannot cancel the consumption;
                // a later share sets it again and relaunches the effect.
                LaunchedEffect(pendingShare) { PendingShareHandler(this@MainActivity, appVm).run() }
                LaunchedEffect(pendingDocs) {
                    val (uris, origin) = pendingDocs ?: return@LaunchedEffect
                    pendingDocs = null
                    // Both external documents and shared files arrive here; consumeShare may set
                    // pendingDocs again, which re-runs this effect with DocOrigin.SHARE.
                    documentsVm.receive(uris, origin)
                }
                val sheetMotion = rememberSheetMotion()
                // The same sheetMotion is seen by AppShell's descendants and drawn by SheetGhosts
                // on top.
                CompositionLocalProvider(LocalSheetMotion provides sheetMotion) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // O IME já é tratado pelo safeDrawingPadding desta raiz.
                    CompositionLocalProvider(LocalImeInsetsHandled provides true) {
                    // Recria a shell quando o modo seguro muda.
                    key(SafeMode.active) {
                        // appVm is created outside this key, so its state survives the shell being
                        // rebuilt.
                        AppShell(appVm)
                    }
                    // Drawn after AppShell in the same Box, so it stacks above it. Note titles and
                    // the open note id are passed as lambdas and read only when the host calls
                    // them. Opening a note reloads the list before opening it.
                    DocumentsHost(
                        viewModel = documentsVm,
                        noteTitles = { appVm.notes.map { it.title }.toSet() },
                        onOpenNote = { id ->
                            appVm.loadNotes()
                            appVm.openNote(id, null, false)
                        },
                        onClose = appVm::loadNotes,
                        currentNoteId = { appVm.openNoteId },
                    )
                    // Covers the content while AppViewModel reports that a share is being
                    // prepared.
                    if (appVm.preparingShare) SharePreparing()
                    }
                    // The notice host and sheet ghosts sit outside the IME-handled provider,
                    // aligned within the padded root Box.
                    NoticeHost(noticeHost, Modifier.align(Alignment.BottomCenter))
                    SheetGhosts(sheetMotion, Modifier.matchParentSize())
                }
                }
            }
            }
        }
    }

    /** Aviso de preparação do áudio partilhado, ou o aviso da cópia em curso. */
    @Composable
    private fun SharePreparing() {
        // A non-null CopyProgress value swaps the preparing message for CopyNotice.
        val error by CopyProgress.current.collectAsState()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            if (error != null) {
                CopyNotice()
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 96.dp)
                ) {
                    // The notice shows a localised preparing text with an empty action label. The
                    // test tag lets UI tests find it.
                    UndoNotice(
                        0,
                        null,
                        {},
                        null,
                        Modifier
                            .fillMaxWidth()
                            .testTag("share-preparing"),
                        message = tr("Preparando audio…", "Preparing audio…"),
                        undoLabel = "",
                        icon = "progress_activity",
                    )
                }
            }
        }
    }

    /** Regista a posição de cada toque inicial para ancorar menus. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first finger down is recorded, with its event time. Every event still goes to
        // super, so dispatch itself is unchanged.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            MenuAnchor.down(ev.x, ev.y, ev.eventTime)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // Numa mudança de configuração a tarefa continua registada.
        if (registered && !isChangingConfigurations) openTasks.remove(taskId)
        // The editor warmup is released on every destroy, including configuration changes.
        EditorWarmup.release(this)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Pairs with the collector in onCreate, which skips clips that arrive while the window is
        // unfocused.
        if (hasFocus) ClipboardSync.applyPending(this)
    }

    override fun onStop() {
        // Mirrors onStart: the notice host is told the screen stopped, and the clipboard listener
        // is removed.
        InAppNotices.screenStopped()
        try {
            getSystemService(ClipboardManager::class.java)!!
                .removePrimaryClipChangedListener(clipWatcher)
        } catch (t: Exception) {
            TechLog.w("clipboard", "listener not removed", t)
        }
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    InAppNotices.screenStarted()
    try {
        getSystemService(ClipboardManager::class.java)!!
            .addPrimaryClipChangedListener(clipWatcher)
        // If adding the listener throws, this pull is skipped too; both failures are only logged.
        ClipboardSync.pull(applicationContext, account = true, apply = true)
    } catch (t: Exception) {
        TechLog.w("clipboard", "shared clipboard not started", t)
    }
        SafeMode.whenFree {
            NotesSyncWorker.schedule(applicationContext, NotesSyncWorker.Trigger.FOREGROUND)
            TasksSyncWorker.schedule(applicationContext)
        }
        // Vault scheduling depends on safe mode as it is when onStart runs.
        if (!SafeMode.active) SafeMode.whenFree { VaultRepository.schedule(applicationContext, true, 0L) }
        SystemEntry.refreshNotice(applicationContext)
        // Recupera gravações órfãs e entrega ditados que ficaram sem destino.
        lifecycleScope.launch(Dispatchers.IO) {
            // On the IO dispatcher, orphaned recordings are recovered first. Stranded dictations
            // are settled only when CaptureService is not busy, given the current session id and
            // the overlay's held capture. setOfNotNull drops a null session id. Whatever is
            // settled is handed to StrandedDictations.deliver.
            try {
                val appRuntime = CaptureRuntime.get(applicationContext)
                val store = appRuntime.store
                store.recoverOrphans()
                val state = CaptureService.state.value
                val overlayCapture = OverlayDictationService.heldCapture
                if (!state.busy && overlayCapture != "") {
                    val rescued = store.settleStrandedDictations(
                        setOfNotNull(state.sessionId, overlayCapture)
                    )
                    StrandedDictations.deliver(applicationContext, store, rescued)
                }
            } catch (t: Exception) {
                TechLog.e("capture", "Orphan recording not recovered", t)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see the newest one. The parsers below run with
        // restored false, so every new intent is processed.
        setIntent(intent)
        handleDeepLink(intent)
        readLibraryLink(intent)
        capturePendingShare(intent)
        revealCompanionResult(intent)
        readEntry(intent)
    }

    /** Só aceita o pedido de entrada do sistema com sessão iniciada. */
    private fun readEntry(intent: Intent) {
        SystemEntry.read(intent)?.let {
            // The entry request is applied only when a token is stored; otherwise it is dropped.
            if (AuthStore.token(applicationContext) != null) SystemEntry.request = it
        }
    }

    private fun revealCompanionResult(intent: Intent?) {
        // Without the companion process id extra, nothing is revealed.
        intent
            ?.getStringExtra("com.alrerix.android.companion.PROCESS_ID")
            ?.let { CompanionRuntime.get(this).reveal(it) }
    }

    private fun handleDeepLink(intent: Intent?, restored: Boolean = false) {
        // A code is exchanged only for a alrerix-scheme URI from which Access.callbackCode
        // extracts one. The exchange runs in lifecycleScope and is cancelled if the activity is
        // destroyed first.
        val uri = intent?.data ?: return
        if (uri.scheme != "alrerix") return
        val code = Access.callbackCode(uri) ?: return
        // Intents restauradas ou relançadas do histórico não trocam o código outra vez.
        if (restored || intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        lifecycleScope.launch { Access.exchange(applicationContext, code) }
    }

    private fun capturePendingShare(intent: Intent?, restored: Boolean = false) {
        // Send actions are queued only for non-restored intents. The view-document check runs for
        // every intent and passes restored as sameTask.
        if (!restored && (
                intent?.action == Intent.ACTION_SEND ||
                    intent?.action == Intent.ACTION_SEND_MULTIPLE
                )
        ) {
            pendingShare = intent
        }
        val viewed = viewedDocument(
            intent?.action,
            intent?.data,
            sameTask = restored,
            ownerPackage = packageName,
        )
        if (viewed != null) {
            pendingDocs = listOf(viewed) to DocOrigin.OPEN_WITH
        }
    }

    /** Entrega o texto ou os ficheiros de um compartilhamento ao [AppViewModel]. */
    internal suspend fun consumeShare(intent: Intent, vm: AppViewModel) {
        // With no streams, the text path runs, and blank text is ignored. A history failure sets
        // vm.error, which the error effect shows as a snackbar, and handling continues.
        // MeetingShare.offer wins first; next a video link becomes sharedLink; otherwise the text
        // becomes a note titled by the subject extra.
        val streams = sharedStreams(intent)
        if (streams.isEmpty()) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            if (text.isBlank()) return
            try {
                ClipboardHistory.record(
                    this, text, ClipKind.SHARED,
                    referrer?.host?.let { CompanionRuntime.get(this).appLabel(it) },
                )
            } catch (t: Exception) {
                Log.e("MainActivity", "Cannot keep the shared text in the clipboard history", t)
                vm.error = getString(R.string.companion_error)
            }
            val videoLink = LinkAudio.videoLink(text)
            if (MeetingShare.offer(text)) return
            if (videoLink != null) {
                vm.sharedLink = videoLink
            } else {
                vm.shareTextAsNote(text, intent.getStringExtra(Intent.EXTRA_SUBJECT))
            }
            return
        }
        // Shared items are resolved off the main thread. Media goes to the view model, and
        // non-empty files re-trigger the documents effect.
        val items = withContext(Dispatchers.IO) {
            ShareSplitter(streams, intent, this@MainActivity)(this)
        }
        vm.shareMedia(items.media)
        if (items.files.isNotEmpty()) pendingDocs = items.files to DocOrigin.SHARE
    }

    /**
     * SEND_MULTIPLE reads a list and SEND a single URI, using the typed getters from API 33. A
     * missing extra yields an empty list, so consumeShare falls back to text.
     */
    private fun sharedStreams(intent: Intent): List<Uri> =
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }.orEmpty()
        } else {
            listOfNotNull(
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
            )
        }

    /**
     * taskScope is filled only for task links.
     */
    data class LibraryLink(val type: String, val id: String, val taskScope: String? = null)

    companion object {
        /**
         * Process-wide concurrent set of task ids that currently have a registered instance;
         * reentry checks read it.
         */
        internal val openTasks: MutableSet<Int> = ConcurrentHashMap.newKeySet()

        /** Lê links `alrerix://ref/v1/<tipo>/<id>` de nota, pasta ou tarefa. */
        internal fun libraryLink(intent: Intent?, restored: Boolean): LibraryLink? {
            if (restored) return null
            val link = intent?.data ?: return null
            if (link.scheme !in setOf("alrerix", "alrerix") || link.host != "ref") {
                return null
            }
            val segments = link.pathSegments
            if (segments.firstOrNull() != "v1") return null
            val id = segments.getOrNull(2) ?: return null
            return when (segments.getOrNull(1)) {
                "note", "folder" -> LibraryLink(segments[1], id)
                "task" -> LibraryLink(
                    type = "task",
                    id = id,
                    taskScope = intent.getStringExtra("taskScope"),
                )
                else -> null
            }
        }
    }
}
