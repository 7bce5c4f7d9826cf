/*
 * Holds the app's screen state as Compose snapshot lists, maps and observable properties, so the
 * UI that reads them recomposes when they change, and runs the coroutine jobs that fill them in
 * viewModelScope. Notes, folders, editor, vault, task, library and account state all live on this
 * one view model. Vault access reuses the notes session, generation counter and write mutex
 * instead of keeping its own. A NotesLiveWatch built from two suspend callbacks reloads local
 * notes and checks for pending changes. On an account switch, resetNotesAccount bumps the
 * generation, replaces the watch, cancels running jobs and returns every field to its empty value.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.local.NoteConflict
import com.alrerix.android.local.NotesLiveWatch
import com.alrerix.android.local.OwnSyncWrites
import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote
import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.vault.VaultAttachment
import com.alrerix.android.work.TaskReminders
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal var cardIndex: Pair<String, List<Pair<String, LibrarySearchEntry>>>? = null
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
    /**
     * The UI can read this, but only this class can write it; the other properties with private or
     * internal setters follow the same split.
     */
    var loginError by mutableStateOf<String?>(null)
        private set
    val notes: SnapshotStateList<Note> = mutableStateListOf()
    var notesDownloaded by mutableStateOf(false)
        internal set
    val folders: SnapshotStateList<Folder> = mutableStateListOf()
    var selectedFolderId by mutableStateOf<String?>(null)
        private set
    var editorActiveNoteId by mutableStateOf<String?>(null)
    var editorPanelCount by mutableIntStateOf(0)
    var openNoteId by mutableStateOf<String?>(null)
        private set
    var requestedFolderId by mutableStateOf<String?>(null)
    /** Bumped on every account reset. */
    internal var noteGeneration: Long = 0L
    internal val editMutex = Mutex() // one note write persisted at a time
    /**
     * A var because reset swaps in a fresh watch after stopLiveNotes, so the previous account's
     * instance is no longer referenced here.
     */
    private var liveWatch: NotesLiveWatch = newLiveWatch()
    private var noteRefresh: Job? = null
    private var notesObservation: Job? = null

    /** The open note. */
    var editorNote by mutableStateOf<Note?>(null)
        internal set
    var noteDownloadFailure by mutableStateOf<Pair<String, String>?>(null)
        private set
    var editorSaving by mutableStateOf(false)
        private set
    var editorRecovery by mutableStateOf<Pair<String, String>?>(null)
        private set
    /** Last save failed. */
    var editorWriteFailed by mutableStateOf(false)
        private set
    var notesPending by mutableStateOf(0)
        internal set
    val stuckNotes: SnapshotStateList<StuckNote> = mutableStateListOf()
    val stuckChanges: SnapshotStateList<StuckChange> = mutableStateListOf()
    var lossConfirm by mutableStateOf<String?>(null)
    var notesSyncIssue by mutableStateOf<String?>(null)
        internal set
    var notesNotice by mutableStateOf<String?>(null)
        internal set
    val noteConflicts: SnapshotStateList<NoteConflict> = mutableStateListOf()
    val vaultFiles: SnapshotStateMap<String, List<VaultAttachment>> = mutableStateMapOf()

    var vaultWorking by mutableStateOf(false)

    var vaultPending by mutableStateOf<VaultPendingPrompt?>(null)

    val tasks: SnapshotStateList<TaskItem> = mutableStateListOf()
    val taskProjects: SnapshotStateList<TaskProject> = mutableStateListOf()
    val taskHistory: SnapshotStateList<TaskHistoryRow> = mutableStateListOf()
    private val libraryExcerpts: SnapshotStateMap<String, String> = mutableStateMapOf()
    internal var accountAvatarRaw: String = ""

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
            if (!guarded) { val session = observeLocalNotes(); withContext(Dispatchers.IO) { session.refresh() } }
            !guarded
        },
        // Reports whether the current session has changes.
        {
            val session = notesSession
            // A null session short-circuits to false without switching to the IO dispatcher.
            session != null && withContext(Dispatchers.IO) { session.hasPendingChanges() }
        }
    )

    var localNotesLoaded by mutableStateOf(false)
        internal set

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
}
