/*
 * Drives the virtual-meeting entry flow of the capture screen, working on one shared
 * CaptureViewState. meetingStep turns text commands into page and field changes. Choosing the
 * virtual kind snapshots the current capture options before overwriting the summary and
 * destination, and restoreMeetingOptions puts them back and drops the snapshot. openMeetingFrom is
 * the final step: it takes either the saved last meeting or a single reading of the link field,
 * and stops on an already-open meeting, a running recording or an outside call. Otherwise it saves
 * the meeting, calls the open callback and resets the entry fields. rememberMeetingStartPhone
 * re-reads the phone checks and the recent meeting on every resume.
 */
package com.alrerix.android.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.meeting.EntryTrail
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.meeting.MeetingChecks
import com.alrerix.android.meeting.MeetingEngines
import com.alrerix.android.meeting.MeetingLink
import com.alrerix.android.meeting.MeetingPlatform
import com.alrerix.android.meeting.PageLayout
import com.alrerix.android.meeting.VirtualMeeting
import java.util.Locale

/** How long (one day) a saved meeting is offered again. */
const val LAST_MEETING_MS: Long = 86_400_000L

/**
 * meetingStepBack returns null for MeetingKind and MeetingShared, so both pages of the flow have
 * no back step.
 */
val MEETING_START_PAGES: Set<CapturePage> = setOf(
  CapturePage.MeetingKind,
  CapturePage.MeetingLink,
  CapturePage.MeetingReview,
  CapturePage.MeetingOtherApp,
  CapturePage.MeetingNoLink,
  CapturePage.MeetingBusy,
  CapturePage.MeetingOpenAlready,
  CapturePage.MeetingInApp,
  CapturePage.MeetingShared,
)

/** The page a back step leads to, or null when the flow has no earlier page. */
fun meetingStepBack(page: CapturePage): CapturePage? = when (page) {
  // Only the link page leads back to the kind choice; every result page below returns to the link
  // page.
  CapturePage.MeetingLink -> CapturePage.MeetingKind
  CapturePage.MeetingReview,
  CapturePage.MeetingOtherApp,
  CapturePage.MeetingNoLink,
  CapturePage.MeetingBusy,
  CapturePage.MeetingOpenAlready,
  CapturePage.MeetingInApp -> CapturePage.MeetingLink
  else -> null
}

/** Reads the link field; a pick narrows a two-way or asking read to the chosen link. */
fun CaptureViewState.meetingReading(): LinkReading? {
  // With no pick, the raw reading is returned. A pick that matches no option's URL leaves a Two or
  // Ask reading unchanged, so a stale pick keeps the choice open.
  val reading = MeetingLink.read(meetingLink) ?: return null
  val pick = meetingPick ?: return reading
  return when (reading) {
    is LinkReading.Two -> reading.options.firstOrNull { it.link.url == pick } ?: reading
    is LinkReading.Ask -> reading.found.takeIf { it.link.url == pick } ?: reading
    else -> reading
  }
}

/**
 * Replaces any earlier snapshot, so only the options from the latest virtual-kind choice can be
 * restored.
 */
fun CaptureViewState.backupMeetingOptions() {
  meetingBackup = MeetingOptionsBackup(
    summary = summary,
    language = language,
    diarization = diarization,
    speakersPick = speakersPick,
    speakersPickFor = speakersPickFor,
    destination = destination,
    folder = folder,
    target = target,
    anchor = anchor,
    baseHash = baseHash,
    slot = slot,
  )
}

/**
 * Does nothing when there is no snapshot. Because the snapshot is cleared at the end, a second
 * call is a no-op.
 */
fun CaptureViewState.restoreMeetingOptions() {
  val backup = meetingBackup ?: return
  summary = backup.summary
  language = backup.language
  diarization = backup.diarization
  speakersPick = backup.speakersPick
  speakersPickFor = backup.speakersPickFor
  destination = backup.destination
  folder = backup.folder
  target = backup.target
  anchor = backup.anchor
  baseHash = backup.baseHash
  slot = backup.slot
  meetingBackup = null
}

