/*
 * Holds the UI state for a signed-in session: account details, notes and folders with their editor
 * and sync status, local recordings and captures, tasks, library search and vault attachments.
 * Most of it is Compose snapshot state, so screens that read it recompose when it changes. Plain
 * vars, Jobs and Mutexes are not observed by Compose; they track coroutines, one-shot flags and
 * mutual exclusion. A ConnectivityManager callback flips the online flag, and the companion turns
 * capture states into a SignOutState tally.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.audio.LocalRecordings
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureNoteWriter
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.capture.NoSpaceForCopy
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.diagnostics.forgetDiagnostics
import com.alrerix.android.documents.DocumentJobs
import com.alrerix.android.documents.DocumentOperations
import com.alrerix.android.editor.EntityJournals
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.flows.FlowsSyncWorker
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphCache
import com.alrerix.android.i18n.ServerErrors
import com.alrerix.android.local.EditorVersion
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.NoteConflict
import com.alrerix.android.local.NotesLiveWatch
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.local.OwnSyncWrites
import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote
import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.local.VersionUnavailable
import com.alrerix.android.local.archiveFolder
import com.alrerix.android.local.copyEntities
import com.alrerix.android.local.duplicateFolder
import com.alrerix.android.local.moveNotes
import com.alrerix.android.local.movePinned
import com.alrerix.android.local.pasteEntities
import com.alrerix.android.local.pinEntity
import com.alrerix.android.local.renameNote
import com.alrerix.android.local.reorderFolders
import com.alrerix.android.local.restoreNote
import com.alrerix.android.local.setVisibleFields
import com.alrerix.android.local.updateFolder
import com.alrerix.android.media.MediaImport
import com.alrerix.android.media.UnusableMedia
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingChoices
import com.alrerix.android.meeting.MeetingSessions
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.BatchCopy
import com.alrerix.android.net.Connectivity
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.ConvexLiveQuery
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.NoteOpenPhase
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.SessionManager
import com.alrerix.android.net.SpeechPlayer
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.net.TranslateClient
import com.alrerix.android.net.TrialClaim
import com.alrerix.android.net.UsageCounts
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.net.noteOpenPhase
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.vault.VaultAttachment
import com.alrerix.android.vault.VaultIds
import com.alrerix.android.work.NotesSyncWorker
import com.alrerix.android.work.TaskReminders
import com.alrerix.android.work.TasksSyncWorker
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import com.alrerix.android.local.OutboxOperation
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Extends AndroidViewModel, so the Application is available as a context, and the instance
 * outlives configuration changes such as rotation, keeping every field below across them.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is a getter, not a stored field, so every read calls getApplication() again.
     */
    internal val ctx: Application get() = getApplication()

    /**
     * The value is seeded once from whether AuthStore already holds a token. Its setter is
     * private, so only this class can change it afterwards.
     */
    var signedIn by mutableStateOf(AuthStore.token(ctx) != null); private set
    @set:JvmName("assignError")
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); private set
    var loginError by mutableStateOf<String?>(null); private set

    // Notes
    val notes = mutableStateListOf<Note>()
    var localNotesLoaded by mutableStateOf(false)
    var notesDownloaded by mutableStateOf(false)
    val folders = mutableStateListOf<Folder>()
    var selectedFolderId by mutableStateOf<String?>(null)
    // Editor: the active note and the number of open panels.
    var editorActiveNoteId by mutableStateOf<String?>(null)
    /**
     * This uses an int-specialized state holder, so the count is not boxed. It starts at one
     * panel.
     */
    var editorPanelCount by mutableIntStateOf(1)
    var openNoteId by androidx.compose.runtime.mutableStateOf<String?>(null)
    var requestedFolderId by mutableStateOf<String?>(null)

    // Serializes note edits.
    val editMutex = Mutex()
    // Serializes notes initialization.
    private val notesInitMutex = Mutex()

    private var liveWatch: NotesLiveWatch = newLiveWatch()
    var editorNote by mutableStateOf<Note?>(null)
    var noteDownloadFailure by mutableStateOf<Pair<String, String>?>(null)
    var editorSaving by mutableStateOf(false)

    var editorRecovery by mutableStateOf<Pair<String, String>?>(null)
    var editorWriteFailed by mutableStateOf(false)
    var notesPending by mutableStateOf(0)
    val stuckNotes = mutableStateListOf<StuckNote>()
    val stuckChanges = mutableStateListOf<StuckChange>()
    var lossConfirm by mutableStateOf<String?>(null)
    var notesSyncIssue by mutableStateOf<String?>(null)
    var notesNotice by mutableStateOf<String?>(null)
    val noteConflicts = mutableStateListOf<NoteConflict>()

    // Attachments
    val vaultFiles = mutableStateMapOf<String, List<VaultAttachment>>()
    var vaultWorking by mutableStateOf(false); internal set
    var vaultPending by mutableStateOf<VaultPendingPrompt?>(null); internal set

    // Recordings
    val recordings = mutableStateListOf<LocalRecordings.Recording>()

    // Tasks
    val tasks = mutableStateListOf<TaskItem>()
    val taskProjects = mutableStateListOf<TaskProject>()
    /**
     * Defaults to the literal string "__all__" rather than null.
     */
    var taskSelection by mutableStateOf("__all__")
    var tasksLoading by mutableStateOf(false)
    var tasksOffline by mutableStateOf(false)
    /**
     * Unlike the fields around it, this is a StateFlow, so it must be collected rather than read
     * as Compose state. Its starting value comes from CaptureRuntime at construction.
     */
    val captureOwner = MutableStateFlow(CaptureRuntime.owner(ctx))

    // Capture
    val captures = mutableStateListOf<CapturePreview>()
    var captureInitialized by mutableStateOf(false); private set
    var captureInitializationFailed by mutableStateOf(false); private set
    var captureSessionId by mutableStateOf<String?>(null)
    var captureService by mutableStateOf(CaptureServiceState())
    var savingCapture by mutableStateOf(false); private set
    var showKeptCaptures by mutableStateOf(false)
    /**
     * Android holds preference listeners only weakly. Keeping authListener in a field stops it
     * from being garbage-collected while the ViewModel lives.
     */
    private val authPreferences = ctx.getSharedPreferences("alrerix-auth", Context.MODE_PRIVATE)
    private val authListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
		if (key != "convex_token") return@OnSharedPreferenceChangeListener
		viewModelScope.launch { authListenerRefresh() }
        }

    /**
     * Starts from a one-time connectivity check. After that, only code in this class can update
     * it.
     */
    var online by mutableStateOf(Connectivity.online(ctx))
        internal set
    /**
     * ConnectivityManager invokes these callbacks on its own thread. Launching in viewModelScope
     * moves the handlers onto the main dispatcher, where the snapshot state is written.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch { goOnlineAndDownload() }
        }

        override fun onLost(network: Network) {
            viewModelScope.launch { updateOnlineFromConnectivity() }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. Fields declared
     * below this block, from sharedCaptureIds on, are not yet set while it runs, so nothing
     * reached from here may rely on them.
     */
    init {
        authPreferences.registerOnSharedPreferenceChangeListener(authListener)
        // If registering the network callback throws, the error is logged and construction
        // continues. In that case online keeps its starting value unless other code updates it.
        try {
            ctx.getSystemService(ConnectivityManager::class.java)!!
                .registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.e("Notes", "Cannot observe the network, offline is read on each open", e)
        }
        initializeCaptures()
        viewModelScope.launch {
            var previous: CaptureServiceState? = null
            // collect never returns on its own. The coroutine stays suspended here until
            // viewModelScope is cancelled.
            CaptureService.state.collect(CaptureStateCollector(this@AppViewModel, previous?.error))
        }
    }

    var sharedCaptureIds by mutableStateOf(listOf<String>())
    var preparingShare by mutableStateOf(false)
    private val heldMedia = mutableListOf<Uri>()
    /**
     * This scope is independent of viewModelScope and runs on the IO dispatcher. Because it uses a
     * SupervisorJob, one failing import does not cancel the others.
     */
    private val sharedImports = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    var sharedLink by mutableStateOf<String?>(null)

    var pendingDeletionAt by mutableStateOf<Long?>(null)
    var keepingAccount by mutableStateOf(false)
    var deletionPurging by mutableStateOf(false)

    var notesPulling by mutableStateOf(false)
    /**
     * Both markers start at -1, and being private, only this class can read or move them.
     */
    private var notesRefreshed: Long = -1
    private var tasksStarted: Long = -1

    val taskHistory = mutableStateListOf<TaskHistoryRow>()
    var tasksPending by mutableStateOf(0)
    var tasksStuck by mutableStateOf(0)
    var tasksIssue by mutableStateOf<String?>(null)
    var tasksNotice by mutableStateOf("")
    var tasksReminderPermission by mutableStateOf(false)
    var tasksReminderRequired by mutableStateOf(false)
    var taskClipboardCount by mutableStateOf(0)

    var requestedCardId by mutableStateOf<String?>(null)

    var requestedTaskId by mutableStateOf<String?>(null)

    val taskMutex = Mutex()
    /**
     * The synchronized wrapper locks each single add, remove or contains call. Iterating over the
     * set still requires synchronizing on the set by hand.
     */
    private val stepsInFlight: MutableSet<String> =
        java.util.Collections.synchronizedSet(mutableSetOf())

    var taskWrites by mutableStateOf(0)

    var requestedTaskProject by mutableStateOf<String?>(null)
    var editorDeleted by mutableStateOf(0)
    var libraryFolderLink by mutableStateOf<String?>(null)
    val libraryExcerpts = mutableStateMapOf<String, String>()
    var librarySearchTotal by mutableStateOf(0)
    var librarySearchQuery by mutableStateOf("")
    var librarySearchTitlesOnly by mutableStateOf(false)
    var accountInitial by mutableStateOf("?")
    var account by mutableStateOf(AccountIdentity())
    var accountPhoto by mutableStateOf<ImageBitmap?>(null)
    /**
     * A plain field, not snapshot state, so assigning it does not trigger recomposition.
     */
    var accountAvatarRaw: String = ""

    // Settings: usage
    var usage by mutableStateOf<AccountUsage?>(null)
    var usageFailed by mutableStateOf(false)
    /**
     * Private state. Readers outside the class see only usage and usageFailed.
     */
    internal var usageReading by mutableStateOf(false)
    /**
     * Long-specialized state holder that starts at zero.
     */
    internal var usageReadAt by mutableLongStateOf(0)

    // Settings: trial start + ended flag.
    var trialStart by mutableStateOf<TrialStart?>(null); internal set
    /**
     * Like trialStart, this can be written only from inside this class.
     */
    var trialEnded by mutableStateOf(false)

    var entityPending by mutableStateOf(0)
    var entityPendingReady by mutableStateOf(false)

    /**
     * Starts empty, and only this class can set it.
     */
    var accountLabel by mutableStateOf(""); internal set

    var libraryClipboardCount by mutableStateOf(0)
    var libraryCanUndo by mutableStateOf(false)
    var libraryCanRedo by mutableStateOf(false)
    var libraryDownload by androidx.compose.runtime.mutableStateOf<LibraryDownload?>(null)
    var libraryMessage by mutableStateOf<LibraryNotice?>(null)

    var besideNoteId by androidx.compose.runtime.mutableStateOf<String?>(null)

    var requestedNewCardFlow by androidx.compose.runtime.mutableStateOf<String?>(null)
    internal var cardIndex: Pair<String?, List<Pair<String, LibrarySearchEntry>>>? = null
    private var flowsSynced: Boolean = false
    private var libraryDeleteToken: Long? = null
    internal var libraryRetry: (() -> Unit)? = null
    private var noteDownload: Job? = null
    private var openObservation: Job? = null
    private var searchJob: Job? = null
    private var trialNoticeJob: Job? = null
    /**
     * Stays null until a session is opened, and reset sets it back to null; while it is null, the
     * live watch's pending-changes check reports false.
     */
    internal var notesSession: NotesRepository.Session? = null
    /** Bumped on every account reset. */
    internal var noteGeneration: Long = 0L
    private var noteRefresh: Job? = null
    private var notesObservation: Job? = null

    /**
     * Returns whatever observeLocalNotes yields, so vault code works on the same session as the
     * notes code.
     */
    internal suspend fun vaultSession(): NotesRepository.Session = observeLocalNotes()

    /**
     * These getters read through on every access, so vault callers always see the current value;
     * after two resets, for example, this returns 2.
     */
    internal val vaultGeneration: Long get() = noteGeneration

    /**
     * The same Mutex instance as editMutex, so vault writes and note writes are serialised against
     * each other.
     */
    internal val vaultMutex: Mutex get() = editMutex

    internal val vaultContext: Application get() = ctx

    private fun newLiveWatch(): NotesLiveWatch = NotesLiveWatch(
        viewModelScope,
        // Reloads local notes unless a refresh is already running; reports whether it reloaded.
        {
            // Only a noteRefresh job that exists and is still active blocks the reload; a finished
            // or cancelled job does not.
            val guarded = noteRefresh?.isActive == true
            if (!guarded) { val session = observeLocalNotes(); withContext(Dispatchers.IO) { refreshNotes(session) } }
            !guarded
        },
        // Reports whether the current session has changes.
        {
            val session = notesSession
            // A null session short-circuits to false without switching to the IO dispatcher.
            session != null && withContext(Dispatchers.IO) { hasPendingOutbox(session) }
        }
    )

    /** Clears tenant data, selection and jobs. */
    private fun resetNotesAccount() {
        // Bumped first, so any generation read after this point differs from one captured before
        // the reset; for example, 3 becomes 4.
        noteGeneration++
        stopLiveNotes()
        OwnSyncWrites.clear()
        // The watch is rebuilt only after stopLiveNotes has run on the old one.
        liveWatch = newLiveWatch()
        tasks.clear(); taskProjects.clear(); taskHistory.clear()
        tasksIssue = null; taskClipboardCount = 0; requestedTaskId = null
        // Reconcile reminder alarms on IO; a failure is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            try { TaskReminders.reconcile(ctx) }
            catch (e: Exception) { Log.e("Tasks", "Cannot cancel account alarms", e) }
        }
        // Coroutine cancellation is cooperative, so these jobs may still be finishing after this
        // line. Setting notesSession to null also makes vaultSession-free checks, such as the
        // watch's pending-changes callback, report no changes.
        notesObservation?.cancel(); openObservation?.cancel(); noteDownload?.cancel(); noteDownloadFailure = null; noteRefresh?.cancel(); notesSession = null; searchJob?.cancel()
        accountInitial = "?"; accountLabel = ""; account = AccountIdentity(); accountPhoto = null
        accountAvatarRaw = ""
        usage = null; usageFailed = false; usageReading = false; usageReadAt = 0L; trialNoticeJob?.cancel(); trialStart = null; trialEnded = false
        libraryClipboardCount = 0
        libraryDownload = null; libraryRetry = null; libraryMessage = null; besideNoteId = null
        // Library lists are replaced with new empty instances rather than being cleared in place.
        export = null; librarySearches = listOf(); libraryOpened = listOf(); libraryPinOrder = listOf(); offlineNotes = emptySet(); librarySearchCards = listOf(); libraryFlows = listOf()
        cardIndex = null; flowsSynced = false; libraryDeleteToken = null; libraryCanUndo = false; libraryCanRedo = false; libraryFolderLink = null; librarySearchQuery = ""; librarySearchTotal = 0; librarySearchTitlesOnly = false
        // Resetting both loaded flags makes the UI show its not-yet-loaded state again until the
        // new account's notes arrive.
        notes.clear(); localNotesLoaded = false; notesDownloaded = false; libraryExcerpts.clear()
        folders.clear(); noteConflicts.clear(); vaultFiles.clear(); editorNote = null; openNoteId = null; selectedFolderId = null
        notesSyncIssue = null; notesNotice = null; notesPending = 0; stuckNotes.clear(); stuckChanges.clear(); lossConfirm = null; tasksStuck = 0
        // Editor error flags are cleared last, so no save failure or recovery prompt from the
        // previous account is shown for the next one.
        editorWriteFailed = false; editorRecovery = null
    }
	/**
	 * Returns the open session if there is one; otherwise opens it on the IO dispatcher, keeps it,
	 * starts observing it and schedules background sync. The mutex makes concurrent callers wait,
	 * so only one session is opened. If the check fails it throws IllegalStateException to the
	 * caller, and no session is stored.
	 */
	internal suspend fun observeLocalNotes(): NotesRepository.Session {
		notesInitMutex.withLock {
			notesSession?.let { return it }
			// Read before the suspending open, so a generation change made during the open can be
			// detected afterwards.
			val generation = noteGeneration
			val store = withContext(Dispatchers.IO) { NotesRepository.session(ctx) }
			// Fails if the generation or the account changed while the session was opening.
			check(generation == noteGeneration && NotesRepository.account(ctx) == store.store.scope)
			notesSession = store
			// Runs in viewModelScope, so observation stops when the view model is cleared.
			notesObservation = viewModelScope.launch {
				observeNotes(store, generation)
			}
			NotesSyncWorker.schedule(ctx)
			return store
		}
	}

	private var liveHead: ConvexLiveQuery? = null
	/**
	 * Keeps refreshAuth from reporting an expired session while signing out.
	 */
	private var signingOut = false
	private var captureRuntime: CaptureRuntime? = null
	/**
	 * Null when no preview's session id matches captureSessionId.
	 */
	val selectedCapture: CapturePreview? get() = captures.firstOrNull { it.session.id == captureSessionId }
	override fun onCleared() {
		liveHead?.close()
		authPreferences.unregisterOnSharedPreferenceChangeListener(authListener)
		// unregisterNetworkCallback throws if the callback was never registered, so the error is
		// logged rather than propagated.
		try {
			ctx.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(networkCallback)
		} catch (e: Exception) {
			Log.e("Notes", "Network observation was not registered", e)
		}
		super.onCleared()
	}

	fun initializeCaptures() {
		// Skips the work once a runtime exists.
		if (captureRuntime != null) return
		captureInitializationFailed = false
		viewModelScope.launch {
			try {
				val runtime = CaptureRuntime.initialize(ctx)
				captureRuntime = runtime
				captureInitialized = true
				// Child coroutine, so the preview collection below starts without waiting for
				// session initialization.
				launch { collectCaptureIssues(runtime) }
				combine(runtime.store.sessions, captureOwner) { sessions, owner ->
					runtime.unappliedPreviews(sessions, owner)
				}.collect { items ->
					captures.clear(); captures.addAll(items)
					// If the selected session has disappeared, selectableCaptureId picks a
					// replacement.
					if (captureSessionId !in items.map { it.session.id }) captureSessionId = items.selectableCaptureId()
					loadRecordings()
				}
			} catch (e: CancellationException) {
				// Rethrown so that cancelling the scope is not reported as a storage failure.
				throw e
			} catch (e: Exception) {
				Log.e("AppViewModel", "Capture recovery failed", e)
				// Clearing the runtime lets a later call to initializeCaptures retry.
				captureRuntime = null; captureInitialized = false; captureInitializationFailed = true
				setError(ctx.getString(R.string.capture_storage_error))
			}
		}
	}

	fun refreshAuth() {
		val wasSignedIn = signedIn
		signedIn = AuthStore.token(ctx) != null
		// Example: signed in before, token now null and not signing out, so the session-expired
		// message is shown.
		if (wasSignedIn && !signedIn && !signingOut) loginError = ctx.getString(R.string.session_expired)
		val owner = CaptureRuntime.owner(ctx)
		// Per-account lists are cleared before the new owner is set, so previews from the old
		// account are not kept.
		if (captureOwner.value != owner) { resetNotesAccount(); captureSessionId = null; captures.clear(); recordings.clear() }
		captureOwner.value = owner
	}

    /**
     * Holds a text and title pair; releaseHeldShare clears it before replaying it as a note.
     */
    private var heldText: Pair<String, String?>? = null

    /**
     * Copia al almacenamiento lo que el usuario compartió. La importación
     * corre fuera del main thread. Sin sesión el contenido se retiene hasta
     * iniciar sesión.
     */
    fun shareMedia(uris: List<Uri>) {
        // An empty list returns at once, so no batch is started and no error is shown.
        if (uris.isEmpty()) return
        if (!signedIn) {
            // URIs are appended as they come, duplicates included, and wait for releaseHeldShare.
            heldMedia += uris
            setError(signInToOpenShare())
            return
        }
        preparingShare = true
        sharedImports.launch {
            val captured = mutableListOf<String>()
            var failed = false
            // Built on first use, which happens only after a copy succeeds, then reused for every
            // later item in the same batch.
            val index by lazy { CaptureUiRepository.open(ctx).importIndex() }
            // Captured once so that the finally block ends the batch on the same context it was
            // started with.
            val context = ctx
            // The batch is sized by the URI count. The finally block ends it even after a break or
            // an exception.
            val batch = BatchCopy.started(context, uris.size)
            try {
                for (uri in uris) {
                    val failure = try {
                        // A copied item has no message; only a copy that gave nothing reports one.
                        if (importShared(uri) { index }?.also { captured += it } != null) null
                        else ctx.getString(R.string.capture_storage_error)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation propagates instead of being reported as an
                        // item failure.
                        throw e
                    } catch (cancelled: CopyProgress.Cancelled) {
                        // A cancelled copy stops the whole loop with no message for that item. The
                        // remaining URIs are skipped, but finishShare still receives the items
                        // captured so far.
                        break
                    } catch (unusable: UnusableMedia) {
                        // Falls back to the generic storage message when messageRes has no text
                        // for the reason.
                        ctx.getString(
                            FileFailure.messageRes(unusable.reason)
                                ?: R.string.capture_storage_error,
                        )
                    } catch (nospace: NoSpaceForCopy) {
                        // The message includes the byte count from the exception, shown as a short
                        // human-readable size.
                        ctx.getString(
                            R.string.cui_no_space_for_copy,
                            Formatter.formatShortFileSize(ctx, nospace.bytes),
                        )
                    } catch (e: Exception) {
                        // Any other failure, including a store lookup that finds nothing in
                        // importShared, is logged and shown as the storage error.
                        Log.e("AppViewModel", "Cannot import shared audio", e)
                        ctx.getString(R.string.capture_storage_error)
                    }
                    // Each item's message is posted on the main thread before the next URI is
                    // copied. Once an item in the batch has failed, later copied items post
                    // nothing, so that failure stays shown.
                    if (failure == null && failed) continue
                    failed = failed || failure != null
                    withContext(Dispatchers.Main) { setError(failure) }
                }
            } finally {
                BatchCopy.ended(context, batch)
            }
            // Receives the IDs from admitImport in URI order; items whose copy returned null are
            // left out.
            withContext(Dispatchers.Main) { finishShareMedia(captured) }
        }
    }

    private fun signInToOpenShare(): String = tr(
        es = "Inicia sesión para continuar. Lo que compartiste se abre al entrar.",
        en = "Sign in to continue. What you shared opens once you are in.",
    )

    fun releaseHeldShare() {
        // While signed out, nothing is released and the held items stay in place.
        if (!signedIn) return
        // Snapshotted before clearing so that shareMedia works on a copy; if nothing was held,
        // shareMedia returns at once.
        val media = heldMedia.toList()
        heldMedia.clear()
        shareMedia(media)
        heldText?.let { (text, title) ->
            heldText = null
            shareTextAsNote(text, title)
        }
    }

    // index is only invoked once the media has been copied.
    private fun importShared(uri: Uri, index: () -> CaptureUiRepository.ImportIndex): String? {
        // A null copy result leaves this item out of the batch's captured list.
        val imported = MediaImport.copyToStorage(ctx, uri) ?: return null
        // The store must already know the copied file. Only the first element of the pair found is
        // used as the session.
        val session = requireNotNull(CaptureRuntime.get(ctx).store.find(imported.file)).first
        return CaptureUiRepository.open(ctx).admitImport(
            session,
            imported.displayName,
            index(),
        ).also {
            // The usage event is recorded only after admitImport returns, tagged with the share
            // origin.
            UsageEvents.imported(
                kind = UsageEvents.media(imported.contentType, imported.displayName),
                from = "share",
            )
        }
    }

    /** Inicia el servicio de captura; si no puede lanzarse, se muestra un error. */
    fun startCapture(
        activity: ComponentActivity,
        sessionId: String? = null,
        kind: CaptureKind = CaptureKind.DICTATION,
        destination: CaptureDestination = CaptureDestination(insertionAnchor = "android-note"),
        options: CaptureOptions = CaptureOptions(),
    ) {
        // Refuses to start before capture is initialized or while a previous recording is still
        // saving. The specific reason goes only to TechLog; the user sees the generic start error.
        if (!captureInitialized || savingCapture) {
            val reason = if (!captureInitialized) {
                "capture not initialized"
            } else {
                "a recording is still being saved"
            }
            TechLog.w("capture", "recording not started: $reason")
            setError(ctx.getString(R.string.capture_start_error))
            return
        }
        try {
            // Any exception thrown while launching is turned into the same generic start error.
            CaptureService.startFromUserAction(activity, sessionId, kind, destination, options)
        } catch (e: Exception) {
            Log.e("AppViewModel", "Cannot launch capture service", e)
            TechLog.e("capture", "capture service not launched", e)
            setError(ctx.getString(R.string.capture_start_error))
        }
    }

    /** Envía una acción al servicio de captura. */
    fun captureCommand(action: String) {
        try {
            // The action string is sent unchecked to CaptureService. A failed start is logged and
            // shown as the capture start error.
            ctx.startService(
                Intent(ctx, CaptureService::class.java).setAction(action),
            )
        } catch (e: Exception) {
            Log.e("AppViewModel", "Cannot control capture service", e)
            setError(ctx.getString(R.string.capture_start_error))
        }
    }

    fun selectCapture(id: String?) {
        captureSessionId = id
    }

    fun recoverCapture(id: String, keep: Boolean) {
        // Both a bound runtime and an owner are required; otherwise the call returns silently.
        val runtime = captureRuntime ?: return
        val owner = captureOwner.value ?: return
        // Recovery runs in viewModelScope and is cancelled along with the ViewModel.
        viewModelScope.launch {
            recoverCapture(keep, this@AppViewModel, id, owner, runtime)
        }
    }

    // Notes are written for the capturing owner, and only while it is still the active owner.
    private fun noteWriter(store: CaptureStore, owner: String): CaptureNoteWriter = CaptureNoteWriter(
        store = store,
        currentOwner = { owner.takeIf { CaptureRuntime.owner(ctx) == it }.orEmpty() },
        create = { payload, captureOwner ->
            NotesRepository.createNote(
                context = ctx,
                title = payload.title,
                content = payload.text,
                source = payload.source,
                captureRequestId = payload.requestId,
                owner = captureOwner,
            )
        },
    )

    /** Shows [message] as the current error; null clears it. */
    fun setError(message: String?) {
        error = message
    }

    fun dismissError() {
        setError(null)
    }

    fun dismissLoginError() {
        loginError = null
    }

    fun refreshAccountDeletion() {
        if (!signedIn) {
            // Signing out clears only the purge time; keepingAccount and deletionPurging keep
            // their values.
            pendingDeletionAt = null
            return
        }
        viewModelScope.launch {
            // The status is fetched on the IO dispatcher, while the results are applied back on
            // viewModelScope's dispatcher.
            runCatching { withContext(Dispatchers.IO) { requireNotNull(fetchAccountDeletionStatus(this@AppViewModel)) } }
                .onSuccess { status ->
                    pendingDeletionAt = status.optLong("purgeAt", 0L).takeIf { it > 0L }
                    // Defaults to false when the purging flag is absent.
                    deletionPurging = status.optBoolean("purging", false)
                }
                .onFailure { e ->
                    TechLog.e("account", "deletion status unavailable", e)
                    // Offline failures stay silent.
                    if (e !is IOException) {
                        // Only failures that are not IOException reach the user, as
                        // account_status_failed; every failure is logged.
                        setError(ctx.getString(
                            R.string.account_status_failed,
                        ))
                    }
                }
        }
    }

    /**
     * `keepingAccount = false` runs after both the success and the failure branch, so the flag
     * never stays set once the request ends.
     */
    fun keepAccount() {
        keepingAccount = true
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { cancelAccountDeletion() } }
                .onSuccess {
                    // A reply without `kept`, or with it false, is treated as refused: the
                    // deletion is marked as purging and an error is shown.
                    if (it.optBoolean("kept", false)) pendingDeletionAt = null else {
                        deletionPurging = true
                        setError(ctx.getString(R.string.account_keep_closed))
                    }
                }
                .onFailure {
                    TechLog.e("account", "keep account failed", it)
                    setError(ctx.getString(
                        if (it is IOException) R.string.error_offline else R.string.account_keep_failed
                    ))
                }
            keepingAccount = false
        }
    }

    /**
     * Stops repeated `signOut(true)` calls from sending more stop requests while one capture save
     * is awaited.
     */
    private var savingCaptureToSignOut = false

    fun signOut(stopCapture: Boolean = false) {
        // Sign out is refused while task writes or editor saves are pending or have failed.
        if (taskWrites > 0) { setError(ctx.getString(R.string.notes_write_paused)); return }
        if (editorSaving || editorWriteFailed) { setError(ctx.getString(R.string.notes_write_paused)); return }
        if (captureService.sessionId != null) {
            if (!stopCapture) { setError(ctx.getString(R.string.account_signout_capture)); return }
            if (savingCaptureToSignOut) return
            savingCaptureToSignOut = true
            try {
                // If starting the stop request throws, it is only logged, and sign out still
                // proceeds after the wait below.
                ctx.startService(
                    Intent(ctx, CaptureService::class.java).setAction("com.alrerix.android.capture.STOP")
                        .putExtra("capture_save", true)
                )
            } catch (e: Exception) {
                Log.e("AppViewModel", "Capture not saved before signing out", e)
            }
            viewModelScope.launch {
                // The wait for the save lasts at most 15,000 ms, and `finishSignOut` runs whether
                // it completes or times out. The flag is reset even if the coroutine is cancelled.
                try { withTimeoutOrNull(15_000) { awaitSessionCleared() }; finishSignOut() }
                finally { savingCaptureToSignOut = false }
            }
            return
        }
        finishSignOut()
    }

    /**
     * Each clearing step has its own try, so a failure in one is reported and the later steps
     * still run.
     */
    private fun finishSignOut() {
        // Owner-scoped caches are cleared only when a capture owner is found.
        CaptureRuntime.owner(ctx)?.let { owner ->
            try { GraphCache.clear(ctx, owner) } catch (e: Exception) { report(e) }
            try {
                DocumentJobs.clear(ctx, owner)
                DocumentOperations.clear(ctx, owner)
            } catch (e: Exception) { report(e) }
        }
        notesSession?.store?.let { store ->
            try {
                // Overwrites the recent searches and opened items with empty JSON arrays instead
                // of deleting the records.
                store.recordState("librarySearches", "[]")
                store.recordState("libraryOpened", "[]")
            } catch (e: Exception) {
                Log.e("Notes", "Recent searches not cleared at sign out", e)
            }
        }
        try { forgetDiagnostics(ctx) } catch (e: Exception) {
            Log.e("Activity", "Notices and technical log not cleared at sign out", e)
        }
        // The account key is looked up before `AuthStore.clear` runs below.
        NotesRepository.account(ctx)?.key()?.let {
            try { EntityJournals.forget(ctx, it) } catch (e: Exception) { report(e) }
        }
        try {
            // Only the saved panel position is reset; other bubble settings are kept.
            OverlayPrefs.resetPosition(ctx)
        } catch (e: Exception) { report(e) }
        try {
            MeetingSessions.clear(ctx)
            LastMeeting.clear(ctx)
            MeetingChoices.clear(ctx)
            LiveMeetingStream.forgetShown()
        } catch (e: Exception) { report(e) }
        pendingDeletionAt = null
        signingOut = true
        try {
            AuthStore.clear(ctx)
            SystemEntry.refreshNotice(ctx)
            refreshAuth()
        } finally {
            signingOut = false
        }
        // The lists are emptied only after auth has been cleared and refreshed.
        notes.clear()
        tasks.clear()
        taskProjects.clear()
        openNoteId = null
    }

    /**
     * Unlike sign out, this skips the capture and pending-write checks and the cache clearing. It
     * also empties `folders` and shows the expiry message as a login error.
     */
    private fun handleSessionExpired() {
        pendingDeletionAt = null
        AuthStore.clear(ctx)
        SystemEntry.refreshNotice(ctx)
        refreshAuth()
        notes.clear()
        folders.clear()
        tasks.clear()
        taskProjects.clear()
        openNoteId = null
        loginError = ctx.getString(R.string.session_expired)
        setError(null)
    }

    /**
     * Busy is set before the launch and cleared by `refreshNotes` only if the generation has not
     * changed.
     */
    fun loadNotes() {
        if (!signedIn) return
        if (noteRefresh?.isActive == true) return
        busy = true
        noteRefresh = viewModelScope.launch { refreshNotes(showBusy = true) }
    }

    /**
     * Returns true on success. On failure it returns false and keeps the local data, recording an
     * issue code unless the generation has moved on.
     */
    private suspend fun refreshNotes(showBusy: Boolean): Boolean {
        val generation = noteGeneration
        return try {
            val session = observeLocalNotes()
            withContext(Dispatchers.IO) { refreshNotes(session) }
            // For example, if the generation is 3 at start and becomes 4 during the sync, the sync
            // issue is left as it is and `notesRefreshed` keeps its old value.
            if (generation == noteGeneration) {
                notesRefreshed = generation
                if (notesSyncIssue != null) notesSyncIssue = null
                liveWatch.refreshed()
            }
            true
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e("Notes", "Refresh failed, local data retained", exception)
            if (generation == noteGeneration) {
                notesSyncIssue = NotesSynchronizer.errorCode(exception)
            }
            false
        } finally {
            // Left set when the generation has changed, so a newer state change decides when busy
            // clears.
            if (showBusy && generation == noteGeneration) busy = false
        }
    }

    /** El usuario toca una carpeta. */
    fun selectFolder(id: String?) {
        selectedFolderId = id
    }

    /** Entra en Notas: recarga solo si la generación cambió o queda una incidencia de sync. */
    fun enterNotes() {
        // Example: with notesRefreshed 3, noteGeneration 3 and no sync issue, it returns without
        // loading; once the generation becomes 4, the next entry reloads.
        if (notesRefreshed == noteGeneration && notesSyncIssue == null) return
        loadNotes()
    }

    /** Entra en Tareas: carga una vez por generación. */
    fun enterTasks() {
        if (tasksStarted == noteGeneration) return
        tasksStarted = noteGeneration
        loadTasks()
    }

    /** Clave de la cuenta actual; vacía sin cuenta. */
    val tasksAccountKey: String
        get() = NotesRepository.account(ctx)?.key() ?: ""

    /**
     * Cleared once the Tasks screen has handled the request, so the same Task is not opened again.
     */
    fun consumeTaskRequest() { requestedTaskId = null }

    /** Una Nota pide abrir su Tarea: se cierra la Nota antes de pedirla. */
    fun openTaskFromNote(id: String) { closeNote(); requestedTaskId = id }

    /** Archiva o restaura la Tarea enlazada por su id remoto, si ya está en el teléfono. */
    fun trashTaskLink(remote: String, archived: Boolean, done: () -> Unit) {
        // Captured before the launch and compared after the IO lookup, so a generation change in
        // between discards the result.
        val generacion = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val local = withContext(Dispatchers.IO) { AppViewModelTrashTaskLinkLocal1(session, remote)() }
                if (generacion != noteGeneration) return@launch
                // No local id yet: Tasks are reloaded and a retry message is shown instead of
                // acting.
                if (local == null) {
                    loadTasks()
                    setError(
                        tr(
                            "Esta tarea aún no llega al teléfono. Vuelve a intentarlo en un momento.",
                            "This task has not reached the phone yet. Try again in a moment.",
                        )
                    )
                } else {
                    // archived true maps to "archive" and false to "restore", on the single local
                    // id; done is handed on to taskAction.
                    taskAction(TaskAction(if (archived) "archive" else "restore", setOf(local)), done)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    /** Abre una Tarea enlazada por su id remoto, si pertenece a la cuenta actual. */
    fun openTaskLink(id: String, scope: String? = null) {
        // A link scoped to another account is ignored; with no scope it opens for any account.
        if (scope != null && scope != tasksAccountKey) return
        val generacion = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val opened = withContext(Dispatchers.IO) { openTaskLinkLocal(session, id) }
                if (generacion == noteGeneration) {
                    // opened can be null when the Task is not local yet; it is still stored and
                    // Tasks are reloaded.
                    requestedTaskId = opened
                    loadTasks()
                }
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    fun pullNotes() {
        // Returns when signed out or already pulling, so repeated taps don't stack pulls.
        if (!signedIn || notesPulling) return
        notesPulling = true
        // Schedules the background sync in addition to the in-process refresh below.
        NotesSyncWorker.schedule(ctx, NotesSyncWorker.Trigger.FOREGROUND)
        viewModelScope.launch {
            try {
                // Espera a un refresco en curso antes de pedir uno nuevo.
                noteRefresh?.join()
                // The up-to-date notice appears only when refreshNotes returns true, and the
                // refresh runs without the busy indicator.
                if (refreshNotes(showBusy = false)) {
                    libraryMessage = LibraryNotice(ctx.getString(R.string.notes_up_to_date))
                }
            } finally {
                notesPulling = false
            }
        }
    }

    /** Escucha en vivo el cursor de cabecera de Notas y se lo pasa a la vigilancia local. */
    fun startLiveNotes() {
        // Calling again while a query exists does nothing; stopLiveNotes must run before a new one
        // can start.
        if (!signedIn || liveHead != null) return
        // Copied to a local, so the callbacks keep feeding the watch that was current at start.
        val watch = liveWatch
        liveHead = ConvexLiveQuery(
            path = "sync:head",
            args = JSONObject(),
            token = { AuthStore.token(ctx) },
            refresh = { retracted -> SessionManager.tryRefresh(ctx, retracted) },
            onValue = { data ->
                val cursor = (data as? JSONObject)?.optString("headCursor")
                if (!cursor.isNullOrBlank()) watch.head(cursor)
            },
            onUnavailable = { motive ->
                Log.w("Notes", "Live notes unavailable: $motive, the app reads them when it comes back")
            },
        ).also { it.start() }
    }

    fun stopLiveNotes() {
        // The query is closed before the handle is cleared, and then the local watch is paused.
        liveHead?.close()
        liveHead = null
        liveWatch.pause()
    }
    /**
     * Returns viewModelScope itself, so anything launched on it is cancelled when the view model
     * is cleared.
     */
    val durableScope: CoroutineScope get() = viewModelScope
    /**
     * Set only when the permissions prompt is dismissed while reminders are required.
     */
    internal var reminderRequiredClosed = false
    fun loadTasks() {
        // When signed out, nothing is observed, scheduled or reconciled.
        if (!signedIn) return
        viewModelScope.launch {
            try {
                observeLocalNotes()
            } catch (e: Exception) {
                // A failed observation also skips scheduling the worker and reconciling reminders.
                report(e)
                return@launch
            }
            try {
                // Syncing runs in a background worker.
                TasksSyncWorker.schedule(ctx)
                // This launches its own coroutine, so its failures are reported there and not by
                // the catch below.
                reconcileTaskReminders()
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    fun reconcileTaskReminders() {
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // The session from the observation is handed to reconcileTasks off the main
                // thread.
                withContext(Dispatchers.IO) { reconcileTaskReminders(this@AppViewModel, session) }
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    fun taskAction(action: TaskAction, done: () -> Unit = {}) {
        // Dismissing turns the reminder permission off; when reminders are required it stops here,
        // otherwise it goes on and runs as an ordinary action.
        if (action.kind == "permissionsDismiss") {
            tasksReminderPermission = false
            if (tasksReminderRequired) {
                reminderRequiredClosed = true
                return
            }
        }
        if (action.kind == "permissions") {
            try {
                // NEW_TASK lets the activity start from a context that is not an activity.
                ctx.startActivity(
                    PermissionGuideActivity
                        .intent(ctx, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) { report(e) }
            return
        }
        // Generation and session are captured now, so the action uses the values current at the
        // call even if they change before the coroutine runs.
        val generation = noteGeneration
        val session = notesSession
        taskWrites += 1
        viewModelScope.launch { AppViewModelTaskAction2(session, this@AppViewModel, generation, done, action)() }
    }

    /** Opens note [id]; [read] marks a user open that is counted as a usage event. */
    fun openNote(id: String, created: Note? = null, read: Boolean = true) =
        openNoteWithReceipt(id, created, read) {}

    /** Opens note [id] and calls [onOpened] once its local snapshot has been delivered. */
    fun openNoteWithReceipt(
        id: String,
        created: Note? = null,
        read: Boolean = true,
        onOpened: () -> Unit,
    ) {
        vaultNoteOpened(id)
        // Only user opens of existing notes are counted; opening a just-created note records no
        // event.
        if (read && created == null) {
            UsageEvents.noteOpened(id)
        }
        // Makes onOpened fire at most once, on the first non-null snapshot.
        val delivered = booleanArrayOf(false)
        openNoteId = id
        // A newly created note is shown at once; otherwise the editor waits for the local snapshot.
        editorNote = created?.takeIf { it.id == id }
        editorWriteFailed = false
        // Only one note is observed at a time.
        openObservation?.cancel()
        val generation = noteGeneration
        openObservation = viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                var firstSnapshot = false
                // Repository work runs on the IO dispatcher; snapshots from an older generation
                // are ignored.
                NotesRepository.observeNote(session, id)
                    .flowOn(Dispatchers.IO)
                    .collect { note ->
                        if (generation != noteGeneration) return@collect
                        editorNote = note
                        if (note != null && !delivered[0]) {
                            delivered[0] = true
                            onOpened()
                        }
                        // The first snapshot never downloads, since a download already starts
                        // below; a later null does. For example, snapshots note then null trigger
                        // one extra download.
                        if (firstSnapshot && note == null) downloadOpenNote()
                        firstSnapshot = true
                    }
            } catch (e: CancellationException) {
                // Rethrown so the cancel from the next open is not logged or shown as an error.
                throw e
            } catch (e: Exception) {
                Log.e("Notes", "Local note observation failed", e)
                if (generation == noteGeneration) {
                    setError(ctx.getString(R.string.notes_local_error))
                }
            }
        }
        // Runs at once, alongside the local observation.
        downloadOpenNote()
    }

    /** Reads the body of note [id] and passes it to [onReady]. */
    fun readNoteBody(id: String, onReady: (String) -> Unit) {
        // Results and errors from an older note generation are dropped.
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val body = withContext(Dispatchers.IO) { readNoteBody(session, id) }
                // viewModelScope resumes on the main thread, so onReady runs there after the IO
                // read.
                if (generation == noteGeneration) onReady(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == noteGeneration) report(e)
            }
        }
    }

    /** Editor phase of note [id]; the editor note and download failures of other notes are ignored. */
    fun noteOpenPhase(id: String): NoteOpenPhase =
        noteOpenPhase(
            editorNote?.takeIf { it.id == id },
            online,
            noteDownloadFailure?.takeIf { it.first == id }?.second,
        )
    /**
     * Fetches the body of the open note. With [onlyMissing], nothing happens while a download
     * is running or when the open note already has its body.
     */
    fun downloadOpenNote(onlyMissing: Boolean = false) {
        val id = openNoteId ?: return
        if (onlyMissing) {
            if (noteDownload?.isActive == true) return
            // An editor note whose id differs from the open id counts as having no body, so the
            // download still runs.
            val current = editorNote?.takeIf { it.id == id }
            if (current?.bodyAvailable == true) return
        }
        // Clears the earlier failure so it isn't shown while a retry is running.
        noteDownloadFailure = null
        // The cancelled job rethrows its CancellationException and records no failure.
        noteDownload?.cancel()
        // If the counter moves, say from 3 to 4, while readRemoteBody runs, neither the sync issue
        // nor the download failure is set.
        val generation = noteGeneration
        noteDownload = viewModelScope.launch {
            var failureCode: String?
            try {
                val repository = observeLocalNotes()
                // The result is a failure code, with null for success, which is the same shape the
                // catch branch produces.
                failureCode = withContext(Dispatchers.IO) { downloadOpenNoteFailure(id, repository) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation propagates rather than being logged and stored as
                // a download failure.
                throw cause
            } catch (cause: Exception) {
                Log.e("Notes", "Opening remote body failed", cause)
                failureCode = NotesSynchronizer.errorCode(cause)
                if (generation == noteGeneration) notesSyncIssue = failureCode
            }
            // The failure is paired with the note id so it only matches that note, and a null code
            // clears it.
            if (generation == noteGeneration && openNoteId == id) {
                noteDownloadFailure = failureCode?.let { id to it }
            }
        }
    }

    private var closeAfterSave = false
    private var pendingEdits = 0

    fun closeNote() {
        // The editor panels are reset before the checks below, so even a deferred close hides the
        // active note.
        editorPanelCount = 1
        editorActiveNoteId = null
        // After a failed write, the open note and its editor state are left in place.
        if (editorWriteFailed) return
        if (pendingEdits > 0) {
            // A save is still on its way to storage – keep the editor open until it lands.
            closeAfterSave = true
            return
        }
        // Reached only with no write failure and no pending edits. It clears the state and then
        // stops both background jobs.
        openNoteId = null
        editorNote = null
        noteDownloadFailure = null
        openObservation?.cancel()
        noteDownload?.cancel()
    }

    fun newNote(title: String = "", content: String = "", source: String = "manual", onCreated: ((String) -> Unit)? = null) {
        val parent = selectedFolderId
        // A vault folder sends creation down the vault path; otherwise the note goes into the
        // local store.
        if (parent != null && VaultIds.isFolder(parent)) {
            newVaultNote(parent, onCreated)
            return
        }
        val generation = noteGeneration
        // Without a capture owner, no note is created and no error is reported.
        val origin = CaptureRuntime.owner(ctx) ?: return
        // Read before launching, so a folder selection made while the coroutine waits does not
        // move the new note.
        val capturedFolderId = selectedFolderId
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val created = withContext(Dispatchers.IO) {
                    createNoteUnderLock(this@AppViewModel, session, title, content, source, origin, capturedFolderId)
                }
                if (generation != noteGeneration) return@launch
                // The creation becomes the newest undoable action, so the redo history is cleared.
                libraryCanUndo = true
                libraryCanRedo = false
                openNote(created.id, created)
                onCreated?.invoke(created.id)
            } catch (cause: Exception) {
                if (generation != noteGeneration) return@launch
                report(cause)
            }
        }
    }

    fun newFolder(name: String) {
        val parent = selectedFolderId
        if (parent != null && VaultIds.isFolder(parent)) {
            newVaultFolder(parent, name)
            return
        }
        val generation = noteGeneration
        // Captured up front for the same reason as in newNote: a later selection change must not
        // re-parent the folder.
        val capturedParentId = selectedFolderId
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                withContext(Dispatchers.IO) {
                    createFolderAndSync(this@AppViewModel, session, name, capturedParentId)
                }
            } catch (cause: Exception) {
                if (generation != noteGeneration) return@launch
                report(cause)
            }
        }
    }

    /** Versions of the open note, as last loaded by refreshEditorVersions. */
    var editorVersions by mutableStateOf<List<EditorVersion>>(emptyList())
        private set

    /** Reloads the version list of note [id] for the editor. */
    fun refreshEditorVersions(id: String) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            // The versions kept on the phone are listed even when the refresh from the server fails.
            com.alrerix.android.ui.refreshEditorVersions(generation, this@AppViewModel, session, id)
            try {
                val versions = withContext(Dispatchers.IO) { session.store.dao.versions(id) }
                if (generation == noteGeneration) editorVersions = versions
            } catch (cause: Exception) {
                if (generation == noteGeneration) report(cause)
            }
        }
    }

    /**
     * Loads the current body and up to [limit] older version bodies of a note off the main
     * thread. A body that can't be read is skipped and [VersionBodies.offline] may say so.
     */
    suspend fun editorVersionBodies(
        noteId: String,
        limit: Int = 20,
    ): VersionBodies {
        // Throws an IllegalStateException with this message when no session exists.
        val session = notesSession ?: error("notes_unavailable")
        return withContext(Dispatchers.IO) {
            loadEditorVersionBodies(session, noteId, limit)
        }
    }

    /**
     * A version without a readable body is absent from versions rather than paired with an empty
     * string.
     */
    class VersionBodies(
        val current: String,
        val versions: List<Pair<EditorVersion, String>>,
        val offline: Boolean,
    )

    /** Reads one older version body and hands it to [onReady]. */
    fun readEditorVersion(
        noteId: String,
        versionId: String,
        onReady: (String) -> Unit,
    ) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    readEditorVersionBody(session, noteId, versionId)
                }
                if (generation == noteGeneration) onReady(content)
            } catch (cause: Exception) {
                if (generation == noteGeneration) report(cause)
            }
        }
    }

    /** Makes sure the note's body is available locally, then calls [onReady]. */
    fun prepareEditorNote(id: String, onReady: () -> Unit) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                // Downloads only when the local store has no body, and onReady runs after either
                // path.
                withContext(Dispatchers.IO) { prepareEditorNoteBody(session, id, this@AppViewModel) }
                if (generation == noteGeneration) onReady()
            } catch (cause: Exception) {
                if (generation == noteGeneration) report(cause)
            }
        }
    }

    fun editorLocalStore(): LocalNotesStore? = notesSession?.store

    /**
     * Any emission of sync state, notes or tasks triggers a full re-read. distinctUntilChanged
     * drops identical lists, and flowOn moves the database reads onto IO.
     */
    fun taskLinks(taskId: String): Flow<List<EntityLink>> =
        notesSession?.store?.let { st ->
            combine(
                st.dao.observeSyncState(),
                st.dao.observeNotes(),
                LocalTasksStore(st).dao.observeTasks(),
            ) { _, _, _ -> readTaskLinks(st, taskId) }
                .distinctUntilChanged()
                .flowOn(Dispatchers.IO)
        } ?: flowOf(emptyList())

    /** Links of each of the given tasks, keyed by task id. */
    fun taskRowLinks(ids: Set<String>): Flow<Map<String, List<EntityLink>>> =
        notesSession?.store?.let { observeTaskRowLinks(it, ids) } ?: flowOf(emptyMap())

    /** Resolves the entities related to a task together with their current titles. */
    private fun readTaskLinks(st: LocalNotesStore, taskId: String): List<EntityLink> {
        // Relations are stored by remote id, so a task that has never synced (no remoteId) has no
        // links.
        val tasks = LocalTasksStore(st)
        val task = tasks.dao.task(taskId) ?: return emptyList()
        val remoteId = task.remoteId ?: return emptyList()
        // A relation counts whichever end the task sits on, and the other end becomes the link. If
        // both task→note N and note N→task exist, distinct leaves a single ("note", N) pair.
        val kinds = st.dao.editorRelations()
            .mapNotNull {
                when {
                    it.fromType == "task" && it.fromId == remoteId -> it.toType to it.toId
                    it.toType == "task" && it.toId == remoteId -> it.fromType to it.fromId
                    else -> null
                }
            }.distinct()
        if (kinds.isEmpty()) return emptyList()
        // The flows store is opened only when some link is a lead. If opening fails it yields
        // null, so card titles come out empty instead of throwing.
        val flowsDao = if (kinds.any { it.first == "lead" }) {
            runCatching { FlowsRepository.session(ctx).store.dao }.getOrNull()
        } else {
            null
        }
        // Task ids in relations are remote ones. localMapping turns them into local ids and falls
        // back to the id itself. Types other than note and task are looked up as flows cards by
        // remote id.
        return kinds.map { (type, id) ->
            val title = when (type) {
                "note" -> st.dao.note(id)?.takeIf { !it.archived }?.title
                "task" -> (st.dao.localMapping("task", id)?.localId ?: id)
                    .let { tasks.dao.task(it) }
                    ?.takeIf { !it.archived }
                    ?.let { JSONObject(it.json).optString("title") }
                else -> flowsDao?.byRemote("card", id)?.firstOrNull()
                    ?.let { JSONObject(it.json).optString("name") }
            }
            // Archived, missing or blank-titled entities still produce a link, with an empty
            // title.
            EntityLink(type, id, title?.takeIf(String::isNotBlank).orEmpty())
        }
    }

    /** Adds or removes a link between a task and another entity, then schedules a sync. */
    fun linkTask(taskId: String, type: String, targetId: String, add: Boolean, picked: Boolean = true) {
        // Any device language other than Spanish gets the English message.
        val english = ctx.resources.configuration.locales[0].language != "es"
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // waiting is true only when the outbox result is classified TERMINAL. A null
                // session or a null result gives false, and a sync is scheduled.
                val waiting = withContext(Dispatchers.IO) {
                    linkTaskWaiting(session, taskId, picked, type, targetId, add)
                }
                if (waiting) {
                    // The message is shown instead of scheduling a sync, so nothing is pushed for
                    // this rejected link.
                    setError(
                        tr(
                            english,
                            "La tarea o lo que vinculas a\u00fan no se sincroniza. Vinc\u00falalo cuando tengas conexi\u00f3n.",
                            "The task or what you link has not synced yet. Link it once you are online.",
                        ),
                    )
                } else {
                    NotesSyncWorker.schedule(ctx)
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so the viewModelScope coroutine still stops when the
                // view model clears.
                throw throwable
            } catch (throwable: Exception) {
                // Any other failure is passed to report rather than crashing the coroutine.
                report(throwable)
            }
        }
    }

    /** The task's event history, queried from the server. */
    suspend fun taskEvents(taskId: String): List<JSONObject> = withContext(Dispatchers.IO) {
        // An empty list covers no session, an unknown local task, or a task without a remote id.
        val session = notesSession ?: return@withContext emptyList()
        val task = LocalTasksStore(session.store).dao.task(taskId) ?: return@withContext emptyList()
        val remoteId = task.remoteId ?: return@withContext emptyList()
        // The server is queried with the remote id under the session owner, and each array element
        // is returned as its own JSONObject.
        val result = ConvexClient.queryArray(
            ctx,
            "tasks:listEvents",
            JSONObject().put("taskId", remoteId),
            session.owner,
        )
        (0 until result.length()).map { result.getJSONObject(it) }
    }


    /**
     * Stores the draft in editorRecovery before the write starts, so the typed text survives a
     * failed write. onDone runs only after a successful write whose generation still matches.
     */
    fun saveNote(id: String, title: String, content: String, onDone: () -> Unit) {
        val session = notesSession ?: return
        val generation = noteGeneration
        editorRecovery = title to content
        pendingEdits += 1
        editorSaving = true
        editorWriteFailed = false
        viewModelScope.launch {
            try {
                // The mutex keeps two saves from interleaving their writes. NonCancellable lets a
                // write that has started finish even if the view model scope is cancelled mid-way.
                val persisted = editMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) {
                        // The in-memory note is passed as the base only when the editor still
                        // shows this same id; otherwise the write gets null.
                        val current = openNoteId?.takeIf { it == id }?.let { editorNote }
                        saveNoteUpdate(
                            id = id,
                            title = title,
                            content = content,
                            session = session,
                        )
                    }
                }
                if (generation == noteGeneration) {
                    // The persisted note replaces the shown one only if its sequence is not older.
                    // For example, a result with sequence 4 arriving after the editor already
                    // holds 5 is dropped.
                    if (openNoteId == id && persisted.sequence >= (editorNote?.sequence ?: 0L)) {
                        editorNote = persisted
                    }
                    editorRecovery = null
                    onDone()
                }
            } catch (error: Exception) {
                Log.e("Notes", "Local editor commit failed", error)
                if (generation == noteGeneration) {
                    editorWriteFailed = true
                    this@AppViewModel.error = ctx
                        .getString(R.string.notes_local_error)
                }
            } finally {
                // Runs on success, failure and stale results alike, so every launch undoes its own
                // increment. With two saves in flight, the first to finish leaves the count at 1
                // and editorSaving stays true.
                pendingEdits -= 1
                editorSaving = pendingEdits > 0
                // A deferred close waits for the last pending save and is skipped after a failed
                // write, so the draft stays open.
                if (closeAfterSave && !editorSaving && !editorWriteFailed) {
                    closeAfterSave = false
                    closeNote()
                }
            }
        }
    }

    fun deleteNote(id: String, inNotes: Boolean = true) {
        deleteLibraryNotes(setOf(id)) { deleted ->
            // Close the editor before signalling the screen.
            if (openNoteId == id) closeNote()
            // Only a delete made from the notes screen is signalled to it.
            if (inNotes) editorDeleted = deleted
        }
    }

    /**
     * The pin change is written first. Sync scheduling, and the immediate sync of a newly pinned
     * note, happen only if that write did not throw.
     */
    fun pinNote(id: String, pinned: Boolean) {
        val session = notesSession ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    pinNoteStore(session, id, pinned)
                }
                NotesSyncWorker.schedule(ctx)
                // A newly pinned note is also synced right away.
                if (pinned) {
                    withContext(Dispatchers.IO) {
                        pinNoteOpen(this@AppViewModel, id, session)
                    }
                }
            } catch (error: Exception) {
                // A failure from the write, scheduling or sync is kept as a sync issue code rather
                // than the general error. No generation check is made here.
                notesSyncIssue = NotesSynchronizer.errorCode(error)
            }
        }
    }

    /// Loads a conflict copy's body and hands it to onBody, unless the editor
    /// has moved on since the request.
    fun conflictBody(ref: String?, onBody: (String) -> Unit) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                conflictBody(ref, session, generation, onBody)
            } catch (error: Exception) {
                Log.w("Notes", "Conflict copy body could not be read locally", error)
                if (generation == noteGeneration) this@AppViewModel.error = ctx.getString(R.string.notes_local_error)
            }
        }
    }

    fun restoreAndApply(id: String, onDone: () -> Unit = {}) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val revision = withContext(Dispatchers.IO) {
                    restoreAndApplyNote(session, id)
                    requireNotNull(NotesRepository.localNote(session, id))
                }
                val restored = revision
                // Unlike onDone, this editor update is not gated by generation. It depends only on
                // the note still being open and the restored sequence not being older than the
                // shown one.
                if (openNoteId == id) {
                    val current = editorNote
                    if (current == null || restored.sequence >= current.sequence) {
                        editorNote = restored
                    }
                }
                if (generation == noteGeneration) onDone()
                // The restored content is an edit like any other: converge it.
                NotesSyncWorker.schedule(getApplication())
            } catch (error: Exception) {
                if (generation == noteGeneration) this@AppViewModel.error = ctx.getString(R.string.notes_local_error)
            }
        }
    }

    /// Opens a note whose capture is stuck; when there is none, closes the
    /// editor and retries the pending uploads.
    fun reviewPending() {
        val session = notesSession
        // Without a session the stuck-note lookup is skipped and only the upload retry runs.
        if (session == null) {
            uploadPending()
            return
        }
        viewModelScope.launch {
            try {
                val oldest = withContext(Dispatchers.IO) {
                    stuckPendingNoteId(session)
                }
                if (oldest != null) openNote(oldest)
                else {
                    closeNote()
                    uploadPending()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                report(error)
            }
        }
    }

    /** Resolves a note with the given choice; vault notes are resolved through the vault. */
    fun resolveNote(id: String, choice: String, onDone: () -> Unit) {
        // Vault ids go down their own path, so this branch runs even when notesSession is null.
        if (VaultIds.isNote(id)) return resolveVaultNote(id, choice, onDone)
        val session = notesSession ?: return
        // Captured before launching so the coroutine can tell whether noteGeneration moved on
        // while it ran.
        val generation = noteGeneration
        viewModelScope.launch {
            resolveNoteNow(generation, onDone, session, id, choice)
        }
    }

    fun settleChange(operationId: String, retry: Boolean) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch { runSettleChange(generation, retry, session, operationId) { r, s, o -> applySettledChange(r, s, o) } }
    }

    fun retrySync(id: String) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch { retrySync(generation, id, session) }
    }

    /**
     * Discards a note's stopped changes. When the version is unavailable, asks the user to
     * confirm the loss instead.
     */
    fun discardStopped(id: String, allowLoss: Boolean = false, onDone: () -> Unit = {}) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                // The mutex keeps this discard from interleaving with other local edits.
                // NonCancellable lets the row change finish even if the scope is cancelled
                // partway.
                val discardedNote = editMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) {
                        discardStoppedRow(id, session, allowLoss)
                    }
                }
                // If the generation changed, everything after the discard is skipped, including
                // onDone.
                if (generation != noteGeneration) return@launch
                lossConfirm = null
                // The trash notice appears only when the discarded note ended up archived and the
                // caller had not already accepted the loss.
                if (discardedNote.archived && !allowLoss) {
                    libraryMessage = LibraryNotice(ctx.getString(R.string.notes_kept_in_trash, noteTitleFrom(discardedNote.title)))
                }
                onDone()
            } catch (e: CancellationException) {
                // Cancellation must propagate.
                throw e
            } catch (e: VersionUnavailable) {
                // This switches to the confirmation flow. Calling discardStopped again with
                // allowLoss = true is the confirmed path.
                if (generation == noteGeneration) lossConfirm = id
            } catch (e: Exception) {
                Log.e("Notes", "Discarding stopped changes failed", e)
                if (generation == noteGeneration) setError(ctx.getString(R.string.notes_local_error))
            }
        }
    }

    /** Saves a stopped note as a new note and opens it. */
    fun saveAsNewNote(id: String) {
        val session = notesSession ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val copy = editMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) { saveAsNewNoteCopy(id, session) }
                }
                // Opens the new copy by its own id, not the stopped note's id.
                if (generation == noteGeneration) openNote(copy.id, null, false)
            } catch (e: Exception) {
                Log.e("Notes", "Saving a stopped note as a new note failed", e)
                if (generation == noteGeneration) setError(ctx.getString(R.string.notes_local_error))
            }
        }
    }

    /** Copies the note to the system clipboard as its title and content on separate lines. */
    fun copyNoteText(title: String, content: String) {
        try {
            val clipboard = ctx.getSystemService(ClipboardManager::class.java)!!
            // The clip label is the title, and the text is the title and content joined by a
            // newline, e.g. "Groceries\nmilk".
            clipboard.setPrimaryClip(ClipData.newPlainText(title, "$title\n$content"))
            // The copy is counted only after setPrimaryClip returns without throwing.
            UsageEvents.copied("note")
        } catch (e: Exception) {
            Log.e("Notes", "Copying note text failed", e)
            setError(ctx.getString(R.string.notes_copy_failed))
        }
    }

    /** Returns the open editor note with this id, else a copy of the listed note. */
    fun noteById(id: String): Note? {
        // The open editor note is returned as it is. Otherwise the listed note is copied with
        // archived forced to false.
        editorNote?.takeIf { it.id == id }?.let { return it }
        return notes.firstOrNull { it.id == id }?.copy(archived = false)
    }

    fun consumeLibraryFolderLink() {
        libraryFolderLink = null
    }

    /**
     * A type of "folder" resolves a folder, and any other value resolves a note.
     */
    fun openLibraryLink(id: String, type: String = "note") {
        // This is written inside the session action and read afterwards in the completion block.
        var localId: String? = null
        localLibraryAction({ session ->
            // The link may carry a local id or a remote one mapped to a local id.
            localId = if (type == "folder") {
                session.store.dao.folder(id)?.id ?: session.store.dao.localMapping("folder", id)?.localId
            } else {
                session.store.dao.note(id)?.id ?: session.store.dao.localMapping("note", id)?.localId
            }
            // Fails the action when neither the direct lookup nor the mapped lookup found a local
            // id.
            check(localId != null)
        }) {
            localId?.let { resolvedId ->
                if (type == "folder") {
                    libraryFolderLink = resolvedId
                } else {
                    openNote(resolvedId)
                }
            }
        }
    }

  /** Tells "still reading" apart from "not available". */
  internal val creditsFreshness: CreditsFreshness
    get() =
      CreditsFreshness.of(usageReading, usageFailed, usageReadAt, System.currentTimeMillis())

  private var usageJob: Job? = null

  /** Announce this device. Best-effort. */
  fun reportDevice() {
    // Fire-and-forget: nothing is written back, so no generation check is needed.
    viewModelScope.launch(Dispatchers.IO) { UsageCounts.started(ctx) }
  }

  /** Send the usage counts gathered since the last send. */
  fun sendUsage(leaving: Boolean = true) {
    // Ship this session's batched copy attempts BEFORE the usage flush.
    if (leaving) BatchCopy.leftApp()
    // With leaving set to false, only the usage flush happens.
    UsageCounts.flush(ctx)
  }

  fun refreshUsage(cameToFront: Boolean = false) {
    // Coming back to the foreground gives the trial claim one more try.
    if (cameToFront) TrialClaim.askAgain()
    // Single-flight: a reading already in progress covers this request.
    if (usageJob?.isActive == true) return
    // Copied before launching so the coroutine can detect a sign-out or account change that
    // happens while it waits on IO.
    val runScopeGeneration = noteGeneration
    usageReading = true
    usageJob =
      viewModelScope.launch { refreshUsage(runScopeGeneration) }
  }

  // The account each trial notice was last asked for, so it is asked once per account.
  internal var trialStartAskedFor: String? = null
  internal var trialEndAskedFor: String? = null

  internal fun trialNotices(next: AccountUsage, generation: Long) {
    val trial = next.trial ?: return
    val owner = CaptureRuntime.owner(ctx) ?: return
    // For example, if the owner is "a", the trial is active and trialStartAskedFor is already "a",
    // then askStart is false and no second start notice is requested.
    val askStart = trial.active && trialStartAskedFor != owner
    val askEnd = trial.endNoticePending && trialEndAskedFor != owner
    if (!askEnd && !askStart) return
    if (trialNoticeJob?.isActive == true) return
    trialNoticeJob =
      viewModelScope.launch { AppViewModelTrialNotices1(askEnd, this@AppViewModel, owner, generation)() }
  }

  fun trialStartShown() {
    val generation = noteGeneration
    viewModelScope.launch {
      // A failed acknowledgement is reported there, not thrown. The notice stays until it is
      // dismissed.
      trialStartShown(generation)
    }
  }

  fun dismissTrialStart() {
    // Clears the notice locally only, without acknowledging it to the server.
    trialStart = null
  }

  /** Saves a new profile picture, or removes it when [dataUrl] is null. */
  fun setAvatar(dataUrl: String?) {
    val generation = noteGeneration
    viewModelScope.launch {
      try {
        // Failures from observeLocalNotes as well as from setAvatar land in the catch below.
        val session = observeLocalNotes()
        withContext(Dispatchers.IO) { pushAvatar(dataUrl, session, generation) }
      } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a save error.
        throw e
      } catch (e: Exception) {
        Log.e("Account", "Profile picture not saved", e)
        if (generation == noteGeneration) {
          setError(
            ctx.getString(
              if (dataUrl == null) R.string.account_photo_remove_failed else R.string.account_photo_failed
            )
          )
        }
      }
    }
  }

  /**
   * Sums the three pending counters. Capturing counts as true whenever captureService.sessionId is
   * non-null.
   */
  val signOutState: SignOutState
    get() =
      Companion.signOutState(
        notesPending + tasksPending + entityPending,
        captures.map { it.session.state },
        captureService.sessionId != null,
      )

  fun resendEntityBodies(counting: Boolean = true) {
    val account = NotesRepository.account(ctx)?.key()
    // With no account there is nothing to resend. The flag is marked ready so the UI stops
    // waiting, and entityPending keeps its old value.
    if (account == null) {
      entityPendingReady = true
      return
    }
    // With counting set to false, the current ready flag is kept, so uploadPending does not flip
    // the count back to loading.
    if (counting) entityPendingReady = false
    viewModelScope.launch {
      try {
        entityPending = withContext(Dispatchers.IO) { resendEntityBodies(account) }
        entityPendingReady = true
        // The task and flow workers are scheduled only after the resend succeeds.
        TasksSyncWorker.schedule(ctx)
        FlowsSyncWorker.schedule(ctx)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A failure still marks the count ready, leaving entityPending at its previous value.
        entityPendingReady = true
        report(e)
      }
    }
  }

  fun uploadPending() {
    // Passes counting = false so the displayed count stays ready while the resend and the notes
    // and tasks sync run.
    resendEntityBodies(false)
    NotesSyncWorker.schedule(ctx, NotesSyncWorker.Trigger.FOREGROUND)
    TasksSyncWorker.schedule(ctx)
  }

  /** Runs a library search; a newer search cancels the one still running. */
  fun searchLibrary(query: String, titlesOnly: Boolean, limit: Int) {
    // The older search is cancelled before the generation is read, so only the newest query can
    // publish results.
    searchJob?.cancel()
    val generation = noteGeneration
    searchJob = viewModelScope.launch { runLibrarySearch(query, generation, titlesOnly, limit) }
  }

    /**
     * Set only by a mutation that finished with noteGeneration unchanged; the delete callbacks
     * copy it into libraryDeleteToken.
     */
    private var lastLibraryToken: Long? = null
    /**
     * Every local mutation runs behind [editMutex] on the IO dispatcher. Its result is dropped
     * if [noteGeneration] changed while it ran.
     */
    private fun localLibraryAction(action: (NotesRepository.Session) -> Unit, onDone: () -> Unit = {}) {
        // Read before launching, so a change while the coroutine waits for the mutex also makes
        // the result stale.
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // runLocalAction yields a journal pair, whose first and second are the undo and
                // redo flags, and a token.
                val (journal, token) = editMutex.withLock {
                    withContext(Dispatchers.IO) { localLibraryAction(this@AppViewModel, session, action) }
                }
                if (generation != noteGeneration) return@launch
                libraryCanUndo = journal.first
                libraryCanRedo = journal.second
                lastLibraryToken = token
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed store call, or a requireNotNull or check inside an action, ends up
                // here, and the error shows only if the generation is unchanged.
                if (generation == noteGeneration) setError(ctx.getString(L.ReadFailure.res))
            }
        }
    }

    fun renameLibraryNote(id: String, title: String) =
        localLibraryAction({ it.store.renameNote(id, title) }) { undoable(ctx.getString(L.Renamed.res)) }

    /**
     * Vault notes never reach the local store path below.
     */
    fun duplicateLibraryNote(id: String) {
        if (VaultIds.isNote(id)) {
            duplicateVaultNote(id)
            return
        }
        // Make sure the note's body is available before copying it.
        withBodies(listOf(id)) {
            localLibraryAction({ session ->
                val source = requireNotNull(NotesRepository.localNote(session, id))
                // Throws when the body is still unavailable after withBodies, which surfaces as
                // the read-failure error.
                check(source.bodyAvailable)
                session.store.createNote(
                    title = "${source.title} ${ctx.getString(R.string.notes_copy_suffix)}",
                    content = source.content,
                    source = source.source?.takeIf { it in setOf("manual", "dictation", "live", "transcription", "reader") }
                        ?: "manual",
                    folderId = source.folderId?.takeUnless(VaultIds::isFolder),
                    attributes = JSONObject(requireNotNull(session.store.dao.note(id)).metadata)
                )
            })
        }
    }

    fun deleteLibraryNotes(ids: Set<String>, onDone: (Int) -> Unit) {
        // The whole selection is archived inside one durable block.
        localLibraryAction(
            { session -> session.store.db.durable { ids.forEach { s -> session.store.archive(s) } } }
        ) {
            // Runs only when the generation is unchanged, so the delete token always belongs to
            // this delete.
            libraryDeleteToken = lastLibraryToken
            onDone(ids.size)
        }
    }

    fun newLibraryFolder(name: String, parentId: String?) {
        // A vault parent sends creation to newVaultFolder instead of the local store.
        if (VaultIds.isFolder(parentId)) {
            newVaultFolder(parentId!!, name)
            return
        }
        localLibraryAction({ it.store.createFolder(name, parentId) })
    }
    fun pinLibraryNote(id: String, pinned: Boolean) =
        localLibraryAction({ it.store.pin(id, pinned) })

    fun renameLibraryFolder(id: String, title: String) =
        localLibraryAction({ it.store.updateFolder(id, title) }) { undoable(ctx.getString(L.Renamed.res)) }

    fun moveLibraryNotes(ids: Set<String>, folderId: String?) {
        // A disallowed vault move returns without any message.
        if (!vaultMoveAllowed(ids, folderId)) return
        localLibraryAction({ it.store.moveNotes(ids, folderId) }) {
            // The plural is chosen by selection size, so three ids pick the count-3 form.
            undoable(ctx.resources.getQuantityString(R.plurals.library_moved_count, ids.size, ids.size))
        }
    }

    fun moveLibraryFolder(id: String, parentId: String?) =
        localLibraryAction({ it.store.updateFolder(id, move = true,
    parentId = parentId) }) { undoable(ctx.getString(L.FolderMoved.res)) }

    fun deleteLibraryFolder(id: String, onDone: () -> Unit) {
        localLibraryAction({ it.store.archiveFolder(id) }) {
            libraryDeleteToken = lastLibraryToken
            onDone()
        }
    }

    fun pinLibraryFolder(id: String, pinned: Boolean) =
        localLibraryAction({ it.store.pinEntity("folder", id, pinned) })

    fun duplicateLibraryFolder(id: String) =
        withBodies(libraryNoteIds(id)) {
            localLibraryAction({ session ->
                session.store.duplicateFolder(id, ctx.getString(R.string.notes_copy_suffix))
            })
        }

    fun copyLibraryEntities(
        notes: Set<String>,
        folders: Set<String>,
        cut: Boolean
    ) {
        // A cut checks no bodies. A copy checks the selected notes plus the notes of each selected
        // folder.
        val inspected = if (cut) emptyList<String>() else notes + folders.flatMap(::libraryNoteIds)
        withBodies(inspected) {
            localLibraryAction({ it.store.copyEntities(notes, folders, cut) }) {
                libraryMessage = LibraryNotice(ctx.getString(L.ClipboardReady.res))
            }
        }
    }

    fun pasteLibraryEntities(parentId: String?) {
        // Pasting is blocked silently when the vault check rejects the target parent.
        if (!vaultPasteAllowed(parentId)) return
        localLibraryAction({ it.store.pasteEntities(parentId, ctx.getString(R.string.notes_copy_suffix)) }) {
            undoable(ctx.getString(L.Pasted.res))
        }
    }

    var requestedFlowId by mutableStateOf<String?>(null)
    var requestedFlowActions by mutableStateOf<String?>(null)
    var openFlowId by mutableStateOf<String?>(null)
    var export by mutableStateOf<ExportState?>(null)
    var librarySearches by mutableStateOf<List<String>>(emptyList())
        internal set
    var libraryOpened by mutableStateOf<List<String>>(emptyList())
        internal set

    internal var libraryPinOrder by mutableStateOf<List<String>>(emptyList())

    /** Restores a folder or note from the trash; only a restored note shows a notice. */
    fun restoreLibraryEntity(id: String, folder: Boolean) {
        // The first lambda sets this flag and the second reads it. Folder restores go through
        // archiveFolder and never set it, so they never show the notice.
        var restoredNote = false
        localLibraryAction({
            if (folder) {
                it.store.archiveFolder(id, false)
            } else {
                restoredNote = it.store.restoreNote(id)
            }
        }) {
            if (restoredNote) {
                libraryMessage = LibraryNotice(ctx.getString(L.RestoredHome.res))
            }
        }
    }

    /** Permanently deletes a folder or note; vault notes are purged through the vault. */
    fun purgeLibraryEntity(id: String, folder: Boolean, done: () -> Unit = {}) {
        // Vault note ids are handed to purgeVaultNote along with done. A folder with a
        // vault-looking id still takes the local path below.
        if (!folder && VaultIds.isNote(id)) {
            purgeVaultNote(id, done)
            return
        }
        val gen = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // The IO switch happens inside the lock, so the mutex is held for the whole
                // blocking purge and not just for scheduling it.
                editMutex.withLock {
                    withContext(Dispatchers.IO) { purgeLibraryEntity(this@AppViewModel, session, folder, id) }
                }
                if (gen == noteGeneration) done()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                TechLog.e("trash", "purge ${if (folder) "folder" else "note"} failed", e)
                // The failure is always logged, but the user-facing error appears only if no
                // reload happened since the purge began.
                if (gen == noteGeneration) {
                    setError(tr("No se pudo eliminar definitivamente. Sigue en la Papelera.",
                        "It could not be deleted permanently. It is still in the trash."))
                }
            }
        }
    }

    fun setLibraryFields(id: String, fields: Set<String>) {
        localLibraryAction({ it.store.setVisibleFields(id, fields) })
    }

    fun reorderLibraryFolders(ids: List<String>) {
        localLibraryAction({ it.store.reorderFolders(ids) })
    }

    fun reorderLibraryPinned(order: List<String>, moved: String) {
        localLibraryAction({ it.store.movePinned(order, moved) })
    }

    /** Undoes the library change recorded under [token]; a missing token means the history changed. */
    fun undoLibraryEntry(token: Long?) {
        // Without a token, no undo is launched and the caller only gets the history-changed error.
        if (token == null) { setError(ctx.getString(L.HistoryChanged.res)); return }
        undoLibrary(false, token)
    }
    /**
     * With redo false this undoes and with redo true it redoes. The pair returned from the IO work
     * becomes the new can-undo and can-redo flags.
     */
    fun undoLibrary(redo: Boolean, token: Long? = null) {
        val gen = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val (canUndo, canRedo) = withContext(Dispatchers.IO) { undoLibraryHistory(session, redo, token) }
                if (gen == noteGeneration) {
                    libraryCanUndo = canUndo
                    libraryCanRedo = canRedo
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any non-cancellation failure is reported as a changed history.
                if (gen == noteGeneration) setError(ctx.getString(L.HistoryChanged.res))
            }
        }
    }
    /** Exports the notes of a folder as text, once their bodies are loaded. */
    fun exportLibraryFolder(id: String?, onText: (String) -> Unit) {
        withBodies(libraryNoteIds(id)) {
            // The generation is read once the bodies are loaded, not when export was requested. A
            // reload that finishes during loading therefore does not cancel this export.
            val gen = noteGeneration
            viewModelScope.launch {
                exportLibraryFolderText(gen, onText, id)
            }
        }
    }
    /** Copies a link to a library entity of the given [type]. */
    fun copyLibraryLink(id: String, type: String = "note") {
        // Unlike the exports, the generation is captured right at the call.
        val gen = noteGeneration
        viewModelScope.launch {
            copyLibraryLink(type, id, gen)
        }
    }
    /** Exports the given notes as text, once their bodies are loaded. */
    fun exportLibraryNotes(ids: List<String>, onText: (String) -> Unit) {
        withBodies(ids) {
            val gen = noteGeneration
            viewModelScope.launch {
                exportLibraryNotesText(gen, onText, ids)
            }
        }
    }
    private var bodyJob: Job? = null
    var offlineNotes: Set<String> by mutableStateOf(emptySet())
        internal set

    var librarySearchCards: List<LibrarySearchEntry> by mutableStateOf(emptyList())
        private set

    var libraryFlows: List<Pair<String, String>> by mutableStateOf(emptyList())
        private set

    private fun libraryNoteIds(folderId: String?): List<String> {
        // The folder and all folders below it, collected until no new child turns up.
        val scope = folderId?.let { rootId ->
            val ids = mutableSetOf(rootId)
            // Example: with root R, folder B under A and A under R, a pass that meets B before A
            // adds only A, and the next pass adds B. The loop stops after a pass adds nothing.
            // Because add returns false for an id already present, cycles in parentId cannot loop
            // forever.
            do {
                var changed = false
                for (folder in folders) {
                    if (folder.parentId in ids && ids.add(folder.id)) {
                        changed = true
                    }
                }
            } while (changed)
            ids
        }
        // A null folderId leaves scope null, which selects every note that is not archived.
        return notes.filter { !it.archived && (scope == null || it.folderId in scope) }.map { it.id }
    }

    private fun undoable(text: String) {
        // The token is read now, so Undo targets this entry even if lastLibraryToken changes
        // before the user taps it.
        val token = lastLibraryToken
        libraryMessage = LibraryNotice(text, ctx.getString(L.Undo.res), { undoLibraryEntry(token) })
    }

    // Starts a body download for the given notes, queued behind a download that is still running.
    internal fun withBodies(ids: Collection<String>, onFailure: ((LibraryDownload) -> Unit)? = null, action: () -> Unit) {
        // The generation and the still-active job, if there is one, are read at call time and
        // passed to fetchBodies.
        val generation = noteGeneration
        val previous = bodyJob?.takeIf { it.isActive }
        // The queued notice appears only while a download is already shown and the caller has not
        // supplied its own failure handler.
        if (previous != null && libraryDownload != null && onFailure == null) {
            libraryMessage = LibraryNotice(ctx.getString(L.DownloadQueued.res))
        }
        bodyJob = viewModelScope.launch { runWithBodies(previous, generation, action, onFailure, ids) }
    }

    fun retryLibraryDownload() {
        // The callback is read before both fields are cleared, so it still runs, and it is free to
        // set new ones.
        val retry = libraryRetry
        libraryDownload = null
        libraryRetry = null
        retry?.invoke()
    }

    fun dismissLibraryDownload() {
        // Only the most recent job is cancelled, because bodyJob holds just the latest launch.
        bodyJob?.cancel()
        libraryDownload = null
        libraryRetry = null
    }

    private fun saveList(name: String, values: List<String>) {
        val session = notesSession ?: return
        viewModelScope.launch { withContext(Dispatchers.IO) { saveListState(session, name, values) } }
    }

    fun clearLibrarySearches() {
        librarySearches = emptyList()
        saveList("librarySearches", librarySearches)
    }

    fun rememberLibrarySearch(query: String) {
        // Blank or whitespace-only queries are ignored.
        val term = query.trim().ifEmpty { null } ?: return
        // The term moves to the front without a duplicate. For example, ["a","b"] with "b" becomes
        // ["b","a"]. The list is capped at 10.
        librarySearches = (listOf(term) + librarySearches.filterNot { it == term }).take(10)
        saveList("librarySearches", librarySearches)
    }

    fun rememberLibraryOpen(id: String) {
        // Same move-to-front rule as searches, capped at 30.
        libraryOpened = (listOf(id) + libraryOpened.filterNot { it == id }).take(30)
        saveList("libraryOpened", libraryOpened)
    }

    // Recent notes: the open note first, then the recently opened ones; that list is handed
    // back as it is when reading the local notes fails.
    fun recentNoteIds(done: (List<String>) -> Unit) {
        // distinct keeps the open note first even when it also appears in libraryOpened.
        val fallback = (listOfNotNull(openNoteId) + libraryOpened).distinct()
        viewModelScope.launch {
            val resolved = try {
                val session = observeLocalNotes()
                withContext(Dispatchers.IO) { recentIds(fallback, session) }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of treating it as a
                // failure.
                throw cancellation
            } catch (exception: Exception) {
                Log.w("NotebookGraph", "Reading the recent notes failed", exception)
                fallback
            }
            done(resolved)
        }
    }

    fun setNoteOffline(id: String, offline: Boolean) {
        offlineNotes = if (offline) offlineNotes + id else offlineNotes - id
        saveList("offlineNotes", offlineNotes.toList())
        // Turning it on fetches the body now.
        if (offline) withBodies(listOf(id)) {}
    }

    // Opens the note that follows the most recently opened one in the order, else the
    // order's first.
    fun openNextNote(order: List<String>) {
        if (order.isEmpty()) return
        // Example: libraryOpened ["c","x"] with order ["a","b","c"] gives "c" at index 2, so index
        // becomes 3. getOrNull(3) is null, so the target wraps to "a". When no opened id is in the
        // order, the index is 0.
        val index = libraryOpened.firstOrNull { it in order }
            ?.let { order.indexOf(it) + 1 }
            ?: 0
        val target = order.getOrNull(index) ?: order.first()
        rememberLibraryOpen(target)
        openNote(target)
    }

    fun openBeside(id: String) {
        // Shows the note beside the open one, or beside the last opened note still in the
        // library; with neither, the note is opened on its own.
        val second = openNoteId?.takeIf { it != id }
            ?: libraryOpened.firstOrNull { prev -> prev != id && notes.any { it.id == prev && !it.archived } }
        // A note that is the only one open, with no earlier unarchived note, has nothing to sit
        // beside.
        if (second == null) {
            rememberLibraryOpen(id)
            openNote(id)
            return
        }
        besideNoteId = id
        // The companion note is opened only when it is not already the open one.
        if (openNoteId != second) openNote(second)
    }

    var libraryFlowsLoading by mutableStateOf(false)
        private set

    /** Creates a task from a note and offers to open it; a failed [onCreated] step does
     * not hide the task that was already saved. */
    fun createTaskFromNote(
        noteId: String,
        title: String?,
        due: LocalDate?,
        key: String?,
        onCreated: (suspend (String) -> Unit)?,
    ) {
        val generation = noteGeneration
        if (key != null && !stepsInFlight.add(key)) return
        viewModelScope.launch {
            try {
                val noteSession = observeLocalNotes()
                val task = withContext(Dispatchers.IO) {
                    createTaskFromNoteTask(noteSession, noteId, due, title)
                }
                // A failed consequence must not hide the row created above.
                if (task != null && onCreated != null) try {
                    onCreated(task.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("Tasks", "Recording the task of a next step failed", e)
                    report(e)
                }
                // Checked after onCreated, so the callback still runs when the generation has
                // moved on; only the notice is skipped.
                if (generation != noteGeneration) return@launch
                if (task == null) {
                    // A null row means no task was saved, so the pending notice is shown and no
                    // sync is scheduled.
                    libraryMessage = LibraryNotice(ctx.getString(L.NotePending.res))
                    return@launch
                }
                TasksSyncWorker.schedule(ctx)
                val message = ctx.getString(L.TaskCreated.res)
                val view = ctx.getString(L.View.res)
                libraryMessage = LibraryNotice(message, view, {
                        // Closes the note first, then requests the new task by its id.
                        closeNote()
                        requestedTaskId = task.id
                    })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("Tasks", "Creating a task from a note failed", e)
                // Errors from an outdated generation are logged but not reported.
                if (generation == noteGeneration) report(e)
            } finally {
                // Released in finally, so a failure or cancellation does not leave the key
                // blocking later requests.
                key?.let(stepsInFlight::remove)
            }
        }
    }

    /** Opens library flows without treating a remote failure as fatal. */
    internal fun libraryFlowsSession(): FlowsRepository.Session {
        val flows = FlowsRepository.session(ctx)
        // The refresh runs only on the first call, while online and with no live flow row stored;
        // otherwise the local store is returned as it is.
        if (!flowsSynced && online && flows.store.dao.live("flow").isEmpty()) {
            try {
                // Holding networkLock keeps this refresh from overlapping other work that takes
                // the same lock; it blocks the calling thread.
                synchronized(flows.networkLock) { flows.sync.refresh() }
            } catch (e: Exception) {
                // A failed download is only logged, and flowsSynced is still set below.
                Log.w("Flows", "Flows not downloaded for the library", e)
            }
        }
        flowsSynced = true
        return flows
    }

    /** Loads the flows offered for a new card. */
    fun loadLibraryFlows() {
        if (!signedIn) return
        // Cleared in finally, so the flag drops after success, failure and cancellation alike.
        libraryFlowsLoading = true
        viewModelScope.launch {
            try {
                val flows = withContext(Dispatchers.IO) { libraryFlowList() }
                libraryFlows = flows
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("Flows", "Reading flows for a new card failed", e)
                report(e)
            } finally {
                libraryFlowsLoading = false
            }
        }
    }

    /**
     * Holds the pending search, so a newer query cancels the older one before its debounce ends
     * and only the latest term writes librarySearchCards.
     */
    private var cardSearch: Job? = null

    /** Builds a flow card from a note. */
    fun createCardFromNote(noteId: String?, flowId: String, name: String) {
        // Captured before launching, so any change to noteGeneration while the work runs marks
        // this result as stale.
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val note = noteId?.let { withContext(Dispatchers.IO) { createCardSource(session, it) } }
                // A null noteId builds a card with no note. A note id whose row has no remoteId
                // stops here with the pending notice, and no card is created.
                if (noteId != null && note?.remoteId == null) {
                    libraryMessage = LibraryNotice(ctx.getString(L.NotePending.res))
                    return@launch
                }
                val cardId = withContext(Dispatchers.IO) { createCardFromNoteCard(flowId, name, note) }
                // A result from an older note generation must not be shown as created.
                if (generation != noteGeneration) return@launch
                FlowsSyncWorker.schedule(ctx)
                libraryMessage = LibraryNotice(
                    ctx.getString(L.CardCreated.res),
                    ctx.getString(L.View.res),
                    {
                        // The View action closes the open note first and then sets requestedCardId
                        // to the new card.
                        closeNote()
                        requestedCardId = cardId
                    },
                )
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled launch from being logged and reported as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("Flows", "Creating a card from a note failed", e)
                // A failure from a stale generation is only logged, never shown.
                if (generation == noteGeneration) report(e)
            }
        }
    }

    /** Searches library cards after a short debounce. */
    fun searchLibraryCards(query: String) {
        cardSearch?.cancel()
        val term = query.trim()
        // An empty or blank query, or a signed-out user, clears the results at once without
        // starting a job.
        if (term.isEmpty() || !signedIn) {
            librarySearchCards = emptyList()
            return
        }
        val flowsTerms = ctx.getString(L.Flows.res)
        cardSearch = viewModelScope.launch {
            try {
                // A new query within 250 ms cancels this job here, before any repository work
                // begins.
                delay(250)
                val cardHits = withContext(Dispatchers.IO) { cardSearchEntries(term, flowsTerms) }
                librarySearchCards = cardHits
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("Flows", "Card search failed", e)
                librarySearchCards = emptyList()
            }
        }
    }

    /** Searches note titles and bodies on the server. */
    internal suspend fun remoteNoteMatches(session: NotesRepository.Session, term: String): Map<String, String> {
        // Offline, or with fewer than two characters after trimming, the server is not queried and
        // the result is empty.
        if (!online || term.trim().length < 2) return emptyMap()
        val matches = linkedMapOf<String, String>()
        // Each target asks for the first page of at most 10 rows. The linked map keeps matches in
        // the order collectMatches adds them.
        for (target in listOf("note_inline", "note_body")) {
            val page = try {
                val rows = ConvexClient.queryObjectCancellable(
                    ctx, "connectorSearch:page",
                    JSONObject()
                        .put("target", target)
                        .put("searchText", term.trim())
                        .put("paginationOpts", JSONObject().put("numItems", 10).put("cursor", JSONObject.NULL)),
                    session.owner,
                ).optJSONArray("page")
                rows
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing search ends the lookup with the matches found so far.
                Log.e("Notes", "Server note search unavailable", e)
                // A failure on the second target still returns what the first target found.
                return matches
            }
            page?.let { withContext(Dispatchers.IO) { matchRemoteNotes(it, session, matches) } }
        }
        return matches
    }

    /**
     * Builds the export request; the chosen format is exported once the note body
     * is available.
     */
    fun noteExportRequest(id: String) = ExportRequest(
        heading = ctx.getString(L.ExportNote.res),
        title = noteTitleOf(id),
        formats = documentFormats,
    ) { format, done ->
        withBodies(listOf(id), { noteExportFailure(done, this, it) }) {
            // Runs only once withBodies has the note body; a body failure goes to
            // noteExportFailure instead.
            viewModelScope.launch { runExportRequest(done, this@AppViewModel, id, format) }
        }
    }

    /**
     * Kept so that starting a new load cancels the running one; without it a slower older load
     * could overwrite a newer list.
     */
    private var recordingsLoadJob: Job? = null
    // -- Note export ----------------------------------------------------------

    /** Trimmed title of the note with [id], or an empty string when there is none. */
    private fun noteTitleOf(id: String): String =
        notes.firstOrNull { it.id == id }?.title?.trim() ?: ""

    /** Begin exporting one note. */
    fun openNoteExport(id: String) {
        // Replaces any export already in progress with a fresh state built for this note.
        export = ExportState(request = noteExportRequest(id))
    }

    /** Run the current export in [format], sharing the result when [share] is set. */
    fun runExport(format: ExportFormat, share: Boolean) {
        // The lambdas let the helper read the latest export state and write updates back, instead
        // of holding its own copy.
        runExportFormat(ctx, viewModelScope, { export }, { export = it }, format, share)
    }

    /**
     * Load the bodies of several notes, then hand their joined text to [onReady].
     */
    fun libraryNotesText(
        ids: List<String>,
        each: Int = Int.MAX_VALUE,
        onFailure: ((LibraryDownload) -> Unit)? = null,
        onReady: (String) -> Unit,
    ) {
        // The generation is read inside the callback, so it is the value current once the bodies
        // are loaded, not when the call was made.
        withBodies(ids, onFailure = onFailure) {
            val generation = noteGeneration
            viewModelScope.launch {
                loadLibraryNotesText(generation, onReady, ids, each)
            }
        }
    }

    /**
     * Read text aloud. A failure is shown as an error; a success records the
     * first use of read-aloud.
     */
    fun speak(text: String) {
        viewModelScope.launch {
            // The speech request runs on the IO dispatcher, and the result is handled back on
            // viewModelScope's main dispatcher, where setError is called.
            val result = withContext(Dispatchers.IO) { speakResult(text) }
            if (result is SpeechPlayer.Result.Failure) {
                setError(result.message)
            } else {
                UsageEvents.firstUse("read_aloud")
            }
        }
    }

    // -- Local recordings -----------------------------------------------------

    fun loadRecordings() {
        // Read before the load starts and compared after it ends; if the account changed
        // meanwhile, the loaded list is discarded.
        val owner = CaptureRuntime.owner(ctx)
        recordingsLoadJob?.cancel()
        recordingsLoadJob = viewModelScope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { recordingList() }
                if (CaptureRuntime.owner(ctx) != owner) return@launch
                recordings.clear()
                recordings.addAll(loaded.filter { it.owner == owner })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    // -- Text handoffs --------------------------------------------------------

    /**
     * Save shared text as a note. Signed-out text is held until sign-in.
     */
    fun shareTextAsNote(text: String, title: String? = null) {
        // The text is kept in heldText instead of saved, and the person is asked to sign in.
        if (!signedIn) {
            heldText = text to title
            setError(signInToOpenShare())
            return
        }
        // Without a current owner the share is dropped with no error.
        val owner = CaptureRuntime.owner(ctx) ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            runShareTextAsNote(generation, title, text, owner)
        }
    }

    /**
     * Save the session's accumulated durable transcript.
     *
     * The saving flag is released in `finally`, so a failure never leaves
     * "Save as note" disabled.
     */
    fun viewModelSaveDictation(translateTo: String?, onDone: () -> Unit = {}) {
        val id = captureSessionId ?: return
        val runtime = captureRuntime ?: return
        val owner = captureOwner.value ?: return
        // Stops a second tap from starting a parallel save of the same session.
        if (savingCapture) return
        savingCapture = true
        viewModelScope.launch {
            try {
                // The transform runs on the transcript text before it is stored. A failed
                // translation throws, which lands in the generic catch and shows
                // capture_save_error.
                noteWriter(runtime.store, owner).save(id, ctx.getString(R.string.capture_note_title)) {
                    translateSavedText(translateTo, it)
                }
                // If the account changed during the save, the note list is not reloaded, the
                // session id is kept and onDone is not called.
                if (CaptureRuntime.owner(ctx) == owner) {
                    loadNotes()
                    captureSessionId = null
                    onDone()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Cannot save durable transcript", e)
                setError(ctx.getString(R.string.capture_save_error))
            } finally {
                savingCapture = false
            }
        }
    }

    /**
     * Translate [text] when [translateTo] asks for it, returning it untouched
     * otherwise.
     *
     * @throws IllegalStateException when a requested translation fails.
     */
    private fun translateSavedText(translateTo: String?, text: String): String {
        // A null language means no translation was asked for, so the text is returned as it is.
        if (translateTo == null) {
            return text
        }
        return when (val result = TranslateClient.translate(ctx, text, translateTo)) {
            is TranslateClient.Result.Success -> result.text
            is TranslateClient.Result.Failure -> error(result.message.toString())
        }
    }

    /** Turn a capture/publish exception into UI text, using the server's own message when known. */
    internal fun report(e: Exception) {
        // An expired session goes to the session handler and shows no error text.
        if (e is SessionManager.SessionExpiredException) {
            handleSessionExpired()
            return
        }
        setError(
            when {
                e is ApiClient.NotSignedInException ||
                    e is ConvexClient.NotSignedInException ->
                    tr("Inicia sesión para continuar", "Sign in to continue")
                // A server message, when there is one, gets the HTTP code in front of it. For
                // example, code 429 gives "Error 429: " followed by that message.
                e is ApiClient.ApiException -> serverMessageForPerson(e)?.let { "Error ${e.code}: $it" }
                    ?: tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again.")
                // Tries the localized server error first, then the server's raw message, then the
                // generic text.
                e is ConvexClient.ConvexException ->
                    ServerErrors.text(e) ?: serverMessageForPerson(e)
                        ?: tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again.")
                // A missing message becomes an empty error text.
                e is SessionManager.SessionUnreachableException -> e.message.orEmpty()
                e is UnknownHostException ||
                    e is ConnectException ||
                    e is SocketTimeoutException -> {
                    // The offline case is also written to TechLog under the "network" tag.
                    ctx.getString(R.string.app_no_connection).also {
                        TechLog.e("network", "offline", e)
                    }
                }
                else -> e.message ?: "Error inesperado"
            },
        )
    }

    companion object {
        private const val TAG = "AppViewModel"

        /** Sign-out summary: pending [changes], captures not yet uploaded, and whether one is running. */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean,
        ): SignOutState = SignOutState(
            changes,
            captures.count {
                // These four states count as captures still to upload. For example, SAVED, ERROR
                // and TRANSCRIBING give a count of 3.
                it == CaptureState.SAVED ||
                    it == CaptureState.PENDING_UPLOAD ||
                    it == CaptureState.TRANSCRIBING ||
                    it == CaptureState.ERROR
            },
            capturing,
        )
    }
    /** State still on this device at sign-out. */
    data class SignOutState(val changes: Int, val recordings: Int, val capturing: Boolean)

}

