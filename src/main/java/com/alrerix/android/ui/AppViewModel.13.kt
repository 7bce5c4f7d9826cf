/*
 * Holds the Compose-observable state for the account, usage credits, trial notices, pending-sync
 * counts and library search, and launches the coroutines that fill it. Most async paths copy
 * noteGeneration when they start. If the value has changed by the time they finish, they drop
 * their result, so an earlier account's data never reaches the screen. Usage reads and trial
 * notices are single-flight through their Job fields, while library search cancels the previous
 * job instead. Blocking calls run on Dispatchers.IO, and state is written back from
 * viewModelScope.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.flows.FlowsSyncWorker
import com.alrerix.android.net.BatchCopy
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TrialClaim
import com.alrerix.android.net.UsageCounts
import com.alrerix.android.work.NotesSyncWorker
import com.alrerix.android.work.TasksSyncWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
  companion object {
    // Counts the captures that still hold work a sign-out would lose.
    internal fun signOutState(changes: Int, captures: List<CaptureState>, capturing: Boolean): SignOutState =
      SignOutState(
        changes,
        captures.count {
          // A state counts when it is SAVED, PENDING_UPLOAD, TRANSCRIBING or ERROR. For example,
          // the states [SAVED, ERROR, another state] give 2.
          it in setOf(CaptureState.SAVED, CaptureState.PENDING_UPLOAD, CaptureState.TRANSCRIBING, CaptureState.ERROR)
        },
        capturing,
      )
  }

  // Bumped when the signed-in account changes; work started under an older value drops its result.
  private var noteGeneration = 0L

  /**
   * This is a snapshot list, so signOutState readers recompose when previews are added or removed.
   */
  private val captures: SnapshotStateList<CapturePreview> = mutableStateListOf()

  var librarySearchQuery by mutableStateOf("")

  private var searchJob: Job? = null

  var librarySearchTitlesOnly by mutableStateOf(false)

  var accountInitial by mutableStateOf("")

  var account: AccountIdentity? by mutableStateOf(null)
    private set

  var accountPhoto: ImageBitmap? by mutableStateOf(null)
    private set

  internal var usage: AccountUsage? by mutableStateOf(null)
    private set

  var usageFailed by mutableStateOf(false)
    private set

  private var usageReading by mutableStateOf(false)

  /**
   * Epoch millis of the last successful read. A value of 0 means no read has succeeded yet.
   */
  private var usageReadAt by mutableLongStateOf(0L)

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
      viewModelScope.launch {
        // A null result is treated as a failed read. usageFailed becomes true, but the previous
        // usage value stays on screen.
        val next = withContext(Dispatchers.IO) { AccountAccess.access(ctx).usage }
        // After sign-out/account-change, a read which was already scheduled must not put
        // the signed-out owner's credits back on screen.
        if (runScopeGeneration != noteGeneration) {
          // The reading flag is still cleared on a dropped result, so creditsFreshness stops
          // reporting "still reading".
          usageReading = false
          return@launch
        }
        val failed = next == null
        usageFailed = failed
        if (next != null) {
          usage = next
          usageReadAt = System.currentTimeMillis()
          // Passes the read's own generation, so trial writes are checked against the same value.
          trialNotices(next, runScopeGeneration)
        }
        usageReading = false
      }
  }

  internal var trialStart: TrialStart? by mutableStateOf(null)
    private set

  var trialEnded by mutableStateOf(false)

  // Single-flight trial notice request.
  private var trialNoticeJob: Job? = null

  // The account each trial notice was last asked for, so it is asked once per account.
  private var trialStartAskedFor: String? = null
  private var trialEndAskedFor: String? = null

  private fun trialNotices(next: AccountUsage, generation: Long) {
    val trial = next.trial ?: return
    val owner = CaptureRuntime.owner(ctx) ?: return
    // For example, if the owner is "a", the trial is active and trialStartAskedFor is already "a",
    // then askStart is false and no second start notice is requested.
    val askStart = trial.active && trialStartAskedFor != owner
    val askEnd = trial.endNoticePending && trialEndAskedFor != owner
    if (!askEnd && !askStart) return
    if (trialNoticeJob?.isActive == true) return
    trialNoticeJob =
      viewModelScope.launch {
        // The end notice wins. When both are pending, only the end is handled, and
        // trialStartAskedFor stays unset so a later read can still ask for the start.
        if (askEnd) {
          // Recorded before the generation check, so a result dropped after an account change
          // still counts as asked for this owner.
          trialEndAskedFor = owner
          if (generation == noteGeneration) trialEnded = true
        } else {
          trialStartAskedFor = owner
          val start = withContext(Dispatchers.IO) { TrialClaim.start(ctx) }
          // The result of TrialClaim.start is stored as it is, including null.
          if (generation == noteGeneration) trialStart = start
        }
      }
  }

  fun trialStartShown() {
    val generation = noteGeneration
    viewModelScope.launch {
      withContext(Dispatchers.IO) { TrialClaim.startShown(ctx) }
      // The visible notice is cleared only after TrialClaim.startShown returns and only if the
      // account has not changed.
      if (generation == noteGeneration) trialStart = null
    }
  }

  fun dismissTrialStart() {
    // Clears the notice locally only, without calling TrialClaim.startShown.
    trialStart = null
  }

  /** Saves a new profile picture, or removes it when [dataUrl] is null. */
  fun setAvatar(dataUrl: String?) {
    val generation = noteGeneration
    viewModelScope.launch {
      try {
        // Failures from observeLocalNotes as well as from setAvatar land in the catch below.
        val session = observeLocalNotes()
        withContext(Dispatchers.IO) { session.setAvatar(dataUrl) }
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

  var entityPending by mutableStateOf(0)
    private set

  // Whether entityPending holds a real answer from the local database.
  var entityPendingReady by mutableStateOf(false)
    private set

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
        entityPending = withContext(Dispatchers.IO) { NotesRepository.resendEntityBodies(ctx, account) }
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

  var accountLabel: String? by mutableStateOf(null)
    private set

  var libraryClipboardCount by mutableStateOf(0)
    private set

  var libraryCanUndo by mutableStateOf(false)
    private set

  var libraryCanRedo by mutableStateOf(false)
    private set

  /** Runs a library search; a newer search cancels the one still running. */
  fun searchLibrary(query: String, titlesOnly: Boolean, limit: Int) {
    // The older search is cancelled before the generation is read, so only the newest query can
    // publish results.
    searchJob?.cancel()
    val generation = noteGeneration
    searchJob = viewModelScope.launch { searchLibraryWork(query, generation, titlesOnly, limit) }
  }

  var libraryDeleteToken: Long? = null
    private set
}
