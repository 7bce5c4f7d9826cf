/*
 * Root screen of the signed-in app. It shows the login screen while signed out and only the
 * deletion screen while the account is pending deletion. Otherwise it holds the saveable shell
 * state: the current tab, Settings routing, overlays, the capture flow and the activity ledger.
 * Effects watch one-shot requests from the view model, system entries, share intents and companion
 * flows; each is handled, then cleared so it does not replay. The state and callbacks are bundled
 * into CompactNavigation and composition locals and handed to AppShellContent.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.capture.PlanLink
import com.alrerix.android.diagnostics.ModuleGuard
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.net.SpeechPlayer
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.permissions.BubbleSetup
import com.alrerix.android.permissions.BubbleSetupActivity
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.permissions.rememberBubbleMissing
import com.alrerix.android.permissions.rememberPermissionGuide
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.system.UpdateGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val tabState = rememberSaveable { mutableStateOf(Tab.Notes) }
    var tab by tabState
    RememberOpenNote(vm)
    val saveableStateHolder = rememberSaveableStateHolder()
    // The tab that was showing before Settings took over.
    val lastTabState = rememberSaveable { mutableStateOf(Tab.Notes) }
    var lastTab by lastTabState
    val settingsPageState = rememberSaveable { mutableStateOf(SettingsPage.Home) }
    var settingsPage by settingsPageState
    // openSettings sets this to the same page as settingsPage; both are passed separately to
    // AppShellContent.
    val settingsPlansState = rememberSaveable { mutableStateOf(SettingsPage.Home) }
    var settingsPlans by settingsPlansState
    val menuVisibleState = rememberSaveable { mutableStateOf(false) }
    var menuVisible by menuVisibleState
    val helpVisibleState = rememberSaveable { mutableStateOf(false) }
    var helpVisible by helpVisibleState
    val globalSearchState = rememberSaveable { mutableStateOf(false) }
    var globalSearch by globalSearchState
    val globalAssistantState = rememberSaveable { mutableStateOf(false) }
    var globalAssistant by globalAssistantState
    val boardSelectionState = rememberSaveable { mutableStateOf<String?>(null) }
    var boardSelection by boardSelectionState
    val capturesExpandedState = rememberSaveable { mutableStateOf(false) }
    var capturesExpanded by capturesExpandedState
    val drawer = rememberSaveable(saver = ShellDrawerState.Saver) { ShellDrawerState() }
    val activityVisibleState = rememberSaveable { mutableStateOf(false) }
    var activityVisible by activityVisibleState
    val feedbackVisibleState = rememberSaveable { mutableStateOf(false) }
    var feedbackVisible by feedbackVisibleState
    val noticesVisibleState = rememberSaveable { mutableStateOf(false) }
    var noticesVisible by noticesVisibleState
    val creditsVisibleState = rememberSaveable { mutableStateOf(false) }
    var creditsVisible by creditsVisibleState
    val graphSelectionState = rememberSaveable { mutableStateOf<String?>(null) }
    var graphSelection by graphSelectionState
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
    val captureVisibleState = rememberSaveable(captureOwner) { mutableStateOf(false) }
    var captureVisible by captureVisibleState
    val captureSheetVisibleState = rememberSaveable { mutableStateOf(false) }
    var captureSheetVisible by captureSheetVisibleState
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
            if (captureState.batch.isEmpty()) captureState.forgetBatchSpeakers()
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

    // The current tab's holder is passed into handleRoute, which may switch it to Notes once a
    // dictation's new note exists.
    val capture: (L) -> Unit = { launch ->
        vm.closeNote()
        captureSheetVisible = false
        handleRoute(vm, captureState, captureSheetVisibleState, captureVisibleState, tabState, launch)
        // The update gate that refused the route keeps the capture surface closed too.
        if (!UpdateGate.holdsCapture()) captureVisible = true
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
            capturesExpandedState,
            drawer,
            globalSearchState,
            activityVisibleState,
            tabState,
            shellPlaces,
            selectModule,
            library,
            tasksState,
            navigation,
            openMenu,
            globalAssistantState,
            boardSelectionState,
            menuVisibleState,
            openSettings,
            helpVisibleState,
            creditsVisibleState,
            openActivity,
            graphSelectionState,
            plansPage,
            captureSheetVisibleState,
            capture,
            captureState,
            captureVisibleState,
            context,
            noticesVisibleState,
            settingsPageState,
            feedbackVisibleState,
            palette,
            saveableStateHolder,
            searchLibrary,
            newTask,
            lastTabState,
            settingsPlansState,
            activityState,
        )
    }
}

/*
 * Turns a chosen library action into capture sheet state and lays out the shell body. handleRoute
 * either resumes the running capture session or resets the shared CaptureViewState and sets the
 * menu, sheet and tab flags that the composables observe. AppShellBody passes every piece of shell
 * state unchanged into appShellBoxContent, inside a weighted box.
 */