/** Longest wait, in milliseconds, for a capture before sign-out. */
const val SIGN_OUT_CAPTURE_WAIT_MS = 15_000L

/**
 * I/O failures return null so no error is shown. Any other failure uses the server's own
 * message when it may be shown to the person, else [otherwise].
 */
fun quietWhenOffline(e: Throwable, otherwise: String): String? {
    if (e is IOException) return null
    // A Throwable that is not an Exception, such as an Error, always gets the fallback text.
    return if (e is Exception) serverMessageForPerson(e) ?: otherwise else otherwise
}

/**
 * Word boundaries mean "Stripe declined" is hidden, while a longer word that merely contains a
 * listed name is not.
 */
private val INTERNAL_SERVICE = Regex(
    "\\b(convex|openai|groq|deepgram|soniox|assemblyai|openrouter|elevenlabs|stripe)\\b",
    RegexOption.IGNORE_CASE
)

fun serverMessageForPerson(e: Exception): String? {
    // Messages naming an internal service are hidden and only logged.
    val message = e.message?.takeUnless { INTERNAL_SERVICE.containsMatchIn(it) }
    if (message != null) return message
    Log.w("AppViewModel", "Hidden server message", e)
    return null
}

/** Counts the distinct tasks whose outbox rows wait for the person. */
fun stuckTasks(rows: List<OutboxOperation>): Int =
    rows.filter { NotesSynchronizer.TASK_TYPES.contains(it.entityType) &&
        LocalNotesStore.waitsForPerson(it) }
        .map { it.entityId }.distinct().size

