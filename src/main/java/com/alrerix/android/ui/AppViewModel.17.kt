/*
 * Creates a task from a note in the background and reports the outcome through a library notice.
 * It also reads the flows offered for a new card. A generation value captured at launch lets an
 * outdated coroutine skip its notice. A set of in-flight keys drops a repeated request while the
 * first is still running. Library flows are refreshed from the network only on the first session
 * call, and a companion helper counts captures for the sign-out state.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.work.TasksSyncWorker
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) :
    AndroidViewModel(app) {
    /**
     * Set after the first session call whether or not the refresh succeeded, so a failed download
     * is not retried by this view model.
     */
    private var flowsSynced = false
    /**
     * Each coroutine captures this value at launch; when it no longer matches, the result belongs
     * to another note and no notice is set.
     */
    private var noteGeneration = 0L
    /**
     * Keys of task requests still running. add returns false for a key already present, so a
     * second request with the same key returns before launching. A null key is never tracked.
     */
    private val stepsInFlight = mutableSetOf<String>()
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
                    createTaskRow(noteSession, noteId, due, title)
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
                    setLibraryMessage(LibraryNotice(ctx.getString(L.NotePending.res)))
                    return@launch
                }
                TasksSyncWorker.schedule(ctx)
                val message = ctx.getString(L.TaskCreated.res)
                val view = ctx.getString(L.View.res)
                setLibraryMessage(
                    LibraryNotice(message, view, {
                        // Closes the note first, then requests the new task by its id.
                        closeNote()
                        setRequestedTaskId(task.id)
                    }),
                )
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
    private fun libraryFlowsSession(): FlowsRepository.Session {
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
                val flows = withContext(Dispatchers.IO) { readLibraryFlows() }
                setLibraryFlows(flows)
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

    companion object {
        /** Builds the sign-out state, counting captures that are saved, pending upload,
         * transcribing or failed. */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean,
        ): SignOutState = SignOutState(
            changes,
            captures.count {
                // Counts only these four states; for example, captures in SAVED, ERROR and
                // TRANSCRIBING give 3.
                it in
                    setOf(
                        CaptureState.SAVED,
                        CaptureState.PENDING_UPLOAD,
                        CaptureState.TRANSCRIBING,
                        CaptureState.ERROR,
                    )
            },
            capturing,
        )
    }
}