// Opens the capture sheet for a library route. A running session is resumed instead; dictation
// starts straight into the open note, or into a newly created one.
private fun handleRoute(model: AppViewModel, state: CaptureViewState, menuOpen: MutableState<Boolean>, captureSheetOpen: MutableState<Boolean>, tabSelection: MutableState<Tab>, route: LibraryLabel) {
    menuOpen.value = false
    // The menu is closed before this check, so it closes even when the update gate blocks capture
    // and the state is left untouched.
    if (UpdateGate.holdsCapture()) return
    val activeSessionId = model.captureService.sessionId
    // Only Dictate resumes a running session. Every other route falls through and resets the
    // state, even while a session is active.
    if (route == LibraryLabel.Dictate && activeSessionId != null) {
        state.selectedId = activeSessionId
        // If the session is missing from model.captures, or its kind is not MEETING, the Dictation
        // page is chosen.
        state.page = if (model.captures.firstOrNull { it.session.id == activeSessionId }?.session?.kind == CaptureKind.MEETING) CapturePage.Meeting else CapturePage.Dictation
        captureSheetOpen.value = true
        return
    }
    // These resets keep the previous capture's results, selection, anchor, hash, slot and target
    // from leaking into the new one.
    state.showResults = false
    state.selectedId = null
    state.destination = model.openNoteId
    state.folder = null
    state.anchor = -1
    state.baseHash = null
    state.slot = null
    state.target = null
    // Seed text comes only from a note whose bodyAvailable is true. A note without a body, or no
    // editor note, gives "".
    val baseText = model.editorNote?.content?.takeIf { model.editorNote?.bodyAvailable == true }?.let { readableText(it) } ?: ""
    state.text = baseText
    // Routes not listed here fall back to the File page.
    state.page = when (route) {
        LibraryLabel.Dictate -> CapturePage.Dictation
        LibraryLabel.RecordMeeting -> CapturePage.MeetingKind
        LibraryLabel.Translate -> CapturePage.Translate
        LibraryLabel.TranslateScreen -> CapturePage.Screen
        LibraryLabel.ReadAloud -> CapturePage.Read
        LibraryLabel.TranscribeLink -> CapturePage.Link
        LibraryLabel.MultipleFiles -> CapturePage.Batch
        else -> CapturePage.File
    }
    captureSheetOpen.value = true
    if (route == LibraryLabel.Dictate) {
        // Dictate opens the sheet and closes it again at once, so dictation starts without the
        // sheet showing.
        captureSheetOpen.value = false
        // With no open note, the start is requested only inside newNote's callback, after the new
        // id exists. Anchor 0 and the hash of "" describe the new note's empty body. The shell
        // then switches to the Notes tab.
        if (model.openNoteId == null) model.newNote { id ->
            state.destination = id
            state.anchor = 0
            state.baseHash = BodyCodec.hash("")
            state.startRequested = true
            tabSelection.value = Tab.Notes
        } else state.startRequested = true
    }
}

// Shell body: the bubble notice watcher above a full-size column whose weighted box holds the content.
@Composable
private fun AppShellContent(
    model: AppViewModel,
    tabState: MutableState<Boolean>,
    drawerState: ShellDrawerState,
    menuOpen: MutableState<Boolean>,
    tabSelection: MutableState<Boolean>,
    captureOpen: MutableState<Tab>,
    transitionState: PlaceTransitionState,
    onNavigate: (Int) -> Unit,
    libraryState: LibraryState,
    tasksState: TasksState,
    navigation: CompactNavigation,
    onBack: () -> Unit,
    settingsOpen: MutableState<Boolean>,
    searchOpen: MutableState<String?>,
    noteQuery: MutableState<Boolean>,
    onSearch: (SettingsPage) -> Unit,
    sheetOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    onInfo: () -> Unit,
    dialogOpen: MutableState<String?>,
    settingsPage: SettingsPage,
    settingsNotice: MutableState<Boolean>,
    onSettings: (L) -> Unit,
    captureState: CaptureViewState,
    recordOpen: MutableState<Boolean>,
    context: Context,
    shareOpen: MutableState<Boolean>,
    shareTarget: MutableState<SettingsPage>,
    paletteOpen: MutableState<Boolean>,
    palette: NotesPalette,
    holder: SaveableStateHolder,
    libraryState2: LibraryState,
    onDismiss: () -> Unit,
    busy: MutableState<Tab>,
    busyMessage: MutableState<SettingsPage>,
    activityState: ActivityState,
) {
    BubbleNoticeWatcher()
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the box the column's remaining height, and BoxWithConstraints exposes
        // those bounds to the content.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // The arguments are positional, so their order must match appShellBoxContent's
            // parameters.
            AppShellBoxContent(
                model, tabState, drawerState, menuOpen, tabSelection, captureOpen, transitionState, onNavigate,
                libraryState, tasksState, navigation, onBack, settingsOpen, searchOpen, noteQuery, onSearch,
                sheetOpen, infoOpen, onInfo, dialogOpen, settingsPage, settingsNotice, onSettings, captureState,
                recordOpen, context, shareOpen, shareTarget, paletteOpen, palette, holder, libraryState2,
                onDismiss, busy, busyMessage, activityState,
            )
        }
    }
}

/*
 * Chooses the screen for the app shell's content pane from the selected tab, whether a note is
 * open and whether the layout is wide. A pending module failure takes priority over every tab.
 * Shared state arrives as MutableState holders and is delegated locally, so callbacks written here
 * update the caller's state directly. The two helpers at the end copy a failure's text and close
 * an open note.
 */
/*
 * Content pane for the selected tab. While a module failure is pending, the
 * module error surface is shown instead.
 */
