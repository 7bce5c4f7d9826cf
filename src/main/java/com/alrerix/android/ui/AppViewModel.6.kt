/*
 * Holds the signed-in app state as Compose snapshot lists of notes, folders, tasks and task
 * projects, and runs the account actions that change it. Keeping the account calls the API off the
 * main thread and maps the reply or the failure to a pending-deletion or error state. Sign out
 * refuses while writes are pending, can stop and save a running capture first, then clears
 * per-owner caches, meeting data and auth before emptying the lists. Note refreshes sync in the
 * background and apply their outcome only while `noteGeneration` still matches the value read at
 * start.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.diagnostics.forgetDiagnostics
import com.alrerix.android.documents.DocumentJobs
import com.alrerix.android.documents.DocumentOperations
import com.alrerix.android.editor.EntityJournals
import com.alrerix.android.graph.GraphCache
import com.alrerix.android.local.NotesLiveWatch
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingChoices
import com.alrerix.android.meeting.MeetingSessions
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.system.SystemEntry
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /** Counts the captures that still hold unsaved or unsent work at sign out. */
        internal fun signOutState(changes: Int, captures: List<CaptureState>, capturing: Boolean): SignOutState =
            SignOutState(
                changes,
                captures.count {
                    // Only these four states count as work at risk, so for captures [SAVED, ERROR,
                    // TRANSCRIBING] and any others the count is 3.
                    it in setOf(
                        CaptureState.SAVED, CaptureState.PENDING_UPLOAD,
                        CaptureState.TRANSCRIBING, CaptureState.ERROR
                    )
                },
                capturing
            )
    }

    /**
     * Cleared on both sign out and session expiry, so the UI shows no notes from the previous
     * account.
     */
    private val notes = mutableStateListOf<Note>()

    /**
     * Cleared in `handleSessionExpired`.
     */
    private val folders = mutableStateListOf<Folder>()

    private val tasks = mutableStateListOf<TaskItem>()

    private val taskProjects = mutableStateListOf<TaskProject>()

    /**
     * `refreshNotes` reads this at start and applies its outcome only if it is unchanged
     * afterwards. Any change made while a sync runs makes that sync's results be ignored.
     */
    internal var noteGeneration = 0L

    /**
     * `loadNotes` checks this job so that only one refresh runs at a time.
     */
    private var noteRefresh: Job? = null

    /**
     * Set to the generation of the last refresh that succeeded without the generation changing.
     */
    private var notesRefreshed = 0L

    internal var notesSession: NotesRepository.Session? = null

    /**
     * Must be initialised before a refresh succeeds, because `refreshNotes` calls `refreshed()` on
     * it.
     */
    private lateinit var liveWatch: NotesLiveWatch

    /**
     * `setKeepingAccount(false)` runs after both the success and the failure branch, so the flag
     * never stays set once the request ends.
     */
    fun keepAccount() {
        setKeepingAccount(true)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { ApiClient.keepAccount() } }
                .onSuccess {
                    // A reply without `kept`, or with it false, is treated as refused: the
                    // deletion is marked as purging and an error is shown.
                    if (it.optBoolean("kept", false)) setPendingDeletionAt(null) else {
                        setDeletionPurging(true)
                        setError(ctx.getString(R.string.account_keep_closed))
                    }
                }
                .onFailure {
                    TechLog.e("account", "keep account failed", it)
                    setError(ctx.getString(
                        if (it is IOException) R.string.error_offline else R.string.account_keep_failed
                    ))
                }
            setKeepingAccount(false)
        }
    }

    /**
     * Stops repeated `signOut(true)` calls from sending more stop requests while one capture save
     * is awaited.
     */
    private var savingCaptureToSignOut = false

    /**
     * True only while auth is being cleared and refreshed, and reset in `finally` even if that
     * throws.
     */
    private var signingOut = false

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
                try { withTimeoutOrNull(15_000) { awaitCaptureSaved() }; finishSignOut() }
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
            OverlayPrefs.updateBubble(ctx) { bubble ->
                bubble.copy(panelX = null, panelY = null)
            }
        } catch (e: Exception) { report(e) }
        try {
            MeetingSessions.clear(ctx)
            LastMeeting.clear(ctx)
            MeetingChoices.clear(ctx)
            LiveMeetingStream.forgetShown()
        } catch (e: Exception) { report(e) }
        setPendingDeletionAt(null)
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
        setOpenNoteId(null)
    }

    /**
     * Unlike sign out, this skips the capture and pending-write checks and the cache clearing. It
     * also empties `folders` and shows the expiry message as a login error.
     */
    private fun handleSessionExpired() {
        setPendingDeletionAt(null)
        AuthStore.clear(ctx)
        SystemEntry.refreshNotice(ctx)
        refreshAuth()
        notes.clear()
        folders.clear()
        tasks.clear()
        taskProjects.clear()
        setOpenNoteId(null)
        setLoginError(ctx.getString(R.string.session_expired))
        setError(null)
    }

    /**
     * Busy is set before the launch and cleared by `refreshNotes` only if the generation has not
     * changed.
     */
    fun loadNotes() {
        if (!signedIn) return
        if (noteRefresh?.isActive == true) return
        setBusy(true)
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
            withContext(Dispatchers.IO) { session.synchronizer.syncBestEffort() }
            // For example, if the generation is 3 at start and becomes 4 during the sync, the sync
            // issue is left as it is and `notesRefreshed` keeps its old value.
            if (generation == noteGeneration) {
                notesRefreshed = generation
                if (notesSyncIssue != null) setNotesSyncIssue(null)
                liveWatch.refreshed()
            }
            true
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e("Notes", "Refresh failed, local data retained", exception)
            if (generation == noteGeneration) {
                setNotesSyncIssue(NotesSynchronizer.errorCode(exception))
            }
            false
        } finally {
            // Left set when the generation has changed, so a newer state change decides when busy
            // clears.
            if (showBusy && generation == noteGeneration) setBusy(false)
        }
    }

}
