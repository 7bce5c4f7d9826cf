/*
 * Holds the meeting room screen's state as Compose mutable states, each wrapped by a plain
 * property whose getter and setter forward to the state's value, so any assignment redraws
 * whatever reads it. Notices the room raises itself sit in an insertion-ordered map that Compose
 * cannot observe, so a separate version counter signals those changes. Several members are lazy
 * because they need the intent, the context or link, and link must be assigned before measure or
 * heatSteps is first read. A permission answer flows through onPermissionsResult, which updates
 * the asking and microphone flags, writes a step to the tech log, raises notices and then opens
 * the engine.
 */
package com.alrerix.android.meeting

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.diagnostics.TechLog
import java.util.LinkedHashMap

/** The meeting room screen. */
class MeetingRoomActivity : ComponentActivity() {

  /**
   * Being lateinit, link must be assigned before measure or heatSteps is read, or the read throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var link: MeetingLink

  /** The name shown for the owner; the one passed in, unless it is blank. */
  private val guestName: String by lazy {
    // A missing or blank extra becomes null before GuestName.pick sees it; the lazy delegate
    // defers reading intent until first use rather than construction.
    GuestName.pick(this, intent.getStringExtra("meeting_name")?.takeIf { it.isNotBlank() })
  }

  /**
   * Every field below follows the same pattern: writing through the property replaces the state's
   * value and notifies Compose readers. The stage starts at OPENING.
   */
  private val viewState = mutableStateOf(MeetingView(MeetingStage.OPENING))
  private var view: MeetingView
    get() = viewState.value
    set(v) {
      viewState.value = v
    }

  private val askingState = mutableStateOf(false)
  private var asking: Boolean
    get() = askingState.value
    set(v) {
      askingState.value = v
    }