@Composable
private fun TabPage(
    failure: ModuleGuard.Failure?,
    model: AppViewModel,
    tabState: MutableState<Tab>,
    wide: Boolean,
    libraryState: LibraryState,
    onNewNote: (LibraryLabel) -> Unit,
    onShowToast: (Int) -> Unit,
    onHideLibrary: () -> Unit,
    captureState: CaptureViewState,
    captureTypePickerState: MutableState<Boolean>,
    onOpenCaptureTypePicker: () -> Unit,
    tasksState: TasksState,
    tasksPanelState: MutableState<Boolean>,
    onOpenTasksPanel: () -> Unit,
    settingsPageState: MutableState<SettingsPage>,
    settingsParentState: MutableState<Tab>,
    resendPendingState: MutableState<Boolean>,
    resetPendingState: MutableState<Boolean>,
    context: Context,
    adminSettingsAutoOpenPageState: MutableState<SettingsPage>,
) {
    // Writes through these delegates go to the caller's holders; settingsParent and
    // adminSettingsAutoOpenPage are only read here.
    var tab by tabState
    var showCaptureTypePicker by captureTypePickerState
    var showTasksPanel by tasksPanelState
    var settingsPage by settingsPageState
    val settingsParent by settingsParentState
    var settingsResendPending by resendPendingState
    var settingsResetPending by resetPendingState
    val adminSettingsAutoOpenPage by adminSettingsAutoOpenPageState

    // The early return below means no tab content is composed while a failure is pending.
    if (failure != null) {
        val failureContext = LocalContext.current
        ModuleErrorSurface(
            module = moduleName(failure.module),
            message = failure.message,
            reload = ModuleGuard::clear,
            copy = { copyFailureMessage(failureContext, failure) },
            notes = if (tab != Tab.Notes) {
                {
                    // The failure is cleared first so the next composition shows the tab content
                    // again, and the note is closed so Notes opens on its list.
                    ModuleGuard.clear()
                    model.closeNote()
                    tab = Tab.Notes
                }
            } else {
                // With no callback the error surface gets no way to jump to Notes, because that
                // tab is already selected.
                null
            },
            bar = tab != Tab.Account,
        )
        return
    }

    when {
        // Branch order matters. On a narrow layout with an open note this branch is skipped and
        // the standalone editor branch below handles Notes. For example, narrow, Notes and
        // openNoteId set reaches NoteEditorScreen.
        tab == Tab.Notes &&
            (wide || model.openNoteId == null) -> {
            // Side panes exist only in the wide split view with an open note; otherwise both are
            // null.
            val editorPane: (@Composable () -> Unit)? = if (wide && model.openNoteId != null) {
                { NoteEditorScreen(model, requireNotNull(model.openNoteId), onShowToast, wide = true) }
            } else null
            val inspectorPane: (@Composable () -> Unit)? = if (wide && model.openNoteId != null) {
                {
                    // The inspector follows editorActiveNoteId when it is set and falls back to
                    // the opened note.
                    val activeId = model.editorActiveNoteId ?: requireNotNull(model.openNoteId)
                    EditorInspector(model.noteById(activeId), model)
                }
            } else null
            NotesScreen(
                model,
                libraryState,
                onNewNote,
                onShowToast,
                onHideLibrary,
                {
                    // The recording shortcut switches the capture page to Recordings before the
                    // type picker opens.
                    captureState.page = CapturePage.Recordings
                    showCaptureTypePicker = true
                },
                onOpenCaptureTypePicker,
                editorPane,
                inspectorPane,
                model.editorPanelCount <= 1,
                { route, folder ->
                    onNewNote(route)
                    // Creating from a route clears any earlier destination and text but keeps the
                    // folder that was passed in.
                    captureState.destination = null
                    captureState.folder = folder
                    captureState.text = ""
                },
            )
        }

        // The tune button opens the tasks panel, a sheet of the Tasks tab's own state; the opened
        // task's properties are edited in the host's property editor.
        tab == Tab.Tasks -> PropertyEditorHost { TasksScreen(
            model,
            tasksState,
            onShowToast,
            { tasksState.sheet = "panel" },
            onHideLibrary,
            onOpenTasksPanel,
        ) }
        // Boards with an open note falls through to the editor branch, which gets the Boards
        // ordinal as its back target.
        tab == Tab.Boards && model.openNoteId == null ->
            FlowsScreen(
                model,
                onShowToast,
                onHideLibrary,
                onOpenTasksPanel,
            )
        model.openNoteId != null && tab in listOf(Tab.Notes, Tab.Boards) ->
            NoteEditorScreen(
                model,
                requireNotNull(model.openNoteId),
                onShowToast,
                standaloneEditorBackTo = tab.ordinal,
            )
        tab == Tab.Graph -> GraphScreen(model, onShowToast)
        // In settings, Back returns to settingsParent rather than a fixed tab.
        tab == Tab.Account ->
            TabletOr(wide, -1) {
                SettingsScreen(
                    model = model,
                    page = settingsPage,
                    adminSettingsAutoOpenPage = adminSettingsAutoOpenPage,
                    onSetPage = { page ->
                        settingsPage = page
                    },
                    onBack = {
                        tab = settingsParent
                    },
                    onResendEntityBodies = {
                        model.resendEntityBodies()
                        settingsResendPending = true
                    },
                    onResetData = { settingsResetPending = true },
                    onShowWelcome = {
                        Access.showWelcome(context)
                        tab = Tab.Notes
                    },
                )
            }
    }
}

/**
 * Only the message is copied; the module name is left out.
 */
private fun copyFailureMessage(context: Context, failure: ModuleGuard.Failure) {
    copyText(context, failure.message)
}

private fun dismissNoteEditor(
    model: AppViewModel,
    setOpen: (Boolean) -> Unit,
    setTab: (Tab) -> Unit,
) {
    // Steps run in order: clear the failure, hide the editor through setOpen, close the note in
    // the model, then select Notes.
    ModuleGuard.clear()
    setOpen(false)
    model.closeNote()
    setTab(Tab.Notes)
}

/*
 * Builds the app shell's routing glue: ActivityHostRoute passes the shared Compose states into
 * ActivityHost and turns its callbacks into state changes. The small helpers close a panel's flag
 * before they act. shellPlace reduces the shell state to a place key and a nesting level, where
 * the first matching condition wins.
 */
@Composable
private fun ActivityPane(
    model: AppViewModel,
    activityState: ActivityState,
    capture: CaptureViewState,
    openActivity: MutableState<Boolean>,
    tab: MutableState<Tab>,
    noteSearch: MutableState<String?>,
    searchOpen: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
    activitySearchOpen: MutableState<Boolean>,
) {
    val playingId = SpeechPlayer.reading
    // Only a playing or paused reading is reported; a paused one carries a "paused:" prefix.
    val voiceId = playingId?.let {
        when (SpeechPlayer.state) {
            SpeechPlayer.State.Playing -> it
            SpeechPlayer.State.Paused -> "paused:$it"
            else -> null
        }
    }
    // Every navigation callback clears openActivity before it changes the tab or opens search, so
    // the activity panel does not stay open over the destination. onCommand sets
    // capture.selectedId before capture.request.
    ActivityHost(
        model = model,
        activity = activityState,
        voiceId = voiceId,
        onCommand = { id, command ->
            capture.selectedId = id
            capture.request = command
        },
        onClose = { openActivity.value = false },
        onOpenNote = { id ->
            openActivity.value = false
            tab.value = Tab.Notes
            model.openNote(id)
        },
        onThreadPick = { thread ->
            openActivity.value = false
            noteSearch.value = thread
            searchOpen.value = true
        },
        onOpenPanel = { notificationsOpen.value = true },
        onOpenSearch = { activitySearchOpen.value = true },
    )
}

