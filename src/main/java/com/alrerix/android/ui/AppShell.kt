/*
 * Root screen of the signed-in app. It shows the login screen while signed out and only the
 * deletion screen while the account is pending deletion. Otherwise it holds the saveable shell
 * state: the current tab, Settings routing, overlays, the capture flow and the activity ledger.
 * Effects watch one-shot requests from the view model, system entries, share intents and companion
 * flows; each is handled, then cleared so it does not replay. The state and callbacks are bundled
 * into CompactNavigation and composition locals and handed to AppShellContent.
 */
package com.alrerix.android.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.capture.PlanLink
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.system.SystemEntry

/**
 * True only on Tasks, Boards or Graph with nothing layered on top: no activity panel, search, open
 * note or capture. For example, Tasks with everything closed gives true, while Notes or Account
 * always gives false.
 */
internal fun backToNotes(
    tab: Tab,
    activity: Boolean,
    search: Boolean,
    openNote: String?,
    capture: Boolean,
): Boolean =
    tab in listOf(Tab.Tasks, Tab.Boards, Tab.Graph) &&
        !activity && !search && openNote == null && !capture

/**
 * The activity panel overrides the tab, so Boards with activity set yields "processes" rather than
 * "crm".
 */
internal fun feedbackPage(tab: Tab, activity: Boolean): String =
    if (activity) "processes" else when (tab) {
        Tab.Notes -> "dictate"
        Tab.Tasks -> "tasks"
        Tab.Boards -> "crm"
        Tab.Graph -> "graph"
        Tab.Account -> "settings"
    }

/**
 * Composition order matters here. The early returns for login and pending deletion come before any
 * saveable state is created, so none of the shell state exists until the account is usable.
 */
