/*
 * Holds the app's whole screen state in one Android ViewModel: notes and the editor, attachments,
 * recordings, tasks, capture, library, account, usage and trial, mostly as Compose snapshot state
 * that the UI reads directly. Two inputs arrive from outside. Changes to the auth preferences
 * reach onAuthChanged, and network availability and loss reach onNetworkAvailable and
 * onNetworkLost. Capture service updates are collected into captureStateChanged for as long as the
 * ViewModel lives. Edits to notes and tasks are meant to be serialized through the public
 * editMutex and taskMutex.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.alrerix.android.audio.LocalRecordings
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.local.NoteConflict
import com.alrerix.android.local.NotesLiveWatch
import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote
import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.Connectivity
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.vault.VaultAttachment

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This is a getter, not a stored field, so every read calls getApplication() again.
     */
    private val ctx: Application get() = getApplication()

    /**
     * The value is seeded once from whether AuthStore already holds a token. Its setter is
     * private, so only this class can change it afterwards.
     */
    var signedIn by mutableStateOf(AuthStore.token(ctx) != null); private set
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
    var noteDownloadFailure by mutableStateOf<String?>(null)
    var editorSaving by mutableStateOf(false)

    var editorRecovery by mutableStateOf<String?>(null)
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
    var vaultWorking by mutableStateOf(false); private set
    var vaultPending by mutableStateOf<String?>(null); private set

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
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            onAuthChanged(this, preferences, key)
        }

    /**
     * Starts from a one-time connectivity check. After that, only code in this class can update
     * it.
     */
    var online by mutableStateOf(Connectivity.online(ctx))
        private set
    /**
     * ConnectivityManager invokes these callbacks on its own thread. Launching in viewModelScope
     * moves the handlers onto the main dispatcher, where the snapshot state is written.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch { onNetworkAvailable(this@AppViewModel) }
        }

        override fun onLost(network: Network) {
            viewModelScope.launch { onNetworkLost(this@AppViewModel) }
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
            ctx.getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.e("Notes", "Cannot observe the network, offline is read on each open", e)
        }
        initializeCaptures()
        viewModelScope.launch {
            var previous: CaptureServiceState? = null
            // collect never returns on its own. The coroutine stays suspended here until
            // viewModelScope is cancelled.
            CaptureService.state.collect { value -> captureStateChanged(value, previous) }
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

    var pendingDeletionAt by mutableStateOf<String?>(null)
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
    var accountPhoto by mutableStateOf<String?>(null)
    /**
     * A plain field, not snapshot state, so assigning it does not trigger recomposition.
     */
    var accountAvatarRaw: String = ""

    // Settings: usage
    var usage by mutableStateOf<String?>(null)
    var usageFailed by mutableStateOf(false)
    /**
     * Private state. Readers outside the class see only usage and usageFailed.
     */
    private var usageReading by mutableStateOf(false)
    /**
     * Long-specialized state holder that starts at zero.
     */
    private var usageReadAt by mutableLongStateOf(0)

    // Settings: trial start + ended flag.
    var trialStart by mutableStateOf<String?>(null); private set
    /**
     * Like trialStart, this can be written only from inside this class.
     */
    var trialEnded by mutableStateOf(false); private set

    var entityPending by mutableStateOf(0)
    var entityPendingReady by mutableStateOf(false)

    /**
     * Starts empty, and only this class can set it.
     */
    var accountLabel by mutableStateOf(""); private set

    var libraryClipboardCount by mutableStateOf(0)
    var libraryCanUndo by mutableStateOf(false)
    var libraryCanRedo by mutableStateOf(false)
    var libraryDownload by androidx.compose.runtime.mutableStateOf<String?>(null)
    var libraryMessage by mutableStateOf<String?>(null)

    var besideNoteId by androidx.compose.runtime.mutableStateOf<String?>(null)

    var requestedNewCardFlow by androidx.compose.runtime.mutableStateOf<String?>(null)
}