/**
 * Closes notifications and the activity panel, then shows Notes. A null id closes any open note
 * instead of opening one, and a given id is opened with reveal = false.
 */
private fun openActivityNote(
    model: AppViewModel,
    notifications: MutableState<Boolean>,
    openActivity: MutableState<Boolean>,
    tab: MutableState<Tab>,
    id: String?,
) {
    notifications.value = false
    openActivity.value = false
    tab.value = Tab.Notes
    if (id != null) model.openNote(id, read = false) else model.closeNote()
}

/**
 * Both closeThen overloads clear holder before running action, so action already sees the panel
 * closed.
 */
private fun closeThen(holder: MutableState<Boolean>, action: (Int) -> Unit, id: Int) {
    holder.value = false
    action(id)
}

private fun closeThen(holder: MutableState<Boolean>, action: () -> Unit) {
    holder.value = false
    action()
}

/** Closes the panel held by [holder], then runs [action]. */
private fun dismissThen(holder: MutableState<Boolean>, action: () -> Unit) {
    holder.value = false
    action()
}

/** Shows the pending review queue on the Notes tab. */
private fun revealPending(model: AppViewModel, tab: MutableState<Tab>) {
    tab.value = Tab.Notes
    model.reviewPending()
}

/**
 * Returns the place key for the current shell state together with its nesting level.
 */
internal fun shellPlace(
    tab: Tab,
    tablet: Boolean,
    openNote: String?,
    settings: SettingsPage,
    activity: Boolean,
    search: Boolean,
    techLog: Boolean,
): Pair<String, Int> = when {
    // Branch order sets priority. For example, with search and activity both true, the result is
    // "search" to 1, and techLog outranks both at level 3.
    techLog -> "techlog" to 3
    search -> "search" to 1
    activity -> "activity" to 1
    // Account always yields a settings key, and only pages other than Home reach level 2. For
    // example, Home gives "settings:Home" to 1.
    tab == Tab.Account -> "settings:${settings.name}" to
        if (settings != SettingsPage.Home) 2 else 1
    openNote != null && tab == Tab.Boards -> notePlace(openNote) to 1
    // On a tablet, a note open on Notes stays at tab level, giving "tab:Notes" to 0. On Boards, an
    // open note counts whatever the screen size.
    openNote != null && tab == Tab.Notes && !tablet -> notePlace(openNote) to 1
    else -> "tab:${tab.name}" to 0
}

/**
 * The single "note:<id>" key format used by both note branches of shellPlace.
 */
fun notePlace(id: String): String = "note:$id"

/** Label of the module at [index]. */
@Composable
private fun moduleName(index: Int): String = when (index) {
    0 -> et("Notas", "Notes")
    1 -> et("Tareas", "Tasks")
    2 -> et("Flujos", "Flows")
    3 -> et("Grafo", "Graph")
    // Any index outside 0..4, negatives included, falls through to the Activity label.
    4 -> et("Configuración", "Settings")
    else -> et("Actividad", "Activity")
}

/*
 * Composable hosts that connect the tech log viewer, the notices sheet and the bubble-setup notice
 * to their stores and to platform actions. TechLogHost reloads the log lines and the last crash
 * off the main thread each time its counter changes. NoticesHost collects notices, marks them seen
 * and checks whether an enabled bubble lacks permissions. Failures are logged or shown as notices
 * instead of being thrown.
 */
@Composable
private fun TechLogHost(close: () -> Unit) {
    val context = LocalContext.current
    // Reload counter: incrementing it restarts the LaunchedEffect keyed on it, which re-reads both
    // the log and the crash.
    var bump by remember { mutableIntStateOf(0) }
    var lines by remember { mutableStateOf<List<TechLog.Line>>(emptyList()) }
    var crash by remember {
        // Read synchronously so a stored crash appears on the first frame, before the effect runs.
        mutableStateOf<Pair<Long, String>?>(AppSettings.lastCrash(context))
    }
    // Reloads the log and the last crash whenever bump changes.
    LaunchedEffect(bump) {
        // The snapshot is taken on the IO dispatcher so reading the log never blocks the main
        // thread.
        lines = withContext(Dispatchers.IO) { TechLog.lines() }
        crash = AppSettings.lastCrash(context)
    }
    // Remembered per context so the callback keeps the same identity across recompositions.
    val onCopy = remember(context) {
        { text: String, confirmation: String? ->
            val copyError = copyLog(context, text)
            // A copy error wins, and the confirmation is shown only on success; a null
            // confirmation means a silent copy.
            when {
                copyError != null -> techLogFailed(copyError)
                confirmation != null -> InAppNotices.show(confirmation)
            }
        }
    }
    val onShare = remember(context) {
        { text: String ->
            shareLog(context, text)?.let(::techLogFailed)
            // Makes the lambda return Unit whatever the let expression yields.
            Unit
        }
    }
    val onDismissCrash = remember(context) {
        {
            AppSettings.dismissCrash(context)
            // Forces a re-read so the crash card reflects the dismissal.
            bump += 1
        }
    }
    TechLogSurface(
        lines = lines,
        crash = crash,
        now = System.currentTimeMillis(),
        actions = TechLogActions(
            back = close,
            refresh = { bump++ },
            copy = onCopy,
            share = onShare,
            dismissCrash = onDismissCrash,
        ),
    )
}

/**
 * Each failure is both recorded in Notices and shown right away as an error message.
 */
private fun techLogFailed(message: String) {
    Notices.add(Notices.Level.ERROR, message)
    InAppNotices.show(message, error = true)
}