/**
 * Surrounding spaces are trimmed, so "  Trip " gives "Trip", while a blank title or "Untitled"
 * gives the ellipsis.
 */
private fun noteTitleFrom(title: String): String =
    title.trim().takeUnless { it.isEmpty() || it == "Untitled" } ?: "…"

fun pendingCount(rows: List<OutboxOperation>): Int {
    val notes = rows.filter {
        !NotesSynchronizer.TASK_TYPES.contains(it.entityType) &&
            it.lastError != "resolved_locally" &&
            // Vault rows count only when they need resolution or are stopped
            (!VaultIds.isVault(it.entityId) || it.state == "needs_resolution" ||
                LocalNotesStore.STOPPED.contains(it.state))
    }
    // These are the entity ids that already count through a row needing resolution or a stopped
    // row.
    val notePeople = notes
        .filter { it.state == "needs_resolution" || LocalNotesStore.STOPPED.contains(it.state) }
        .map { it.entityId }.toSet()
    if (notes.isEmpty()) return 0
    // A note with both a needs_resolution row and a blocked_dependency row counts once, because
    // its blocked row is skipped.
    return notes.count { !notePeople.contains(it.entityId) || it.state != "blocked_dependency" }
}

/** The first capture whose transcript is ready to be saved, or null when none is. */
private fun List<CapturePreview>.selectableCaptureId(): String? = firstOrNull { it.ready }?.session?.id

/** The ids among [ids] whose notes are still in the local library, in the given order. */
private fun recentIds(ids: List<String>, session: NotesRepository.Session): List<String> =
    ids.filter { id -> session.store.dao.note(id)?.archived == false }

/** Hands a failed body download to an export as its error, worded for offline or a failed download. */
private fun noteExportFailure(done: (Result<ExportPayload>) -> Unit, model: AppViewModel, download: LibraryDownload) =
    done(Result.failure(ExportProblem(model.ctx.getString(if (download.offline) L.ExportOffline.res else L.DownloadFailed.res))))

/**
 * Builds [format] for the current export and saves or shares it; the state shows the format as
 * busy until performExport sets the outcome.
 */
internal fun runExportFormat(
    ctx: Context,
    scope: CoroutineScope,
    state: () -> ExportState?,
    set: (ExportState?) -> Unit,
    format: ExportFormat,
    share: Boolean,
) {
    val request = state()?.request ?: return
    set(ExportState(request, busy = format, format = format))
    request.build(format) { result -> scope.launch { performExport(result, share, ctx, set, format, request, state) } }
}
