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
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.alrerix.android.audio.LocalRecordings
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.local.NoteConflict
import com.alrerix.android.local.NotesLiveWatch
import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote
import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.net.ConvexLiveQuery
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.vault.VaultAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Extends AndroidViewModel, so the Application is available as a context, and the instance
 * outlives configuration changes such as rotation, keeping every field below across them.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var signedIn by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    private var loginError by mutableStateOf<String?>(null)
    private var bodyJob: Job? = null
    private var captureInitialized by mutableStateOf(false)
    private var recordingsLoadJob: Job? = null
    private var noteRefresh: Job? = null
    /**
     * notes, folders and the other mutableStateListOf fields notify Compose on in-place add,
     * remove or set, unlike plain MutableLists.
     */
    private val notes = mutableStateListOf<Note>()
    private var localNotesLoaded by mutableStateOf(false)
    private var notesDownloaded by mutableStateOf(false)
    private val folders = mutableStateListOf<Folder>()
    private var selectedFolderId by mutableStateOf<String?>(null)
    /**
     * lateinit: reading this before it is assigned throws UninitializedPropertyAccessException, so
     * every reader must run after the session is set.
     */
    internal lateinit var notesSession: NotesRepository.Session
    /**
     * mutableIntStateOf holds a primitive Int without boxing.
     */
    private var editorPanelCount by mutableIntStateOf(0)
    private var openNoteId by mutableStateOf<String?>(null)
    private var requestedFolderId by mutableStateOf<String?>(null)
    /**
     * editMutex, notesInitMutex and taskMutex are kotlinx Mutexes, which are not reentrant: a
     * coroutine that already holds one and locks it again suspends forever, so nested helpers must
     * not lock the same mutex twice.
     */
    internal val editMutex = Mutex()
    private val notesInitMutex = Mutex()
    private var notesObservation: Job? = null
    private var openObservation: Job? = null
    private var liveHead: ConvexLiveQuery? = null
    private var liveWatch: NotesLiveWatch? = null
    /**
     * Plain Int, not snapshot state, so changing this count never triggers recomposition by
     * itself.
     */
    private var pendingEdits: Int = 0
    private var flowsSynced = false
    private var noteDownload: Job? = null
    private var noteDownloadFailure by mutableStateOf<String?>(null)
    private var editorSaving by mutableStateOf(false)
    private var editorRecovery by mutableStateOf<String?>(null)
    private var editorActiveNoteId by mutableStateOf<String?>(null)
    private var editorWriteFailed by mutableStateOf(false)
    private var editorNote by mutableStateOf<Note?>(null)
    private var editorDeleted by mutableStateOf(false)
    private var notesPending by mutableStateOf(false)
    private val stuckNotes = mutableStateListOf<StuckNote>()
    private val stuckChanges = mutableStateListOf<StuckChange>()
    private var lossConfirm by mutableStateOf<String?>(null)
    private var notesSyncIssue by mutableStateOf<String?>(null)
    private var notesNotice by mutableStateOf<String?>(null)
    private val noteConflicts = mutableStateListOf<NoteConflict>()
    /**
     * Observable map from a String key to a read-only attachment list; Compose only sees a change
     * when an entry is put, replaced or removed, so updating one key means assigning a new list.
     */
    private val vaultFiles = mutableStateMapOf<String, List<VaultAttachment>>()
    private var vaultWorking by mutableStateOf(false)
    private var vaultPending by mutableStateOf(false)
    private val recordings = mutableStateListOf<LocalRecordings.Recording>()
    private val tasks = mutableStateListOf<TaskItem>()
    private val taskProjects = mutableStateListOf<TaskProject>()
    private var taskSelection by mutableStateOf<String?>(null)
    private var tasksLoading by mutableStateOf(false)
    private var tasksOffline by mutableStateOf(false)
    /**
     * Same lateinit rule as notesSession; captureInitialized and captureInitializationFailed are
     * separate observable flags.
     */
    private lateinit var captureRuntime: CaptureRuntime
    /** The account that may touch the shared capture spool, or null after sign-out. */
    internal val captureOwner = MutableStateFlow<String?>(null)
    private val captures = mutableStateListOf<CapturePreview>()
    private var captureInitializationFailed by mutableStateOf(false)
    private var captureSessionId by mutableStateOf<String?>(null)
    private var captureService by mutableStateOf<String?>(null)
    private var savingCapture by mutableStateOf(false)
    /**
     * closeAfterSave, signingOut and savingCaptureToSignOut are plain Booleans, read and written
     * without triggering recomposition.
     */
    private var closeAfterSave = false
    private var signingOut = false
    internal var reminderRequiredClosed = false
    private var showKeptCaptures by mutableStateOf(false)
    private val authPreferences: SharedPreferences
    private val authListener: SharedPreferences.OnSharedPreferenceChangeListener
    /**
     * Starts false, so the UI reads as offline until the first onAvailable call arrives.
     */
    private var online by mutableStateOf(false)

    // Keeps the online flag in step with the device's connectivity.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Each callback overwrites the flag without counting networks, so the value reflects
        // whichever event arrived last.
        override fun onAvailable(network: Network) {
            online = true
        }

        override fun onLost(network: Network) {
            online = false
        }
    }
    /**
     * An immutable List inside a single state holder, so observers only notice an update when a
     * new list is assigned.
     */
    private var sharedCaptureIds by mutableStateOf<List<String>>(emptyList())
    private var preparingShare by mutableStateOf(false)
    /**
     * heldMedia and heldText are plain fields that Compose does not observe; heldText keeps its
     * two strings as a Pair.
     */
    private val heldMedia = mutableListOf<Uri>()
    private var savingCaptureToSignOut = false
    private var heldText: Pair<String, String>? = null
    /**
     * SupervisorJob lets one failing import coroutine fail without cancelling its siblings. Unlike
     * viewModelScope, this scope is not cancelled automatically when the view model is cleared.
     */
    private val sharedImports = CoroutineScope(SupervisorJob())
    private var trialNoticeJob: Job? = null
    internal var trialEndAskedFor: String? = null
    internal var trialStartAskedFor: String? = null
    private var sharedLink by mutableStateOf<String?>(null)
    private var pendingDeletionAt by mutableStateOf<Long?>(null)
    private var keepingAccount by mutableStateOf(false)
    private var deletionPurging by mutableStateOf(false)
    private var notesPulling by mutableStateOf(false)
    private var notesRefreshed = 0L
    private var tasksStarted = 0L
    private val taskHistory = mutableStateListOf<TaskHistoryRow>()
    private var tasksPending by mutableStateOf(false)
    private var tasksStuck by mutableStateOf(false)
    private var tasksIssue by mutableStateOf<String?>(null)
    private var tasksNotice by mutableStateOf<String?>(null)
    private var tasksReminderPermission by mutableStateOf(false)
    private var tasksReminderRequired by mutableStateOf(false)
    private var taskClipboardCount by mutableStateOf(0)
    internal val taskMutex = Mutex()
    private val stepsInFlight = mutableSetOf<String>()
    private var taskWrites by mutableStateOf(0)
    private var requestedTaskProject by mutableStateOf<String?>(null)
    private var libraryFolderLink by mutableStateOf<String?>(null)
    private val libraryExcerpts = mutableStateMapOf<String, String>()
    private var librarySearchTotal by mutableStateOf(0)
    private var librarySearchQuery by mutableStateOf("")
    private var librarySearchTitlesOnly by mutableStateOf(false)
    private var searchJob: Job? = null
    private var cardSearch: Job? = null
    /**
     * A Pair of a String and a list of (String, LibrarySearchEntry) pairs. It is a plain field, so
     * rebuilding it does not recompose anything.
     */
    internal var cardIndex: Pair<String, List<Pair<String, LibrarySearchEntry>>>? = null
    private var accountInitial by mutableStateOf<String?>(null)
    private var account by mutableStateOf<String?>(null)
    private var accountPhoto by mutableStateOf<String?>(null)
    internal var accountAvatarRaw: String? = null
    private var usage by mutableStateOf<String?>(null)
    private var usageFailed by mutableStateOf(false)
    private var usageReading by mutableStateOf(false)
    /**
     * mutableLongStateOf stores a primitive Long without boxing, unlike the mutableStateOf(0)
     * counters such as taskClipboardCount.
     */
    private var usageReadAt by mutableLongStateOf(0)
    private var usageJob: Job? = null
    private var trialStart by mutableStateOf<Long?>(null)
    private var trialEnded by mutableStateOf(false)
    private var entityPending by mutableStateOf(false)
    private var entityPendingReady by mutableStateOf<String?>(null)
    private var accountLabel by mutableStateOf<String?>(null)
    private var libraryClipboardCount by mutableStateOf(0)
    private var libraryCanUndo by mutableStateOf(false)
    private var libraryCanRedo by mutableStateOf(false)
    private var libraryDownload by mutableStateOf<String?>(null)
    private var libraryMessage by mutableStateOf<String?>(null)
    /**
     * Nullable lambda, so callers must check for null or use ?.invoke() before running it.
     */
    internal var libraryRetry: (() -> Unit)? = null
    private var lastLibraryToken: Long? = null
    private var libraryDeleteToken: Long? = null
    private var besideNoteId by mutableStateOf<String?>(null)
    private var requestedNewCardFlow by mutableStateOf(false)
    private var requestedFlowId by mutableStateOf<String?>(null)
    private var requestedCardId by mutableStateOf<String?>(null)
    private var requestedTaskId by mutableStateOf<String?>(null)
    private var requestedFlowActions by mutableStateOf(false)
    private var openFlowId by mutableStateOf<String?>(null)
    private var export by mutableStateOf<String?>(null)
    private var librarySearches by mutableStateOf<List<String>>(emptyList())
    private var libraryOpened by mutableStateOf<List<String>>(emptyList())
    private var libraryPinOrder by mutableStateOf<List<String>>(emptyList())
    private var offlineNotes by mutableStateOf(false)
    private var librarySearchCards by mutableStateOf<List<String>>(emptyList())
    private var libraryFlows by mutableStateOf<List<String>>(emptyList())
    private var libraryFlowsLoading by mutableStateOf(false)
    /**
     * Plain Long counter that Compose does not observe.
     */
    internal var noteGeneration = 0L

    /**
     * signOutState reads no instance state, so it can be called without a view model instance.
     */
    companion object {
        /** Counts the captures that still hold unsent work before a sign-out. */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean
        ): SignOutState = SignOutState(
            changes,
            captures.count {
                // A capture counts when its state is SAVED, PENDING_UPLOAD, TRANSCRIBING or ERROR;
                // every other state is left out. For example, [SAVED, SAVED, TRANSCRIBING] gives
                // 3, with each repeated state counted separately, and an empty list gives 0. The
                // changes and capturing arguments pass to SignOutState unchanged, in that
                // positional order around the count.
                it in setOf(
                    CaptureState.SAVED,
                    CaptureState.PENDING_UPLOAD,
                    CaptureState.TRANSCRIBING,
                    CaptureState.ERROR
                )
            },
            capturing
        )
    }
}