@Composable
private fun NoticesHost(close: () -> Unit) {
    val context = LocalContext.current
    val items by Notices.items.collectAsState()
    // Showing the sheet marks the current notices as seen.
    LaunchedEffect(items) { Notices.markSeen() }
    val guide = rememberPermissionGuide()
    // True only when the user consented to and enabled the overlay but a bubble permission is
    // missing. It is recomputed only when the guide's revision changes.
    val bubbleBroken = remember(guide.revision) {
        OverlayPrefs.hasConsent(context) &&
            OverlayPrefs.isEnabled(context) &&
            guide.permissions.bubbleMissing()
    }
    NoticesSheet(
        items = items,
        permissionMissing = bubbleBroken,
        onDismiss = close,
        copy = remember(context) { { message: String -> copyText(context, message) } },
        clear = Notices::clear,
        openPermissions = remember(context) {
            {
                // If the guide can't be launched, the error is logged and the sheet stays open.
                try {
                    context.startActivity(PermissionGuideActivity.intent(context))
                } catch (error: Exception) {
                    TechLog.e("notices", "permission guide unavailable", error)
                }
            }
        },
    )
}

/**
 * Progress of the bubble setup for its notice, or null when the notice is hidden
 * or the setup state can't be read. Recomputed when the permission guide's
 * revision or the shell's setup revision changes.
 */
@Composable
private fun rememberBubbleSetupNotice(): Int? {
    val context = LocalContext.current
    val guide = rememberPermissionGuide()
    return remember(guide.revision, ShellNotices.setupRevision) {
        try {
            val steps = BubbleSetup.read(context, guide.permissions)
            if (BubbleSetup.noticeVisible(steps, OverlayPrefs.setupNoticeDismissed(context))) {
                BubbleSetup.progress(steps)
            } else {
                null
            }
        } catch (error: Exception) {
            // Any read failure hides the notice rather than breaking composition.
            TechLog.e("notices", "setup state unavailable", error)
            null
        }
    }
}

/*
 * Shows the inline notices at the top of a screen and holds small helpers that set or read Compose
 * state values. BubbleNoticeWatcher copies the bubble state it remembers into the shared
 * ShellNotices holder. ScreenNotices reads that holder to pick at most one bubble banner, which it
 * shows below the capture and APK update notices. The watcher has to be composed somewhere, or
 * ScreenNotices only sees whatever ShellNotices already held. Dismissing a banner writes back to
 * the same holder, so every screen reading it sees the change.
 */
@Composable
private fun BubbleNoticeWatcher() {
  val missing = rememberBubbleMissing()
  val setup = rememberBubbleSetupNotice()
  // SideEffect runs only after a composition succeeds, so the shared holder is never written by a
  // composition that is later thrown away.
  SideEffect {
    ShellNotices.bubbleMissing = missing
    ShellNotices.bubbleSetup = setup
  }
}

/**
 * Inline notices for the current screen: the capture notice, the APK update notice and,
 * when needed, either the guided bubble setup banner or the missing-bubble banner.
 * Hiding the missing-bubble banner only lasts while [ShellNotices] keeps it hidden.
 */
@Composable
fun ScreenNotices(modifier: Modifier = Modifier) {
  val ctx = LocalContext.current
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    CaptureInlineNotice()
    ApkUpdateInline()
    // A non-null setup step always takes priority, so the missing-bubble banner can show only when
    // this is null.
    val setupStep = ShellNotices.bubbleSetup
    if (setupStep != null) {
      // The guided setup gets its own banner; its button says whether it starts or
      // continues. Dismiss acknowledges the preference.
      InlineNotice(
          title = tr("Activa tu burbuja", "Turn on your bubble"),
          icon = "bubble_chart",
          tone = NoticeTone.Info,
          modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp).testTag("bubble-setup-notice"),
          subtitle =
              stringResource(
                  R.string.bubble_setup_progress,
                  setupStep,
                  "/",
                  BubbleSetup.stepsOf(AutoWrite.declared(ctx)).size,
              ),
          action = if (setupStep == 0) tr("Empezar", "Start") else tr("Seguir", "Continue"),
          onAction = { BubbleSetupActivity.open(ctx) },
          onDismiss = {
            try {
              // The preference is saved before the in-memory state is cleared. If saving throws,
              // the banner stays visible and only a log line is written.
              OverlayPrefs.dismissSetupNotice(ctx)
              ShellNotices.bubbleSetup = null
              // Bumping setupRevision gives anything that reads it a new value after the setup
              // notice is dismissed.
              ShellNotices.setupRevision++
            } catch (e: Exception) {
              TechLog.e("notices", "setup notice not hidden", e)
            }
          },
      )
    } else if (ShellNotices.bubbleMissing && !ShellNotices.bubbleHidden) {
      // Dismissing this banner sets only ShellNotices.bubbleHidden. Nothing is saved here, so it
      // stays hidden only while that flag is true.
      InlineNotice(
          title = stringResource(R.string.permission_bubble_missing),
          action = stringResource(R.string.permission_bubble_title),
          icon = "bubble_chart",
          modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
          onAction = {
            try {
              // If the guide cannot be started, the exception is logged and turned into an error
              // notice, so the tap does not crash.
              ctx.startActivity(PermissionGuideActivity.intent(ctx))
            } catch (e: Exception) {
              TechLog.e("notices", "permission guide unavailable", e)
              Notices.add(
                  Notices.Level.ERROR,
                  tr("No se pudo abrir la guía de permisos.", "The permission guide could not open."),
              )
            }
          },
          onDismiss = { ShellNotices.bubbleHidden = true },
      )
    }
  }
}

/**
 * Writes the chosen tab into the shared state. Compose then recomposes whatever reads tab.value.
 */
internal fun appShellLambda6(tab: MutableState<Tab>, next: Tab) {
                        tab.value = next
                      }

private fun appShellLambda9(tab: MutableState<Tab>, next: Tab) {
                            tab.value = next
                          }

/**
 * Assigns the settings page. Like the other setters, it performs no check, so setting the same
 * value again is harmless.
 */
private fun appShellLambda12(page: MutableState<SettingsPage>, value: SettingsPage) {
                      page.value = value
                    }

private fun appShellLambda15(page: MutableState<SettingsPage>, value: SettingsPage) {
                    page.value = value
                  }

private fun appShellLambda30(text: MutableState<String>, value: String) {
                                text.value = value
                              }