  /**
   * isInPictureInPictureMode exists only from API 26, and the && short-circuit keeps older devices
   * from calling it, so there inPip always starts false.
   */
  private val inPipState = mutableStateOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      isInPictureInPictureMode)
  private var inPip: Boolean
    get() = inPipState.value
    set(v) {
      inPipState.value = v
    }

  private val levelState = mutableStateOf(RoomLevel.CLEAR)
  private var level: RoomLevel
    get() = levelState.value
    set(v) {
      levelState.value = v
    }

  private val sheetState = mutableStateOf(RoomSheet.NONE)
  private var sheet: RoomSheet
    get() = sheetState.value
    set(v) {
      sheetState.value = v
    }

  private val originalState = mutableStateOf(true)
  private var original: Boolean
    get() = originalState.value
    set(v) {
      originalState.value = v
    }

  /** Closed captions. */
  private val captionsState = mutableStateOf(false)
  private var captions: Boolean
    get() = captionsState.value
    set(v) {
      captionsState.value = v
    }

  /** Photos saved this meeting. */
  private val photosState = mutableStateOf(0)
  private var photos: Int
    get() = photosState.value
    set(v) {
      photosState.value = v
    }

  /** Whether the owner asked to see the bar. */
  private val ownBarState = mutableStateOf(true)
  private var ownBar: Boolean
    get() = ownBarState.value
    set(v) {
      ownBarState.value = v
    }

  private val barForPanelState = mutableStateOf(false)
  private var barForPanel: Boolean
    get() = barForPanelState.value
    set(v) {
      barForPanelState.value = v
    }

  /** The audio output in use, and the ones available. */
  private val outputState = mutableStateOf(AudioOutput.SPEAKER)
  private var output: AudioOutput
    get() = outputState.value
    set(v) {
      outputState.value = v
    }
  /**
   * The available outputs start as just SPEAKER, matching the initial output.
   */
  private val outputsState = mutableStateOf(setOf(AudioOutput.SPEAKER))
  private var outputs: Set<AudioOutput>
    get() = outputsState.value
    set(v) {
      outputsState.value = v
    }

  /** What the owner wrote down. */
  private val notesState = mutableStateOf("")
  private var notes: String
    get() = notesState.value
    set(v) {
      notesState.value = v
    }

  /** The turns of the meeting so far, in order. */
  private val turnsState = mutableStateOf<List<RoomTurn>>(emptyList())
  private var turns: List<RoomTurn>
    get() = turnsState.value
    set(v) {
      turnsState.value = v
    }

  /** The phrase being heard and not yet final. */
  private val liveLineState = mutableStateOf("")
  private var liveLine: String
    get() = liveLineState.value
    set(v) {
      liveLineState.value = v
    }

  /** Whether a question is on its way to the AI. */
  private val askingAiState = mutableStateOf(false)
  private var askingAi: Boolean
    get() = askingAiState.value
    set(v) {
      askingAiState.value = v
    }

  /** The language the room is spoken in. */
  private val languageState = mutableStateOf("")
  private var language: String
    get() = languageState.value
    set(v) {
      languageState.value = v
    }

  /** The language the owner reads. */
  private val targetState = mutableStateOf("")
  private var target: String
    get() = targetState.value
    set(v) {
      targetState.value = v
    }

  /** Number of phrases translated. */
  private val translatedState = mutableStateOf(0)
  private var translated: Int
    get() = translatedState.value
    set(v) {
      translatedState.value = v
    }

  /** Whether speakers are told apart. */
  private val speakersState = mutableStateOf(false)
  private var speakers: Boolean
    get() = speakersState.value
    set(v) {
      speakersState.value = v
    }

  /** Whether a summary is made of what was said. */
  private val summaryState = mutableStateOf(false)
  private var summary: Boolean
    get() = summaryState.value
    set(v) {
      summaryState.value = v
    }

  /** The folder the next note lands in. */
  private val folderState = mutableStateOf("")
  private var folder: String
    get() = folderState.value
    set(v) {
      folderState.value = v
    }

  /** Whether the note title is fixed. */
  private val noteFixedState = mutableStateOf(false)
  private var noteFixed: Boolean
    get() = noteFixedState.value
    set(v) {
      noteFixedState.value = v
    }

  private val noteTitleState = mutableStateOf("")
  private var noteTitle: String
    get() = noteTitleState.value
    set(v) {
      noteTitleState.value = v
    }

  /** Folders to choose from. */
  private val foldersState = mutableStateOf<List<Pair<String, String>>>(emptyList())
  private var folders: List<Pair<String, String>>
    get() = foldersState.value
    set(v) {
      foldersState.value = v
    }

  /** The capture store. */
  private val store: CaptureStore by lazy { CaptureRuntime.get(this).store }

  /** Index of the notice on screen. */
  private val noticeIndexState = mutableStateOf(0)
  private var noticeIndex: Int
    get() = noticeIndexState.value
    set(v) {
      noticeIndexState.value = v
    }

  private val outState = mutableStateOf(false)
  private var out: Boolean
    get() = outState.value
    set(v) {
      outState.value = v
    }

  /**
   * NO_JOINED is only the starting reason, held until something assigns another.
   */
  private val outReasonState = mutableStateOf(RoomNotice.NO_JOINED)
  private var outReason: RoomNotice
    get() = outReasonState.value
    set(v) {
      outReasonState.value = v
    }

  /** Whether the recording has ended. */
  private val recordingEndedState = mutableStateOf(false)
  /**
   * Unlike the other fields, this one is internal, so code elsewhere in the module can read and
   * set it, still through the backing state.
   */
  internal var recordingEnded: Boolean
    get() = recordingEndedState.value
    set(v) {
      recordingEndedState.value = v
    }

  private val pausedState = mutableStateOf(false)
  private var paused: Boolean
    get() = pausedState.value
    set(v) {
      pausedState.value = v
    }

  private val sessionStoppedState = mutableStateOf(false)
  private var sessionStopped: Boolean
    get() = sessionStoppedState.value
    set(v) {
      sessionStoppedState.value = v
    }

  /** Whether the microphone permission was refused. */
  private val micDeniedState = mutableStateOf(false)
  private var micDenied: Boolean
    get() = micDeniedState.value
    set(v) {
      micDeniedState.value = v
    }

  private val liveState = mutableStateOf(MeetingLive())
  private var live: MeetingLive
    get() = liveState.value
    set(v) {
      liveState.value = v
    }

  /** Notices this room raised itself, in the order they came. */
  private val own = LinkedHashMap<RoomNotice, Long>()

  /** Version of the own notices, to trigger a redraw. */
  private val ownVersionState = mutableStateOf(0)
  /**
   * Because own is a plain LinkedHashMap and not snapshot state, changing it alone redraws
   * nothing; this counter must be bumped after each change for readers to update.
   */
  private var ownVersion: Int
    get() = ownVersionState.value
    set(v) {
      ownVersionState.value = v
    }

  /** Steps of the entry, written to the tech log. */
  private val trail = EntryTrail { message ->
    TechLog.i("meeting", message)
  }

  /** The entry measure for this platform, or null when it could not be made. */
  private val measure: EntryMeasure? by lazy {
    // Any exception from building EntryMeasure or its store is logged as a warning and yields
    // null, so callers must handle null; lazy caches that null, so construction is never retried.
    try {
      EntryMeasure(link.platform, EntryMeasure.store(this))
    } catch (e: Exception) {
      TechLog.w("usage", "meeting entry measure not made", e)
      null
    }
  }

  /**
   * Recomputed on every read from link.platform; true only for MEET.
   */
  private val heatSteps: Boolean get() = link.platform == MeetingPlatform.MEET

  /**
   * Handles the answer to a permission request; the order of steps below decides which notices
   * appear.
   */
  private fun onPermissionsResult(result: Map<String, Boolean>) {
    // Cleared first, so the screen stops showing a pending request whatever the answer.
    asking = false
    // Taken from granted(), the permission as it now stands, not from the result map.
    micDenied = !granted("android.permission.RECORD_AUDIO")
    // Logs both permissions as 1 or 0; a granted microphone with a refused camera gives "mic=1
    // camera=0".
    trail.step(
        "permissions answered",
        "mic=${if (!micDenied) 1 else 0} camera=${if (granted("android.permission.CAMERA")) 1 else 0}",
    )
    // Only an entry that is exactly true counts; a missing key is treated as not granted.
    val mic = result["android.permission.RECORD_AUDIO"] == true
    // PERMISO_DADO is raised only when the answer and the current state both grant the microphone
    // and this room had already raised SIN_MICRO, so a first grant with no earlier notice raises
    // nothing.
    if (mic && !micDenied && own.containsKey(RoomNotice.SIN_MICRO)) {
      raise(RoomNotice.PERMISO_DADO)
    }
    // A refused microphone raises MICRO_SIN_PERMISO with forMs set to 7_000, that is 7 seconds.
    if (micDenied) raise(RoomNotice.MICRO_SIN_PERMISO, forMs = 7_000)
    // The engine is opened whatever the answer.
    openEngine()
  }

}