@Composable
fun AppShell(vm: AppViewModel) {
    // Not signed in: the login gate.
    if (!vm.signedIn) {
        LoginScreen(vm)
        return
    }
    // Keyed on signedIn, which is always true at this point, so this runs once each time the shell
    // is entered after sign-in.
    LaunchedEffect(vm.signedIn) {
        vm.refreshAccountDeletion()
        vm.refreshUsage()
    }
    val activity = LocalActivity.current
    // Runs on every lifecycle start, forcing a usage refresh and restarting live notes. On stop or
    // dispose, live notes keep running only during a configuration change. A null activity counts
    // as not changing, so they stop.
    LifecycleStartEffect(vm) {
        vm.refreshUsage(true)
        vm.reportDevice()
        vm.startLiveNotes()
        onStopOrDispose {
            if (activity?.isChangingConfigurations != true) vm.stopLiveNotes()
        }
    }
    // An account pending deletion shows only the deletion screen.
    vm.pendingDeletionAt?.let {
        AccountDeletionScreen(vm, it)
        return
    }

    // Saved across recreation, so rotation keeps the selected module.
    var tab by rememberSaveable { mutableStateOf(Tab.Notes) }
    RememberOpenNote(vm)
    val saveableStateHolder = rememberSaveableStateHolder()
    // The tab that was showing before Settings took over.
    var lastTab by rememberSaveable { mutableStateOf(Tab.Notes) }
    var settingsPage by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    // openSettings sets this to the same page as settingsPage; both are passed separately to
    // AppShellContent.
    var settingsPlans by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    var menuVisible by rememberSaveable { mutableStateOf(false) }
    var helpVisible by rememberSaveable { mutableStateOf(false) }
    var globalSearch by rememberSaveable { mutableStateOf(false) }
    var globalAssistant by rememberSaveable { mutableStateOf(false) }
    var boardSelection by rememberSaveable { mutableStateOf<String?>(null) }
    var capturesExpanded by rememberSaveable { mutableStateOf(false) }
    val drawer = rememberSaveable(saver = ShellDrawerState.Saver) { ShellDrawerState() }
    var activityVisible by rememberSaveable { mutableStateOf(false) }
    var feedbackVisible by rememberSaveable { mutableStateOf(false) }
    var noticesVisible by rememberSaveable { mutableStateOf(false) }
    var creditsVisible by rememberSaveable { mutableStateOf(false) }
    var graphSelection by rememberSaveable { mutableStateOf<String?>(null) }
    val activityState = rememberSaveable(saver = ActivityState.Saver) { ActivityState() }
    // A separate library state from the Notes library at 104, created already in search mode, so
    // global search never disturbs the Notes folder view.
    val searchLibrary = rememberSaveable(saver = LibraryState.Saver) { LibraryState().apply { search = true } }

    // Settings is a single host on the Account tab.
    val openSettings: (SettingsPage) -> Unit = { page ->
        vm.closeNote()
        if (tab != Tab.Account) {
            // Only a non-Account tab is remembered. Opening Settings from inside Settings
            // therefore keeps the tab the user originally came from.
            lastTab = tab
        }
        settingsPage = page
        settingsPlans = page
        menuVisible = false
        activityVisible = false
        tab = Tab.Account
    }
    val library = rememberSaveable(saver = LibraryState.Saver) { LibraryState() }
    ApkUpdateWatcher()
    ApkUpdateDialog()
    ApkInstallPermissionDialog()
    // The title falls back to empty when the note is no longer in vm.notes. Confirming discards
    // the stopped capture; dismissing just clears the request.
    vm.lossConfirm?.let { id ->
        val title = vm.notes.firstOrNull { it.id == id }?.title.orEmpty()
        LossConfirmDialog(
            title,
            { vm.discardStopped(id, true) },
            { vm.lossConfirm = null },
        )
    }
    // A folder link opens that folder in the Notes library.
    LaunchedEffect(vm.libraryFolderLink) {
        // Consumed only after the folder is entered. The open note is closed first so the library
        // is actually visible.
        vm.libraryFolderLink?.let { link ->
            vm.closeNote()
            tab = Tab.Notes
            library.enterFolder(link)
            vm.consumeLibraryFolderLink()
        }
    }
    // Keyed on the account key, so a different account gets a fresh TasksState instead of the
    // previous one's.
    val tasksState = rememberSaveable(vm.tasksAccountKey, saver = TasksState.Saver) { TasksState() }
    // A requested task switches to the Tasks tab.
    LaunchedEffect(vm.requestedTaskId) {
        // The request is not cleared here; this only moves the shell to Tasks, and the id stays on
        // the view model.
        if (vm.requestedTaskId != null) {
            vm.closeNote()
            tab = Tab.Tasks
        }
    }
    // Capture state is scoped to the capture owner.
    val captureOwner = CaptureRuntime.owner(LocalContext.current)
    val context = LocalContext.current
    // Both the capture state and its visibility are keyed on the capture owner, so a new owner
    // starts from rememberedCaptureState. The capture sheet flag at 140 is not keyed and survives
    // an owner change.
    val captureState = rememberSaveable(captureOwner, saver = CaptureViewState.Saver) {
        rememberedCaptureState(context)
    }
    var captureVisible by rememberSaveable(captureOwner) { mutableStateOf(false) }
    var captureSheetVisible by rememberSaveable { mutableStateOf(false) }
    // The companion bubble asked to be revealed: open its settings page.
    val revealed by CompanionRuntime.get(LocalContext.current).revealed.collectAsState()
    // Fires whenever revealed changes to a non-null value, routing through openSettings so lastTab
    // is recorded as usual.
    LaunchedEffect(revealed) {
        if (revealed != null) {
            openSettings(SettingsPage.Bubble)
        }
    }

    val companion = CompanionRuntime.get(LocalContext.current)
    val planRequested by PlanLink.requested.collectAsState()
    // Resetting the flag re-keys the effect with false, which then does nothing. This makes the
    // request one-shot.
    LaunchedEffect(planRequested) { if (planRequested) { creditsVisible = true; PlanLink.requested.value = false } }
    val recordingsRequested by companion.recordingsRequested.collectAsState()
    LaunchedEffect(recordingsRequested) {
        if (recordingsRequested) {
            captureState.page = CapturePage.Recordings
            captureVisible = true
            companion.recordingsRequested.value = false
        }
    }
    // Recover a capture interrupted by process death instead of finalising it;
    // the user decides on the Interrupted page.
    LaunchedEffect(vm.captures.map { it.session.id to it.session.pauseReason }) {
        val interrupted = vm.captures.firstOrNull {
            it.session.pauseReason == PauseReason.PROCESS_DIED && !it.session.kept
        }
        if (interrupted != null && !captureVisible) {
            captureState.selectedId = interrupted.session.id
            captureState.page = CapturePage.Interrupted
            captureVisible = true
        }
    }

    // A shared link opens the link importer pre-filled.
    LaunchedEffect(vm.sharedLink) {
        // url keeps the link as shared, while sharedUrl holds the trimmed copy.
        vm.sharedLink?.let { sharedLink ->
            captureState.selectedId = null
            captureState.url = sharedLink
            captureState.sharedUrl = sharedLink.trim()
            captureState.page = CapturePage.Link
            captureVisible = true
            vm.sharedLink = null
        }
    }

    // Shared files: one opens the file importer, several join the batch selector.
    LaunchedEffect(vm.sharedCaptureIds) {
        val sharedCaptures = vm.sharedCaptureIds
        if (sharedCaptures.isEmpty()) {
            return@LaunchedEffect
        }
        // Several files are merged into the batch with distinct(), which keeps the existing order
        // and drops repeats. For example, batch [a, b] plus shared [b, c] becomes [a, b, c].
        // repeatsKept is reset on every multi-file share.
        if (sharedCaptures.size == 1) {
            captureState.selectedId = sharedCaptures.single()
            captureState.page = CapturePage.File
        } else {
            // A share into an empty batch starts with fresh speakers.
            if (captureState.batch.isEmpty()) forgetBatchSpeakers(captureState)
            captureState.batch = (captureState.batch + sharedCaptures).distinct()
            captureState.selected = captureState.selected + sharedCaptures
            captureState.repeatsKept = false
            captureState.page = CapturePage.Batch
        }
        captureVisible = true
        // Cleared last, so the effect's next run sees an empty list and returns at once.
        vm.sharedCaptureIds = emptyList()
    }

    // Index 0 to 3 maps to Notes, Tasks, Boards and Graph; any other index throws. The note and
    // activity panel are closed so the module is visible.
    val selectModule: (Int) -> Unit = { index ->
        vm.closeNote()
        activityVisible = false
        tab = listOf(Tab.Notes, Tab.Tasks, Tab.Boards, Tab.Graph)[index]
    }

    // The current tab is passed into start. This lets the capture state know which module it was
    // launched from.
    val capture: (L) -> Unit = { launch ->
        vm.closeNote()
        captureSheetVisible = false
        captureState.start(launch, tab)
        captureVisible = true
    }
    val openMenu = { menuVisible = true }
    val plansPage = if (LocalPlayEdition.current) SettingsPage.Plan else SettingsPage.Billing

    // Routes requested from outside the app (shortcuts, widgets), consumed once.
    LaunchedEffect(SystemEntry.request) {
        val route = SystemEntry.request ?: return@LaunchedEffect
        SystemEntry.request = null
        globalSearch = false
        when (route) {
            "activity" -> ActivityNav.request = 0 to null
            "file" -> {
                MediaChoice.ask()
                capture(L.FilePhoto)
            }
            "note" -> {
                vm.closeNote()
                vm.newNote { tab = Tab.Notes }
            }
            "plan" -> openSettings(plansPage)
            "read" -> capture(L.ReadAloud)
            "meeting" -> capture(L.RecordMeeting)
            "translate" -> {
                TextTools.mode = TextTool.Translate
                capture(L.Translate)
            }
            "assistant" -> globalAssistant = true
            "dictate" -> capture(L.Dictate)
        }
    }
    val newTask = {
        vm.closeNote()
        tasksState.newTask()
        tab = Tab.Tasks
    }
    val openActivity = { activityVisible = true }
    // A request opens the activity ledger on its tab, filtered to the trash type;
    // it is consumed so it never replays.
    LaunchedEffect(ActivityNav.request) {
        // The pair carries the ledger tab index and an optional trash type. For example, the
        // "activity" route posts 0 to null, meaning first tab with no trash filter.
        ActivityNav.request?.let { (index, trashType) ->
            activityState.tab = index
            activityState.trashType = trashType
            activityVisible = true
            ActivityNav.request = null
        }
    }
    LaunchedEffect(ActivityNav.notices) {
        if (ActivityNav.notices) {
            noticesVisible = true
            ActivityNav.notices = false
        }
    }
    // The capture screen hands its Activity page over to the activity panel.
    LaunchedEffect(captureVisible, captureState.page) {
        if (captureVisible && captureState.page == CapturePage.Activity) {
            captureVisible = false
            activityState.tab = 0
            activityState.reveal = captureState.reveal
            captureState.reveal = null
            activityVisible = true
        }
    }
    val noticeItems by Notices.items.collectAsState()
    val noticesSeenAt by Notices.seenAt.collectAsState()

    // Callbacks are positional and must follow CompactNavigation's parameter order. The badge
    // count sums capture attention, unseen notices, and 1 when the bubble is missing. For example,
    // 2 + 3 + 1 gives 6.
    val navigation = CompactNavigation(
        selectModule,
        openMenu,
        openActivity,
        {
            searchLibrary.search = true
            globalSearch = true
        },
        { globalAssistant = true },
        { capture(L.Dictate) },
        { captureSheetVisible = true },
        { request ->
            // A running session keeps a dictation in its own destination.
            val recording = vm.captureService.sessionId != null
            val launch = when (request.route) {
                "file" -> L.FilePhoto
                "link" -> L.TranscribeLink
                "meeting" -> L.RecordMeeting
                else -> L.Dictate
            }
            capture(launch)
            // While a session is recording, a new dictation leaves the destination untouched.
            // Every other case writes the target note, anchor, body hash, and slot after
            // capture(launch), so these values are what remain once start has run.
            if (launch != L.Dictate || !recording) {
                captureState.destination = request.noteId
                captureState.anchor = request.anchor
                captureState.baseHash = BodyCodec.hash(request.body)
                captureState.slot = request.slot
            }
        },
        vm.captures.count {
            // Compared by enum name, counting only sessions that are recording, paused, awaiting
            // upload, or transcribing.
            it.session.state.name in listOf("RECORDING", "PAUSED", "PENDING_UPLOAD", "TRANSCRIBING")
        },
        capturesExpanded,
        { route ->
            capture(if (route == "read") L.ReadAloud else L.FilePhoto)
            // Retranscribe starts like a file capture, then switches to its own page with no
            // capture selected.
            if (route == "retranscribe") {
                captureState.selectedId = null
                captureState.page = CapturePage.Retranscribe
            }
        },
        { text ->
            capture(L.ReadAloud)
            captureState.text = text
        },
        captureState.recordings,
        { capturesExpanded = !capturesExpanded },
        { openSettings(SettingsPage.Home) },
        CaptureNotices.attention + Notices.unseen(noticeItems, noticesSeenAt) +
            (if (ShellNotices.bubbleMissing) 1 else 0),
        drawer::show,
    )
    val tabletPanel = rememberSaveable(saver = TabletPanelState.Saver) { TabletPanelState() }
    val fold = rememberWindowFold()
    // The last argument reports a note as offline when its id is in vm.offlineNotes.
    val noteActions = NoteActions(
        vm::openNoteExport,
        vm::setNoteOffline,
        { it in vm.offlineNotes },
    )
    val shellPlaces = rememberPlaceTransitionState()
    val palette = LocalNotesPalette.current
    val export: (ExportRequest) -> Unit = { vm.export = ExportState(it) }
    // One motion model shared by the module bar wherever it is placed.
    val motion = remember { ModuleBarMotion() }

    CompositionLocalProvider(
        LocalShellPlaces provides shellPlaces,
        LocalModuleBarMotion provides motion,
        LocalNoteActions provides noteActions,
        LocalExport provides export,
        LocalCompactNavigation provides navigation,
        LocalAccountInitial provides vm.accountInitial,
        LocalAccountPhoto provides vm.accountPhoto,
        LocalAccountUsage provides vm.usage,
        LocalCreditsFreshness provides vm.creditsFreshness,
        LocalTabletPanel provides tabletPanel,
        LocalWindowFold provides fold,
    ) {
        // Every piece of shell state and every callback is passed positionally. The order must
        // match AppShellContent's parameter list exactly, since several neighbouring arguments
        // share a type.
        AppShellContent(
            vm,
            capturesExpanded,
            drawer,
            globalSearch,
            activityVisible,
            tab,
            shellPlaces,
            selectModule,
            library,
            tasksState,
            navigation,
            openMenu,
            globalAssistant,
            boardSelection,
            menuVisible,
            openSettings,
            helpVisible,
            creditsVisible,
            openActivity,
            graphSelection,
            plansPage,
            captureSheetVisible,
            capture,
            captureState,
            captureVisible,
            context,
            noticesVisible,
            settingsPage,
            feedbackVisible,
            palette,
            saveableStateHolder,
            searchLibrary,
            newTask,
            lastTab,
            settingsPlans,
            activityState,
        )
    }
}