internal fun appShellLambda49(text: MutableState<String>, value: String) {
                            text.value = value
                          }

/**
 * Each of these getters reads State.value. When called during composition, that read makes the
 * caller recompose when the value changes.
 */
private fun appShellLambda65(text: State<String>): String = text.value

private fun appShellLambda67(inVoice: State<Boolean>): Boolean =
              inVoice.value

private fun appShellLambda69(inSettings: State<Boolean>): Boolean =
              inSettings.value

private fun appShellLambda84(uNotices: State<List<Notices.Notice>>): List<Notices.Notice> =
      uNotices.value

private fun appShellLambda85(uRevision: State<Long>): Long =
          uRevision.value

/**
 * Using intValue on MutableIntState stores the Int without boxing it.
 */
private fun techLogHostLambda2(open: MutableIntState, value: Int) {
  open.intValue = value
            }

private fun techLogHostLambda5(lines: MutableState<List<TechLog.Line>>, value: List<TechLog.Line>) {
    lines.value = value
                          }

/**
 * Replaces the whole Pair at once, so readers never see one half updated without the other.
 */
private fun techLogHostLambda8(file: MutableState<Pair<Long, String>>, value: Pair<Long, String>) {
    file.value = value
                          }

private fun noticesHostLambda0(items: State<List<Notices.Notice>>): List<Notices.Notice> =
    items.value

/*
 * Lays out the app shell inside a box that knows its width. It reports the active module to
 * ModuleGuard, picks the key and index for the current place, and stacks the compact drawer, modal
 * sheets, capture menu and host, feedback, notices and welcome guide over the place content.
 * Nearly all state arrives as MutableState owned by the caller. Each surface shows while its flag
 * is true and closes by writing that flag back, and lambdas route user actions to the view model
 * or to those flags. Trial sheets check the other flags, so they only show when no competing
 * surface is open.
 */