/**
 * Moves the meeting-entry flow.
 */
fun meetingStep(
  state: CaptureViewState,
  command: String,
  arg: String?,
  openNote: String?,
): Boolean {
  // Every branch returns true except meeting-back from a page without an earlier step. Unknown
  // commands change nothing and still return true.
  return when (command) {
    "meeting-kind" -> {
      state.meetingVoiceWaiting = false
      state.meetingFromLast = false
      state.meetingCopied = null
      if (arg == "virtual") {
        // The snapshot must be taken before the summary and destination are overwritten, or
        // leaving the flow could not restore them.
        state.backupMeetingOptions()
        state.summary = AppSettings.meetingSummary
        // The open note becomes the destination only when neither a note nor a folder was chosen.
        if (state.destination == null && state.folder == null) {
          state.destination = openNote
        }
        state.page = CapturePage.MeetingLink
        true
      } else {
        // Only virtual meetings have a start flow; any other kind shows a notice.
        state.page = CapturePage.Notice
        true
      }
    }
    "meeting-pick" -> { state.meetingPick = arg; true }
    "meeting-clear" -> {
      state.meetingLink = ""
      state.meetingPick = null
      state.meetingLinkError = null
      state.meetingCopied = null
      true
    }
    "meeting-other" -> { state.page = CapturePage.MeetingOtherApp; true }
    "meeting-no-link" -> { state.page = CapturePage.MeetingNoLink; true }
    "meeting-back" -> {
      // These flags are cleared even when the back step fails and false is returned.
      state.meetingCopied = null
      state.meetingFromLast = false
      val previous = meetingStepBack(state.page) ?: return false
      state.page = previous
      true
    }
    "meeting-review" -> { state.page = CapturePage.MeetingReview; true }
    "meeting-shared-open", "meeting-organize" -> {
      state.page = CapturePage.MeetingLink
      true
    }
    else -> true
  }
}

// Small screens and large font scales get the compact sheet.
@Composable
private fun compactSheet(): Boolean {
  // Example: a 720dp tall, 360dp wide screen is compact because its width is under 380, whatever
  // the font scale.
  val configuration = LocalConfiguration.current
  return configuration.screenHeightDp < 700 ||
    configuration.screenWidthDp < 380 ||
    LocalDensity.current.fontScale > 1.15f
}

/**
 * Open the meeting read from the field, or the saved last meeting when that was asked for.
 * Stops on a page instead when a meeting is already open, a recording runs, or a call is
 * going on elsewhere.
 */