// Body of the shell's constrained box: the place content, the compact drawer, the root sheets,
// the capture host and the welcome guide, wired to the shell state.
@Composable
internal fun BoxWithConstraintsScope.AppShellBoxContent(
    model: AppViewModel,
    moreOpen: MutableState<Boolean>,
    drawer: ShellDrawerState,
    noteOpen: MutableState<Boolean>,
    placeOverride: MutableState<Boolean>,
    place: MutableState<Tab>,
    placeTransition: PlaceTransitionState,
    onSelectPlace: (Int) -> Unit,
    libraryState: LibraryState,
    tasksState: TasksState,
    navigation: CompactNavigation,
    onOpenAccount: () -> Unit,
    allNotesOpen: MutableState<Boolean>,
    allNotesQuery: MutableState<String?>,
    accountSheetOpen: MutableState<Boolean>,
    onOpenSettings: (SettingsPage) -> Unit,
    signOutOpen: MutableState<Boolean>,
    creditsOpen: MutableState<Boolean>,
    onUpgrade: () -> Unit,
    feedbackSource: MutableState<String?>,
    settingsPage: SettingsPage,
    captureMenuOpen: MutableState<Boolean>,
    onStartCapture: (L) -> Unit,
    captureState: CaptureViewState,
    captureOpen: MutableState<Boolean>,
    context: Context,
    noticesOpen: MutableState<Boolean>,
    noteFilter: MutableState<SettingsPage>,
    focusDismiss: MutableState<Boolean>,
    palette: NotesPalette,
    holder: SaveableStateHolder,
    notesLibraryState: LibraryState,
    onOpenDrawer: () -> Unit,
    keyboardFocused: MutableState<Tab>,
    sheetState: MutableState<SettingsPage>,
    activityState: ActivityState
) {
    // A box 840dp or wider counts as wide, so a 900dp box is wide and a 600dp box is compact; wide
    // closes the drawer and leaves out the drawer host.
    val wide = maxWidth >= 840.dp
    // Settings is reported to the module guard as module 5.
    val module = if (placeOverride.value) 5 else place.value.ordinal
    // SideEffect runs only after a composition is committed, so ModuleGuard.current follows the
    // frame actually shown and not one that was abandoned.
    SideEffect { ModuleGuard.current = module }
    // A recorded failure is passed down only when it belongs to the place now shown and no
    // settings override is active; otherwise null is passed and the content renders normally.
    val failure = ModuleGuard.failure?.takeIf { it.module == place.value.ordinal && !placeOverride.value }

    // Any change to the place, width, open note, filter, override, note flag or focusDismiss
    // counter can yield a new key and index pair for the content.
    val (placeKey, placeIndex) = shellPlace(place.value, wide, model.openNoteId, noteFilter.value,
        placeOverride.value, noteOpen.value, focusDismiss.value)
    OpenSheets.Moved(placeKey, captureOpen.value)

    // The effect restarts whenever the width class or moreOpen changes, so switching to wide, or
    // toggling moreOpen while wide, shuts the drawer.
    LaunchedEffect(wide, moreOpen.value) {
        if (wide) drawer.close()
    }
    LaunchedEffect(model.requestedFolderId) {
        // A null request changes nothing; a real one drops the override and the open-note flag so
        // the place content can show that folder.
        if (model.requestedFolderId != null) {
            placeOverride.value = false
            noteOpen.value = false
        }
    }

    val back = backToNotes(place.value, placeOverride.value, noteOpen.value, model.openNoteId, captureOpen.value)
    // When back is not handled otherwise, it falls through to selecting place 0.
    PlaceBackHandler(placeTransition, back, { onSelectPlace(0) })

    // The drawer is only offered to the content on compact widths.
    CompositionLocalProvider(LocalShellDrawer provides if (wide) null else drawer) {
        ShellPlaceContent(placeKey, palette, placeIndex, placeTransition, place, holder, placeOverride, model, wide,
            noteOpen, notesLibraryState, onStartCapture, onSelectPlace, onOpenAccount, onUpgrade, onOpenDrawer,
            focusDismiss, failure, libraryState, captureState, captureOpen, tasksState, captureMenuOpen, noteFilter,
            keyboardFocused, signOutOpen, context, sheetState, activityState, allNotesQuery, allNotesOpen, noticesOpen)
    }

    if (!wide) {
        // Only the first four places have a drawer entry.
        val selected = if (!placeOverride.value) place.value.ordinal.takeIf { it <= 3 } ?: -1 else -1
        ShellDrawerHost(model, drawer, selected, libraryState, tasksState, onSelectPlace,
            ShellDrawerFooter(navigation.jobs, navigation.attention, model.account.label, model.accountInitial,
                model.usage, {
                    // The drawer is closed first so it does not stay over the account surface that
                    // opens next.
                    drawer.close()
                    onOpenAccount()
                }))
    }

    if (allNotesOpen.value) {
        // The held value is the chat the activity ledger picked, which the sheet opens; dismissing
        // clears it, so the next opening starts on the notes' own chat.
        AssistantSheet(null, tr("Todas tus notas", "All your notes"), "", onDismiss = {
            allNotesOpen.value = false
            allNotesQuery.value = null
        }, model = model, thread = allNotesQuery.value)
    }

    if (accountSheetOpen.value) {
        CompactAccountSheet(model, moreOpen.value,
            { accountSheetOpen.value = false },
            { onOpenSettings(SettingsPage.Home) },
            { moreOpen.value = !moreOpen.value },
            { onOpenSettings(SettingsPage.Account) },
            {
                // Entity bodies are resent before the sign-out flag is raised.
                model.resendEntityBodies()
                signOutOpen.value = true
            },
            { revealPending(model, place) },
            {
                accountSheetOpen.value = false
                creditsOpen.value = true
            },
            { onOpenSettings(SettingsPage.WhatsNew) },
            {
                accountSheetOpen.value = false
                onUpgrade()
            },
            navigation.jobs, navigation.attention,
            { feedbackSource.value = "user-menu" })
    }

    // The trial start value persists until it is dismissed or snoozed, so this sheet reappears
    // once the capture, welcome, account, credits and feedback surfaces are all closed.
    model.trialStart?.let { start ->
        if (!captureMenuOpen.value && !captureOpen.value && !Access.welcome && !accountSheetOpen.value &&
            !creditsOpen.value && feedbackSource.value == null
        ) {
            TrialStartSheet(start, model::trialStartShown, model::dismissTrialStart, {
                // Both action paths dismiss the trial start first, so the sheet does not come back
                // after settings or dictation opens.
                model.dismissTrialStart()
                onOpenSettings(settingsPage)
            }, {
                model.dismissTrialStart()
                onStartCapture(L.Dictate)
            })
        }
    }

    // Waiting for trialStart to be null keeps the two trial sheets from ever showing together.
    if (model.trialEnded && model.trialStart == null && !accountSheetOpen.value && !creditsOpen.value &&
        feedbackSource.value == null
    ) {
        TrialEndedSheet({ model.trialEnded = false }, {
            model.trialEnded = false
            onOpenSettings(settingsPage)
        })
    }

    if (signOutOpen.value) {
        // Because this effect sits inside the branch, it is forgotten when the flag turns false
        // and runs again on the next opening; the sheet waits for entityPendingReady.
        LaunchedEffect(Unit) {
            resendEntityBodiesIfNotReady(model)
        }
        if (model.entityPendingReady) {
            SignOutSheet(model.signOutState, { signOutOpen.value = false }, model::uploadPending,
                { model.signOut(true) })
        }
    }

    LaunchedEffect(captureMenuOpen.value) {
        // The origin is cleared however the menu closes, so the next opening never reuses a stale
        // origin; the dismiss lambda below also clears it right away.
        if (!captureMenuOpen.value) CaptureMenuOrigin.clear()
    }
    if (captureMenuOpen.value) {
        CaptureMenu({
            captureMenuOpen.value = false
            CaptureMenuOrigin.clear()
        }, onStartCapture, {
            captureState.page = CapturePage.Recordings
            captureOpen.value = true
        }, captureState.recordings, CaptureMenuOrigin.dictate, CaptureMenuOrigin.inNote,
            CaptureMenuOrigin.atCursor, CaptureMenuOrigin.noteTitle)
    }

    val captureVisible = captureOpen.value
    // This uses the same rule as the drawer: only ordinals 0 to 3 pass through, and later places
    // are passed as -1.
    val capturePlace = if (place.value.ordinal <= 3) place.value.ordinal else -1
    CaptureHost(model, captureState, captureVisible, { captureOpen.value = it }, onSelectPlace, onOpenAccount, {
        // Each run builds the library from fresh lists of the current notes and folders, with a
        // new LibraryState.
        LibrarySurface(LibraryModel(model.notes.toList(), model.folders.toList()), LibraryState())
    }, capturePlace)

    if (creditsOpen.value) {
        CreditsSheetHost(model, { creditsOpen.value = false }, { openWeb(context, model, it) })
    }

    // The failure text is read during composition, so the export failure lambda only has to assign
    // a prepared string.
    val exportFailure = t(L.ExportFailure)
    model.export?.let { export ->
        ExportSheet(export, model::runExport, {
            model.export = null
            model.dismissLibraryDownload()
        }, { model.error = exportFailure })
    }

    LaunchedEffect(FeedbackRequest.pending) {
        // A pending request opens feedback with the source "pending" only when no other feedback
        // source is already set.
        if (FeedbackRequest.pending != null && feedbackSource.value == null) feedbackSource.value = "pending"
    }
    feedbackSource.value?.let { source ->
        val owner = CaptureRuntime.owner(context)
        if (owner == null) {
            // Feedback needs an owner; drop the request when there is none.
            FeedbackRequest.take()
            feedbackSource.value = null
        } else {
            // Keying on the owner means a different owner discards the sheet's remembered state
            // and rebuilds it.
            key(owner) {
                FeedbackSheet(owner, source, feedbackPage(place.value, placeOverride.value),
                    { feedbackSource.value = null })
            }
        }
    }

    if (noticesOpen.value) {
        // Back closes the notices before it reaches the screen beneath them.
        BackHandler { noticesOpen.value = false }
        NoticesHost({ noticesOpen.value = false })
    }

    // Starting a capture from the guide closes the open note first. Opening the menu clears the
    // origin before raising the flag, so the menu does not carry an earlier note's origin.
    WelcomeGuideHost(model, GuideShell(
        { route ->
            model.closeNote()
            onStartCapture(route)
        },
        {
            captureState.page = CapturePage.Recordings
            captureOpen.value = true
        },
        { openActivityNote(model, noteOpen, placeOverride, place, it) },
        captureMenuOpen.value,
        captureOpen.value,
        {
            CaptureMenuOrigin.clear()
            captureMenuOpen.value = true
        }
    ))
}