fun openMeetingFrom(
  context: Context,
  state: CaptureViewState,
  here: Boolean,
  recording: Boolean,
  meetAvailable: Boolean = MeetingEngines.available(PageLayout.of(MeetingPlatform.MEET).engine),
  callInProgress: Boolean = MeetingChecks.callInProgress(context),
  open: (MeetingLink, String?, String?) -> Unit,
): Boolean {
  // The saved meeting is consulted only while meetingFromLast is set.
  val saved = if (state.meetingFromLast) LastMeeting.read(context) else null
  val found = if (saved != null) {
    // A saved URL that no longer parses gives a null found, which ends in the no-meeting branch
    // below.
    MeetingLink.parse(saved.url)?.let { LinkReading.Found(it, "", saved.passcode) }
  } else {
    // Only a single Found reading can open; Two and Ask readings become null here.
    state.meetingReading() as? LinkReading.Found
  }
  // Meet links also need an available engine; links of other platforms always pass this check.
  if (found != null && (found.link.platform != MeetingPlatform.MEET || meetAvailable)) {
    // An already-open meeting wins over the recording and call checks.
    val stop = if (!MeetingBus.state.value.open && !VirtualMeeting.open) {
      when {
        recording -> CapturePage.MeetingBusy
        // An ongoing call stops the entry only when here is false.
        !here && callInProgress -> CapturePage.MeetingInApp
        else -> null
      }
    } else {
      CapturePage.MeetingOpenAlready
    }
    if (stop != null) {
      // The in-app confirmation keeps the from-last request for the next attempt.
      if (stop != CapturePage.MeetingInApp) state.meetingFromLast = false
      TechLog.i("meeting", "entry not opened: stopped at ${stop.name}")
      state.page = stop
      return false
    }
    // Reopening the last meeting sends output to its saved note and drops any chosen folder.
    if (saved != null) {
      state.destination = saved.noteId
      state.folder = null
    }
    val destination = state.destination
    // Stores this meeting as the new last one, stamped with the current time and keeping the saved
    // sessionId on a reopen, so rememberMeetingStartPhone offers it for LAST_MEETING_MS.
    LastMeeting.save(
      context,
      LastMeeting.Saved(found.link.url, found.passcode, destination, saved?.sessionId, System.currentTimeMillis()),
    )
    val platform = found.link.platform.name.lowercase(Locale.ROOT)
    TechLog.i(
      "meeting",
      "entry link read platform=$platform link=${EntryTrail.shape(found.link)} from=${if (saved != null) "last" else "field"}",
    )
    open(found.link, destination, state.language)
    state.meetingRoomOpenedAt = SystemClock.elapsedRealtime()
    state.meetingVoiceWaiting = false
    // Dropping the snapshot keeps the options chosen in the flow; a later restoreMeetingOptions
    // then does nothing.
    state.meetingBackup = null
    state.page = CapturePage.Meeting
    state.meetingLink = ""
    state.meetingPick = null
    state.meetingFromLast = false
    state.meetingCopied = null
    return true
  }
  // The error is set only for a Meet link with no engine; an empty reading leaves meetingLinkError
  // as it was.
  if (found != null) {
    state.meetingLinkError = MeetingLinkError.MEET_UNAVAILABLE
  }
  TechLog.i(
    "meeting",
    "entry not opened: " + if (found == null) "no meeting read in the field" else "this version has no engine for meet",
  )
  state.meetingFromLast = false
  return false
}

/**
 * Every platform other than MEET is labelled Zoom.
 */
private fun platformName(p: MeetingPlatform): String =
  if (p == MeetingPlatform.MEET) "Meet" else "Zoom"

@Composable
fun rememberMeetingStartPhone(state: CaptureViewState): MeetingStartPhone {
  val context = LocalContext.current
  val usage = LocalAccountUsage.current
  val remaining = usage?.remaining
  // Bumped on every resume so the phone checks and the last meeting are read again.
  var refreshCount by remember { mutableIntStateOf(0) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Keyed on the lifecycle, so the observer moves to a new lifecycle owner and is removed when the
  // effect leaves composition.
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) refreshCount = refreshCount + 1
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  val startMinutes = meetingStartMinutes(remaining, state)
  // The checks are read again whenever a resume bumps refreshCount or the start minutes change.
  val phoneState = remember(refreshCount, startMinutes) { MeetingChecks.read(context, startMinutes) }
  // Re-read on resume and on every page change. Example: a meeting saved 23 hours ago passes the
  // check; one saved 25 hours ago, or one stamped in the future, is not offered.
  val freshFrom = remember(refreshCount, state.page) {
    LastMeeting.read(context)
      ?.takeIf { System.currentTimeMillis() - it.atMs in 0 until LAST_MEETING_MS && MeetingLink.parse(it.url) != null }
  }
  // Remembered without keys, so engine availability is read once while this composable stays in
  // composition.
  val available = remember { MeetingEngines.available(PageLayout.of(MeetingPlatform.MEET).engine) }
  return MeetingStartPhone(freshFrom, phoneState, remaining, available)
}