/*
 * Builds the app shell's animated place content: PlacePager hands its key, direction, phase and
 * palette colours to PlaceTransition, which is given the current tab's ordinal only when the key
 * starts with "tab:". Inside, one Box stacks the tab page, the activity overlay, the notes sheet
 * and the tech log in that order, so later layers draw over earlier ones. The layers share the
 * tab, activityOpen, sheetState and techLog flags, and each layer can change the others by writing
 * to them.
 */
// Place-transition content of the app shell: the current tab, the activity overlay
// (or the settings module error in its place), the notes sheet and the tech log.
@Composable
private fun ShellPlaceContent(
    key: String,
    palette: NotesPalette,
    direction: Int,
    phase: PlaceTransitionState,
    tab: MutableState<Tab>,
    tabHolder: SaveableStateHolder,
    activityOpen: MutableState<Boolean>,
    model: AppViewModel,
    tablet: Boolean,
    sheetState: MutableState<Boolean>,
    noteLibrary: LibraryState,
    onNotesSearch: (L) -> Unit,
    onNotePicked: (Int) -> Unit,
    onNoteOpened: () -> Unit,
    onNoteClosed: () -> Unit,
    onNotesExit: () -> Unit,
    techLog: MutableState<Boolean>,
    moduleFailure: ModuleGuard.Failure?,
    tabLibrary: LibraryState,
    capture: CaptureViewState,
    tabStateA: MutableState<Boolean>,
    tasks: TasksState,
    tabStateB: MutableState<Boolean>,
    tabStateC: MutableState<SettingsPage>,
    tabStateD: MutableState<Tab>,
    tabStateE: MutableState<Boolean>,
    context: Context,
    tabStateF: MutableState<SettingsPage>,
    activity: ActivityState,
    activityStateA: MutableState<String?>,
    activityStateB: MutableState<Boolean>,
    activityStateC: MutableState<Boolean>,
) = PlaceTransition(
    key,
    direction,
    Modifier.fillMaxSize(),
    phase,
    palette.canvas,
    palette.raised,
    if (key.startsWith("tab:")) tab.value.ordinal else null,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Saved state is keyed by the tab name, so each tab keeps its own remembered state and
        // gets it back when it is selected again.
        tabHolder.SaveableStateProvider(tab.value.name) {
            TabPage(
                moduleFailure,
                model,
                tab,
                tablet,
                tabLibrary,
                onNotesSearch,
                onNotePicked,
                onNoteOpened,
                capture,
                tabStateA,
                onNotesExit,
                tasks,
                tabStateB,
                onNoteClosed,
                tabStateC,
                tabStateD,
                tabStateE,
                techLog,
                context,
                tabStateF,
            )
        }
        // The Notes list carries the capture button, as the other list screens do.
        if (tab.value == Tab.Notes && model.openNoteId == null && !tablet && moduleFailure == null) {
            FloatingActionsBar(Modifier.align(Alignment.BottomCenter))
        }
        // The overlay reads the global ModuleGuard failure here, not the moduleFailure parameter
        // that is passed to TabPage.
        if (activityOpen.value) {
            // A failed settings module replaces the activity pane with its error surface.
            val settingsFailure = ModuleGuard.failure?.takeIf { it.module == 5 }
            // Only a failure whose module is 5 takes the activity's place; a failure in module 3,
            // for example, still shows ActivityPane.
            if (settingsFailure != null) {
                // The context is read during composition because the click lambdas below run
                // outside it and cannot read LocalContext themselves.
                val localContext = LocalContext.current
                ModuleErrorSurface(
                    moduleName(5),
                    settingsFailure.message,
                    { ModuleGuard.clear() },
                    { copyFailureMessage(localContext, settingsFailure) },
                    { dismissNoteEditor(model, { activityOpen.value = it }, { tab.value = it }) },
                    false,
                )
            } else {
                TabletOr(tablet, -1) {
                    ActivityPane(
                        model,
                        activity,
                        capture,
                        activityOpen,
                        tab,
                        activityStateA,
                        activityStateB,
                        techLog,
                        activityStateC,
                    )
                }
            }
        }
        // The sheet and its back handler compose only while sheetState is true, so Back closes the
        // sheet only while it is shown.
        if (sheetState.value) {
            PlaceBackHandler(phase) { sheetState.value = false }
            NotesScreen(
                model,
                noteLibrary,
                onNotesSearch,
                { index -> closeThen(sheetState, onNotePicked, index) },
                onNoteOpened,
                onNoteClosed,
                { dismissThen(sheetState, onNotesExit) },
            )
            // The effect restarts each time openNoteId changes. A non-null id closes the sheet and
            // the activity overlay and switches to the Notes tab, so the opened note appears
            // there; a null id changes nothing.
            LaunchedEffect(model.openNoteId) {
                if (model.openNoteId != null) {
                    sheetState.value = false
                    activityOpen.value = false
                    tab.value = Tab.Notes
                }
            }
            // When the library switches into search mode, the sheet closes and leaves the search
            // to the tab.
            var lastSearch by remember { mutableStateOf(noteLibrary.search) }
            LaunchedEffect(noteLibrary.search) {
                if (noteLibrary.search && !lastSearch) sheetState.value = false
                lastSearch = noteLibrary.search
            }
        }
        // The tech log is composed last, so it draws over every other layer, and its close
        // callback clears its flag.
        if (techLog.value) TechLogHost { techLog.value = false }
    }
}
