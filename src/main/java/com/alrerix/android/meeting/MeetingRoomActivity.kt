/*
 * A JSON reader that turns missing, null or blank strings into null, and a back step that falls
 * back to reloading.
 */
package com.alrerix.android.meeting

import android.Manifest
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.SensorPrivacyManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.capture.LiveText
import com.alrerix.android.capture.LiveTextLoss
import com.alrerix.android.capture.LiveTurn
import com.alrerix.android.capture.MeetingMarks
import com.alrerix.android.capture.MeetingNoteMarks
import com.alrerix.android.capture.PageMeetings
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.capture.TransmissionHold
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.TranslateClient
import com.alrerix.android.system.AppReturn
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.AppSettings
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NoticeHost
import com.alrerix.android.ui.languageName
import com.alrerix.android.ui.spokenLanguageName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The string under [name], or null when it is missing, null or blank. */
fun JSONObject.code(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

/** Goes back in the meeting page; when that is not possible, calls [reload]. True when it went back. */
fun returnToMeeting(engine: MeetingEngine?, reload: () -> Unit): Boolean {
    val back = engine?.goBack() == true
    if (!back) reload()
    return back
}

/*
 * Holds the state of one meeting screen. Plain fields keep internal bookkeeping, and Compose
 * snapshot state (mutableStateOf) holds values the UI reads, so writing them triggers
 * recomposition. Helpers that need the activity itself or its intent are built lazily. Delayed
 * work runs through one main-thread Handler and Runnables kept in fields, so a pending step can be
 * posted and later cancelled by passing the same instance. The companion object keeps timings,
 * intent extra keys, notice groupings, the severity order and a per-thread clock formatter.
 */

/*
 * Runs the meeting room screen. An engine listener parses raw page messages into events and
 * replays them on the main thread, where they update the audio meters, keep the page's own control
 * bar opposite to ours and feed the watch. A self-reposting one-second tick reads the watch's view
 * and drives entry, naming, stage changes, periodic logs and meter decay, then publishes the
 * state. Most fields are Compose state, so writing them redraws the UI. `link` must be assigned
 * before `watch` or `accountTrial` is first read, because both are lazy and read it.
 */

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

/*
 * Opens the meeting room for the link passed in the intent, or hands over to the app and closes
 * when the link does not parse. Before any UI is shown, onCreate restores the passcode, draft note
 * and remembered choices for this link, records how the room was opened in the entry trail, and
 * sets the shared VirtualMeeting state. It then builds the Compose screen and starts collectors
 * for requests, live text and capture state. Last, it either shows a paused notice or calls begin.
 * begin asks for any missing permissions, and the permission callback opens the engine.
 */

/*
 * Runs the meeting room screen and settles a recording cut off from an earlier meeting.
 * cutRecording reads the last meeting's session and asks RecentsReentry whether it was
 * interrupted; reenterCut and keepCut then send it on to its note, and saveStranded does the same
 * on exit through finishCut. onItsWay is shared by the reading and exit paths to tell whether
 * delivery is already done or under way. Notes that would be lost are kept as drafts through
 * keepOrphanNotes and keepNotes. Store work in reenterCut and keepCut runs on Dispatchers.IO, and
 * in saveStranded on a background thread.
 */

/*
 * Hosts a meeting room as a Compose screen that rebuilds its model from the capture service's
 * state and the activity's own fields on every recomposition. The call video is an Android view
 * made by attach, tied to the current engine, and is the only thing shown in picture-in-picture.
 * Otherwise the room screen, its notice bar and sheets, an optional assistant sheet and the in-app
 * notice host are stacked in one Box, with all room actions routed through act.
 */

/*
 * Hosts a meeting's page inside this screen, moves the person through entry into the room and
 * records the meeting once they are inside. openEngine builds the page engine and opens the link.
 * reopen and reopenClean close the page and open it again, waiting out the pause a closed Gecko
 * page needs; for Meet, reopenClean first clears site data and gives up waiting after a timeout.
 * entered starts the capture service through startRecording, which polls on the main handler until
 * a session id appears and then passes it to recordingStarted. After that, checkRecording follows
 * the session's state, and model gathers all this state into one MeetingRoomModel for the screen.
 */

/*
 * The activity side of a meeting room: on each new meeting view it logs what the microphone and
 * phone report, raises or drops its own notices, and decides what follows the meeting's end. Each
 * notice it shows gets its text arguments written into ownArgs before raise is called, and own and
 * ownDismissed record what is up. Log lines pass through micLines, which decides per key whether a
 * line is written. Device readings in phone() drive the heat steps, which heatNotice turns into
 * the CALOR notice.
 */

/*
 * Runs the meeting room. It turns the recording service state and the page view into notices and a
 * live status snapshot, publishes them on MeetingBus, and keeps the picture-in-picture window
 * current. serviceNotices feeds the room's own notices through raise and drop; notices merges them
 * with the view's notices, and shownNotice picks one by noticeIndex for publish. Finish requests
 * from the bus (answer) and from the intent (roomAsk) both go through askFinish, which drops a
 * duplicate that arrives by the other path. act maps each RoomAct onto a sheet change, a page
 * command to engine or local state.
 */

/*
 * Runs the meeting room screen. It sends commands to an embedded meeting page and keeps a
 * CaptureService recording in step with the room. Recording state is held in recordingId,
 * recordingEnded and paused. Pause, resume and stop reach the service as intent actions, and a
 * resume waits until the room stage is INSIDE. Notes are written to the recording once one exists
 * and to MeetingDraft otherwise, with notesSaved holding the last text stored. Notice buttons are
 * routed through noticeAction, and ending the meeting for everyone either gets an answer from the
 * page or is settled by an eight-second timer.
 */

/*
 * Runs a meeting room screen around an engine object and ties it to the capture service, the
 * system picture-in-picture window and notifications posted while the room is hidden. Lifecycle
 * callbacks keep the flags stopped, inPip, exitingPip and leaving, and every exit path reads them
 * to choose between handing the recording to the app, stopping it here, or just closing. Leaving
 * always runs in one order: notes and stranded data are saved, leaving is set, closeEngine clears
 * notices, callbacks and shared meeting state, and then finish ends the activity. Network and
 * microphone watchers post their events to the main handler, so the watch object is only touched
 * on the main thread.
 */

/*
 * Runs the screen for a meeting started from a MeetingLink, reading its link, note, language, name
 * and reentry flag from intent extras built by the companion. watchDevices registers an audio
 * device callback on the main thread that refreshes the output list and the current output, and
 * raises timed notices only while the stage is INSIDE. Mute state is delegated to
 * PageAudio.shared, and the companion also maps decibel levels for a meter and reopens a running
 * meeting.
 */
class MeetingRoomActivity : ComponentActivity() {

    /**
     * Starts null; because it is snapshot state, composables that read it recompose when an engine
     * is assigned or cleared.
     */
    private var engine by mutableStateOf<MeetingEngine?>(null)

    private val text = MeetingText()

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread; internal lets
     * other classes in the module post to it.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * translations is a helper held by val and is not observed; only translated below is snapshot
     * state the UI can react to.
     */
    private val translations = TurnTranslations()
    private val streamed = StreamTranslations()
    /**
     * Plain var: replacing this list does not notify Compose, unlike turns.
     */
    private var streamFinals: List<LiveTurn> = emptyList()

    /**
     * Counts how often the page showed its bar while ours was on. It is only ever incremented.
     */
    private var barHiddenAgain = 0

    /**
     * Consecutive ticks with the camera off. Any tick with the camera on resets it to 0.
     */
    private var cameraOffLooks = 0

    /**
     * True only for the MEET platform when MeetAccountTrial.on says so. The lazy delegate computes
     * it once, on first read.
     */
    private val accountTrial by lazy { link.platform == MeetingPlatform.MEET && MeetAccountTrial.on(this) }

    /**
     * The two flags passed to watchOf are both false while the account trial is on.
     */
    internal val watch by lazy { watchOf(link.platform, micSwitch(), !accountTrial, !accountTrial) }

    // Far in the past, so the first translation is never held back.
    private var translationSentAt = -4611686018427387904L

    private var outReason by mutableStateOf<RoomNotice?>(null)

    private val stages = StageSteps()

    /**
     * Start at -120 dB. The listener only raises these peaks through maxOf, so they keep the
     * loudest level heard.
     */
    private var othersPeakDb = -120.0f

    private var micPeakDb = -120.0f

    private var notesSaved = ""

    private val trail = EntryTrail(::now) { line -> TechLog.i("meeting", line) }

    private val listener = object : MeetingEngine.Listener {
        override fun message(raw: String) {
            // Lines EntryTrail claims are logged even when they parse to no events.
            if (EntryTrail.mine(raw)) {
                main.post { trail.page(raw) }
            }
            val events = MeetingMessages.read(raw, PageAudio.shared)
            // When a message yields no events, nothing is posted to the main thread.
            if (events.isEmpty()) {
                return
            }
            // All event handling runs on the main looper, so the fields here are only written from
            // that thread.
            main.post {
                val now = now()
                trail.heard()
                for (event in events) {
                    trail.event(event)
                    if (event is MeetingEvent.Level) {
                        if (event.voice == Voice.OTHERS) {
                            othersPeakDb = maxOf(othersPeakDb, event.db)
                            // The meter value is overwritten by each level event and decayed by
                            // the tick. For example, 1.0 becomes 0.6 and then 0.36 over two silent
                            // ticks.
                            levels.others = meter(event.db)
                        } else {
                            micPeakDb = maxOf(micPeakDb, event.db)
                            levels.mic = meter(event.db)
                        }
                    }
                    if (event is MeetingEvent.PageUi && event.muted != null) {
                        pageMuted(event.muted == true || event.hostMuted)
                    }
                    // Fires when the page reports its bar in the same state as ours while the
                    // leave control is present. The command then sets the page bar to the opposite
                    // of ownBar.
                    if (event is MeetingEvent.PageUi && event.originalBar == ownBar
                        && event.controls.contains(PageControl.LEAVE)
                    ) {
                        if (ownBar) {
                            barHiddenAgain++
                            // Logged only on powers of two, so a stubborn page does not flood the log.
                            if (Integer.bitCount(barHiddenAgain) == 1) {
                                TechLog.i("meeting", "page bar on screen while ours is on: asked to hide it again n=$barHiddenAgain")
                            }
                        }
                        engine?.command(PageCommands.bar(!ownBar))
                    }
                    if (event is MeetingEvent.ShareAsked) {
                        raise(RoomNotice.COMPARTIR, 7000L)
                    }
                    if (event is MeetingEvent.TapResult) {
                        // A non-null outcome means the end-for-all attempt is settled.
                        val outcome = endingForAll.answered(event.control, event.ok)
                        if (outcome != null) {
                            endForAllAnswered(outcome)
                        }
                    }
                    if (event is MeetingEvent.TapResult && event.control == PageControl.MUTE && !event.ok) {
                        micTouch.refused()
                    }
                    if (event is MeetingEvent.Unmuted && event.result == Unmute.NO_BUTTON && ownBar) {
                        // Without a usable page mic button, the page's own bar is brought back.
                        showOriginalBar(true, "activar could not use the microphone button")
                    }
                    watch.on(event, now)
                    if (event is MeetingEvent.JoinAsked && event.guest) {
                        GuestName.remember(this@MeetingRoomActivity, event.name)
                    }
                    // A screen code that maps to an entry notice runs the tick at once. Removing
                    // the pending tick first keeps a single tick chain instead of starting a
                    // second one.
                    if (event is MeetingEvent.Screen && MeetingWatch.entryNotice(event.code) != null) {
                        main.removeCallbacks(tick)
                        main.post(tick)
                    }
                }
            }
        }

        override fun gone() {
            main.post {
                TechLog.w("meeting", "page gone stage=${watch.stageName} ${watch.endLine(now())}")
                watch.on(MeetingEvent.EngineGone, now())
            }
        }
    }

    private val tick = object : Runnable {
        private var deliveryAt = 0L
        private var phoneAt = 0L

        override fun run() {
            // Returning before the final postDelayed ends the loop for good.
            if (leaving) {
                return
            }
            val now = now()
            val micGranted = granted("android.permission.RECORD_AUDIO")
            watch.on(MeetingEvent.MicPermission(micGranted), now)
            // micDenied stays true until a later tick finds the permission granted, which raises
            // PERMISO_DADO once.
            if (micDenied && micGranted) {
                micDenied = false
                raise(RoomNotice.PERMISO_DADO)
            }
            watch.on(
                MeetingEvent.InSight((!stopped || inPip) && getSystemService(PowerManager::class.java).isInteractive),
                now,
            )
            for (line in watch.requestLines()) {
                trail.step(line)
            }
            if (watch.takeCleanRetry()) {
                reopenClean(true)
            }
            openAgain?.takeIf { watch.mayOpenAgain(now) }?.let { reopen(it) }
            val view = watch.view(now)
            trail.look(view)
            if (pageAsked) {
                measure?.look(view.stage, view.entryStep, notices(), view.audioCarries)
            }
            logMic(view, now)
            // Both timestamps are taken on the first tick that meets their condition and never
            // moved after that.
            if ((view.stage == MeetingStage.LOBBY || view.entryStep == EntryStep.ADMIT) && lobbyAt < 0L) {
                lobbyAt = now
            }
            if (view.entryStep != null && entryAt < 0L) {
                entryAt = now
            }
            // A name the watch asked for takes priority over guestName. sendName runs only in the
            // ENTRY stage when the watch lets the name be taken; otherwise the person is asked.
            val askedName = watch.askedName ?: guestName
            if (view.stage == MeetingStage.ENTRY && watch.takeName(now, askedName != null)) {
                sendName(askedName)
            } else {
                askForThePerson(now)
            }
            // stages.take returns a step only on a transition, so entered and ended are not
            // repeated on every tick.
            when (stages.take(view.stage)) {
                StageStep.ENTERED -> entered(now)
                StageStep.ENDED -> ended(view)
                null -> {}
            }
            if (view.notices.contains(RoomNotice.BARRA_ORIGINAL) && ownBar) {
                showOriginalBar(true, "two taps did not answer")
            }
            this@MeetingRoomActivity.view = view
            // The flag is cleared before resume() so the resume happens once per request.
            if (view.stage == MeetingStage.INSIDE && VirtualMeeting.resumeWhenInside) {
                VirtualMeeting.resumeWhenInside = false
                resume()
            }
            // phoneAt starts at 0, so phone() runs on the first tick and then at least 10 s apart.
            if (now - phoneAt >= 10000L) {
                phoneAt = now
                phone()
            }
            cameraOffLooks = if (view.cameraOn) 0 else cameraOffLooks + 1
            if (heatSteps) {
                heatNotice()
            }
            // deliveryAt is set on the first tick. After that, delivery is logged in whole seconds
            // about every 60 s. For example, 61000 ms gives 61.
            if (deliveryAt == 0L) {
                deliveryAt = now
            }
            if (now - deliveryAt >= 60000L) {
                logDelivery((now - deliveryAt) / 1000L)
                deliveryAt = now
            }
            firstVoice(view, now)
            answerSigues(now)
            expireOwn(now)
            checkRecording()
            // Meters decay by 40% each tick, so they fall back toward zero when no level events
            // arrive.
            levels.others = levels.others * 0.6f
            levels.mic = levels.mic * 0.6f
            publish()
            main.postDelayed(this, 1000L)
        }
    }

/** The meeting room screen. */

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

  private val levelState = mutableStateOf(RoomLevel.FULL)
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
  private val languageState = mutableStateOf<String?>(null)
  private var language: String?
    get() = languageState.value
    set(v) {
      languageState.value = v
    }

  /** The language the owner reads. */
  private val targetState = mutableStateOf<String?>(null)
  private var target: String?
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
  private val folderState = mutableStateOf<String?>(null)
  private var folder: String?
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

  private val noteTitleState = mutableStateOf<String?>(null)
  private var noteTitle: String?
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


/**
 * The meeting screen: opens the room for one meeting link, restores its draft
 * note and remembered choices, and starts the engine once permissions allow.
 */

    /**
     * Registered as a field because launchers must be registered before the activity starts. The
     * callback opens the engine whatever was granted or denied.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onPermissionsResult(it)
        }
    private lateinit var layout: PageLayout
    private var savedPasscode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clearOutsideNotices()
        // Without a valid link there is nothing to join: hand over to the app and close.
        val parsed = MeetingLink.parse(intent.getStringExtra("meeting_link"))
        // On this path link stays unassigned, so onCreate must return before anything below reads
        // it.
        if (parsed == null) {
            // runCatching logs a failed launch, so the activity still finishes.
            runCatching { startActivity(AppReturn.intent(this)) }
                .onFailure { TechLog.e("meeting", "app not opened from a meeting notice", it) }
            finish()
            return
        }
        link = parsed
        // A saved passcode only counts for the same meeting link.
        savedPasscode = LastMeeting.read(this)?.let { last ->
            if (last.url == parsed.url) last.passcode else null
        }
        // A draft of this link goes back into the notes; one of another link
        // is saved as a note of its own.
        MeetingDraft.read(this)?.let { (url, written) ->
            if (url == parsed.url) {
                notes = written
            } else {
                // The draft keeps its own link's platform when that url parses. Otherwise it falls
                // back to the current link's platform.
                MeetingDraft.toNote(applicationContext, url, written.trim(), MeetingLink.parse(url)?.platform ?: parsed.platform)
            }
        }
        // An account trial forces pointOnEveryScreen on a copy of the platform layout.
        layout = PageLayout.of(parsed.platform).let { base ->
            if (accountTrial) {
                base.copy(keepsAccount = true)
            } else base
        }
        // Records how the room was opened.
        MeetAccountTrial.inMeeting = false
        EntryTrail.current = trail
        trail.room(
            link = parsed,
            engine = layout.engine,
            mic = granted(Manifest.permission.RECORD_AUDIO),
            camera = granted(Manifest.permission.CAMERA),
            notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(Manifest.permission.POST_NOTIFICATIONS),
            restored = savedInstanceState != null,
            version = "0.364.0",
            account = accountTrial,
        )
        VirtualMeeting.open = true
        VirtualMeeting.resumeWhenInside = false
        muted = false
        VirtualMeeting.link = parsed
        // Choices remembered for this meeting link, if any.
        val remembered = MeetingChoices.read(this, parsed.url)
        // A language passed with the intent wins over the remembered one.
        val requested = intent.getStringExtra("meeting_language")
            ?.takeIf(String::isNotBlank)
        // A blank extra such as "" becomes null through takeIf, so the remembered language is
        // used.
        language = requested ?: remembered?.code("language")
        target = remembered?.code("target")
        translations.retarget(target)
        // The note is fixed when the intent carries a meeting_note extra, even an empty one, or
        // when a note was remembered.
        noteFixed = intent.getStringExtra("meeting_note") != null ||
            remembered?.code("note") != null
        folder = remembered?.code("folder")
        loadFolders()
        readNote()
        speakers = remembered?.optBoolean("diarization") ?: false
        // A remembered "summary" key wins, even when it is false. With no key, or nothing
        // remembered, the app setting applies.
        summary = remembered?.let { if (it.has("summary")) it.optBoolean("summary") else null }
            ?: AppSettings.meetingSummary
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The !! throws if the system returns no AudioManager.
        val audio = getSystemService(AudioManager::class.java)!!
        outputs = MeetingOutput.available(audio)
        output = MeetingOutput.current(audio)
        setContent { Room() }
        onBackPressedDispatcher.addCallback(this) { back() }
        watchNetwork()
        watchSystemMic()
        watchDevices()
        // These collectors run in lifecycleScope and stop when the activity is destroyed.
        lifecycleScope.launch { MeetingBus.requests.collect(AnswerCollector(this@MeetingRoomActivity)) }
        lifecycleScope.launch { LiveMeetingStream.display.collect(LiveTextCollector(this@MeetingRoomActivity)) }
        lifecycleScope.launch {
            CaptureService.state.collect(CaptureStateCollector(this@MeetingRoomActivity))
        }
        // A paused platform returns before the tick is posted and before begin, so no permissions
        // are requested.
        if (MeetingSwitch.paused(this, parsed.platform)) {
            trail.step("meeting switched off for this platform")
            raise(RoomNotice.PAUSADA)
            return
        }
        main.post(tick)
        if (savedInstanceState != null) {
            // After a restore, a cut recording is looked up off the main thread first.
            lifecycleScope.launch {
                // Only the lookup runs on IO. The assignment and the checks below run back on the
                // main thread.
                interrupted = withContext(Dispatchers.IO) { CutRecordingAction(this@MeetingRoomActivity)() }
                if (interrupted != null) trail.step("waits for the answer about a cut recording")
                // begin(true) marks the room as restored, so no permission prompt is shown.
                if (interrupted != null) raise(RoomNotice.DESDE_RECIENTES) else begin(true)
            }
        } else {
            begin(false)
        }
    }

    /** Asks for the missing permissions, or opens the engine. */
    private fun begin(restored: Boolean) {
        val missing = buildList {
            if (!granted(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (!granted(Manifest.permission.CAMERA)) add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !granted(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // A restored room opens the engine even with permissions missing. For example, if only the
        // camera is missing after a restore, openEngine is called directly.
        if (missing.isNotEmpty() && !restored) {
            asking = true
            trail.step("permissions asked", "n=${missing.size}")
            permissions.launch(missing.toTypedArray())
        } else {
            openEngine()
        }
        // This runs right after the permission request is launched, without waiting for its
        // result.
        roomAsk(intent)
    }

    /** What RecentsReentry makes of the last meeting's recording; null when the store can't be read. */
    internal suspend fun cutRecording(): String? {
        return try {
            val runtime = CaptureRuntime.initialize(this)
            val reading = LastMeeting.read(this)
            val sessionId = reading?.sessionId
            // runCatching turns a missing or unreadable session into a null state instead of
            // failing the whole read; with no sessionId the store is not queried.
            val session = sessionId?.let { runCatching { runtime.store.get(it) }.getOrNull() }
            // recordedSaved is false when there is no sessionId, so onItsWay is never called with
            // null.
            RecentsReentry.interrupted(
                reading,
                link.url,
                serviceSession = CaptureService.state.value.sessionId,
                state = session?.state,
                finished = sessionId != null && onItsWay(sessionId),
            )
        } catch (error: Exception) {
            // Any exception, including one from CaptureRuntime.initialize, ends as null, the
            // "store can't be read" result.
            TechLog.e("meeting", "cut recording not read", error)
            null
        }
    }

    /** Whether this id is a row whose delivery has either finished or is finishing itself. */
    private fun onItsWay(id: String): Boolean {
        val ui = CaptureUiRepository.open(this)
        val row = ui.local.dao.row(id)
        // optString returns an empty string for a missing key, so metadata without deliveredNote
        // falls through. JSONObject throws if metadata is not valid JSON.
        if (row != null && JSONObject(row.metadata).optString("deliveredNote").isNotBlank()) {
            return true
        }
        // Any transcribe operation not in "failed" counts, so a queued one gives true while a lone
        // failed one gives false.
        return ui.local.dao.operations(id).any {
            it.command == "transcribe" && it.state != "failed"
        }
    }

    // On exit, a recording this screen no longer shares with the live service is checked on a
    // background thread and, when left stranded, sent on to its transcription.
    private fun saveStranded(audioOnly: Boolean) {
        val saved = recordingId
        // Skips audio-only recordings and a session the live service still owns, since that one is
        // not stranded.
        if (saved == null || audioOnly || CaptureService.state.value.sessionId == saved) return
        BackgroundWork.thread(
            applicationContext,
            "meeting",
            "alrerix-meeting-exit",
            {
                tr(
                    "Lo grabado en la reunión está a salvo en Grabaciones. " +
                        "Transcríbelo desde ahí.",
                    "What was recorded in the meeting is safe in Recordings. " +
                        "Transcribe it from there.",
                )
            },
        ) {
            // A failed read leaves the state and pause reason null for strandedAtExit.
            val id = runCatching {
                CaptureRuntime.get(this@MeetingRoomActivity).store.get(saved)
            }.getOrNull()
            // Reads the live session again on the background thread, since it may have changed
            // after the guard above.
            if (
                RecentsReentry.strandedAtExit(
                    recordingId = saved,
                    serviceSession = CaptureService.state.value.sessionId,
                    audioOnly = audioOnly,
                    state = id?.state,
                    reason = id?.pauseReason,
                    finished = onItsWay(saved),
                )
            ) {
                // Passes no note, so finishCut adds no "note" key.
                finishCut(saved, stranded = null)
            }
        }
    }

    /** Asks the window for its 60 Hz mode; a refusal is only logged. */
    private fun calmScreen() {
        try {
            val requested = MeetingDisplay.calm(window)
            // A false result is not logged; only a thrown RuntimeException is.
            if (requested) {
                TechLog.i("meeting", "screen asked for its 60 Hz mode")
            }
        } catch (error: RuntimeException) {
            TechLog.w("meeting", "screen pace not set", error)
        }
    }

    /** Keeps notes that RecentsReentry says would otherwise be lost as a draft note. */
    private fun keepOrphanNotes() {
        // A null result means there is nothing to keep, and no draft is written.
        val keep = RecentsReentry.orphanNotes(
            carried = recordingId != null && !recordingEnded,
            notes = notes,
            saved = notesSaved,
        ) ?: return
        val invited = link
        keepNotes(keep, invited.platform)
    }

    /** Hands notes to the drafts store under this meeting's link. */
    private fun keepNotes(text: String, platform: MeetingPlatform) {
        MeetingDraft.toNote(
            context = applicationContext,
            url = link.url,
            text = text,
            platform = platform,
        )
    }

    /** Continues the transcription of a cut recording, with the summary choice and an optional note. */
    internal fun finishCut(id: String, stranded: String?) {
        val ui = CaptureUiRepository.open(this)
        val session = CaptureRuntime.get(this).store.get(id)
        // When finishPayload yields null, the payload starts as {"deliver": true}.
        val finish = CaptureService.finishPayload(session) ?: JSONObject().put("deliver", true)
        // A choice recorded against this exact id wins over the app's summary setting.
        val chosen = MeetingChoices.forSession(this, id)
        if (chosen != null) {
            // When applyTo returns null, the app's summary setting is used, the same as when no
            // choice exists.
            if (MeetingChoices.applyTo(finish, chosen, keepNote = false) == null) {
                finish.put("summary", AppSettings.meetingSummary)
            }
        } else {
            finish.put("summary", AppSettings.meetingSummary)
        }
        // Only reenterCut-style callers with a note set it; saveStranded passes null.
        if (stranded != null) finish.put("note", stranded)
        ui.continueTranscription(id, finish)
    }

    /** Sends the cut recording to its note, then starts the room again on that note. */
    private fun reenterCut(id: String) {
        // The notice is dropped before the work starts, so it stays dropped even when the send
        // fails.
        drop(RoomNotice.DESDE_RECIENTES)
        lifecycleScope.launch {
            // On failure the user is told the audio is safe in Recordings and carried becomes
            // null, so the room still restarts, only without the note extras.
            val carried = try {
                withContext(Dispatchers.IO) { ReenterCutAction(this@MeetingRoomActivity, id)() }
            } catch (error: Exception) {
                TechLog.e("meeting", "cut recording not sent to its note", error)
                InAppNotices.show(
                    tr(
                        "Lo grabado antes está a salvo en Grabaciones. " +
                            "Transcríbelo desde ahí.",
                        "What was recorded before is safe in Recordings. " +
                            "Transcribe it from there.",
                    ),
                    error = true,
                )
                null
            }
            if (carried != null) {
                // Set before begin so the restored room finds the carried note in its intent.
                intent.putExtra("meeting_note", carried).putExtra("meeting_reentry", true)
                noteFixed = true
                MeetingNoteMarks.reentering(this@MeetingRoomActivity, carried)
            }
            begin(restored = true)
        }
    }

    /** Sends the cut recording to its note, then closes the meeting. */
    private fun keepCut(id: String) {
        drop(RoomNotice.DESDE_RECIENTES)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { KeepCutAction(this@MeetingRoomActivity, id)() }
            } catch (error: Exception) {
                TechLog.e("meeting", "cut recording not sent to its note", error)
                InAppNotices.show(
                    tr(
                        "Lo grabado antes está a salvo en Grabaciones. " +
                            "Transcríbelo desde ahí.",
                        "What was recorded before is safe in Recordings. " +
                            "Transcribe it from there.",
                    ),
                    error = true,
                )
            }
            // Runs after a failure too, once the notice is shown.
            closeMeeting(true)
        }
    }

    /**
     * Wraps roomContent in the app theme.
     */
    @Composable
    private fun Room() {
        AlrerixTheme {
            roomContent()
        }
    }


    /** Viewer volume state, provided to the room through LocalRoomLevels. */
    private val levels = RoomLevels()

    /**
     * Links the room to a capture session; while null, the elapsed time passed to the model stays
     * 0.
     */
    var recordingId: String? = null

    @Composable
    private fun roomContent() {
        // The theme is read in composition so the cover colour follows it.
        val cover = LocalNotesPalette.current.canvas.toArgb()
        val state by CaptureService.state.collectAsState()
        ownVersion // read so that changes recompose the room
        // Read once so the key and the view factory below see the same engine in this composition.
        val engineNow = engine

        // Elapsed time counts only while the capture session is this room's recording.
        val model = model(
            state.elapsed.takeIf {
                // Both ids must be non-null and equal: sessionId "a" with recordingId "a" passes
                // state.elapsed through, while "a" with "b", or both null, gives 0L.
                state.sessionId != null && state.sessionId == recordingId
            } ?: 0L
        )

        if (inPip) {
            // In the mini window only the call view is shown; no controls.
            if (engineNow != null) key(engineNow) {
                AndroidView(factory = { _: Context -> attach(engineNow, cover) }, modifier = Modifier)
            }
            // Returning here skips the LocalRoomLevels provider, the notice host and the assistant
            // sheet while in the mini window.
            return
        }

        CompositionLocalProvider(LocalRoomLevels provides levels) {
        Box {
            MeetingRoomScreen(
                model = model,
                act = ::act,
                page = { modifier ->
                    if (engineNow != null) key(engineNow) {
                        AndroidView(factory = { _: Context -> attach(engineNow, cover) }, modifier = modifier)
                    }
                },
                notice = { modifier ->
                    MeetingNoticeSlot(model.notice, link.platform, ::act, modifier)
                },
                sheets = {
                    MeetingRoomSheets(model = model, act = ::act)
                },
            )

            // Rendered after the room screen so it stacks over it.
            if (askingAi) {
                MeetingAssistantSheet(
                    link = link,
                    onDismiss = { askingAi = false },
                    openNote = { VirtualMeeting.noteToOpen = it; toApp(VirtualMeeting.AppAsk.NOTE) },
                    notice = {
                        MeetingNoticeSlot(
                            model.notice,
                            link.platform,
                            {
                                // For actions that closesAiFirst accepts, the assistant sheet is
                                // closed before act runs.
                                if (closesAiFirst(it)) askingAi = false
                                act(it)
                            },
                            compact = keyboardOpen(),
                        )
                    },
                )
            }

            NoticeHost(
                InAppNotices.host,
                modifier = if (askingAi) {
                    // With the assistant sheet open, notices move to the top, below the
                    // safe-drawing insets plus 88dp; otherwise they sit 96dp above the bottom.
                    Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 88.dp)
                } else {
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)
                },
            )
        }
        }
    }


    private var cleaning = false
    /**
     * Reason kept when a finished clear found it too soon to reopen; every reopen sets it back to
     * null.
     */
    private var openAgain: String? = null
    /**
     * Set once a page has been asked for; reopens and retries are only counted in measure after
     * that.
     */
    private var pageAsked = false
    /**
     * Makes entered start the recording at most once; nothing shown here sets it back.
     */
    private var recordingAsked = false
    /**
     * Read once by entered, which marks a re-entry in the recording and resumes it.
     */
    private var resumeOnEntry = false
    private var startFailed = false
    /** Panels the page reported it could not open: no longer offered. */
    private val failedPanels: MutableSet<PageControl> = mutableSetOf()
    /**
     * Time the recording last started; checkRecording ignores the session state for 5000 ms after
     * it. A negative value turns off this wait.
     */
    private var resumedAt = 0L
    /**
     * The three times below use -1 for not set; reopen and entered reset lobbyAt, and a reopen the
     * person asks for resets entryAt.
     */
    private var lobbyAt = -1L
    private var entryAt = -1L
    /** When a closed Gecko page may be replaced by the next one. */
    private var pageClosedAt = 0L

    /** Everything the screen asks of the state, each answer traceable to one place. */
    private fun model(elapsed: Long): MeetingRoomModel {
        // Progress exists only while an entry step is reported; the name is the one the page asked
        // for, or guestName if there is none.
        val progress =
            view.entryStep?.let { step ->
                EntryProgress(
                    step, view.entryTries, view.entryRefused, watch.askedName ?: guestName,
                    entryAt, view.micMeasured,
                )
            }
        // A panel the page could not open is remembered and left out of the offered controls.
        view.noticeArgs[RoomNotice.SIN_PANEL]?.firstOrNull()?.let { name ->
            PageControl.entries.firstOrNull { it.name == name }?.let { failedPanels.add(it) }
        }
        // A fixed note shows its own title. Otherwise the folder is looked up by id among the (id,
        // name) pairs: folder "b" in [("a","Work"),("b","Home")] shows "Home", and an unknown id
        // falls back to the new-note label.
        val folderName =
            if (noteFixed) {
                noteTitle ?: tr("Esta nota", "This note")
            } else {
                folders.firstOrNull { it.first == folder }?.second
                    ?: tr("Nota nueva", "New note")
            }
        val options = RoomOptions(
            destination = folderName,
            language = language?.let(::spokenLanguageName) ?: tr("Detectar", "Detect"),
            target = target?.let(::languageName),
            languageCode = language,
            targetCode = target,
            speakers = speakers,
            summary = summary,
            noteFixed = noteFixed,
            folderCode = folder,
            folders = folders,
        )
        // The page's panel bar counts only while the own bar is off. The passcode falls back to
        // the one saved earlier, and recording is on only between a reported session and its end.
        return MeetingRoomModel(
            platform = link.platform,
            stage = stage(),
            live = live,
            elapsedMs = elapsed,
            level = level,
            sheet = shownSheet(out, sheet),
            liveLine = liveLine,
            liveTranslated = shownLine(),
            turns = shownTurns(),
            notes = notes,
            captions = captions,
            original = original,
            chatUnread = view.chatUnread,
            photos = photos,
            isHost = view.isHost,
            ownBar = ownBar,
            barForPanel = barForPanel && !ownBar,
            joinLabel = view.joinLabel,
            again = view.again,
            entry = progress,
            controls = offeredControls(view.controls, failedPanels),
            panel = view.panel,
            notice = shownNotice(),
            meetingNumber = view.meetingNumber,
            passcode = view.passcode ?: savedPasscode,
            link = link.url,
            output = output,
            outputs = outputs,
            waitingSinceMs = waitingSince(lobbyAt, view.stage, view.entryStep),
            outReason = outReason,
            options = options,
            hasRecording = recordingId != null && !recordingEnded,
        )
    }

    /**
     * Order matters: the permission prompt wins, then being out, then the entry step. An ADMIT
     * step reads as lobby whatever the page stage is, and any other step except AUDIO reads as
     * opening. For example, AUDIO with stage INSIDE falls through and shows INSIDE, or
     * NOT_RECORDING once the recording has ended.
     */
    private fun stage(): RoomStage = when {
        asking -> RoomStage.PERMISSION
        out -> RoomStage.OUT
        view.entryStep == EntryStep.ADMIT -> RoomStage.LOBBY
        view.entryStep != null && view.entryStep != EntryStep.AUDIO -> RoomStage.OPENING
        // While the again state is ROOM, the screen shows opening whatever the page stage is.
        view.again == EntryAgain.ROOM ->
            RoomStage.OPENING
        else -> when (view.stage) {
            MeetingStage.OPENING -> RoomStage.OPENING
            MeetingStage.ENTRY -> RoomStage.ENTRY
            MeetingStage.LOBBY -> RoomStage.LOBBY
            MeetingStage.INSIDE ->
                if (recordingEnded) RoomStage.NOT_RECORDING else RoomStage.INSIDE
            MeetingStage.ENDED -> RoomStage.OUT
        }
    }

    /** Moves the engine's page here on [bg], covered with it until its first paint where the page supports that. */
    private fun attach(made: MeetingEngine, bg: Int): View {
        val page = made.view
        (page.parent as? ViewGroup)?.removeView(page)
        page.setBackgroundColor(bg)
        // The cover method is found by reflection, so a page without it stays as it is;
        // runCatching swallows any failure.
        runCatching {
            page.javaClass
                .getMethod("coverUntilFirstPaint", Int::class.javaPrimitiveType)
                .invoke(page, bg)
        }
        return page
    }

    private fun openEngine() {
        // No second page is made while one exists or while the room is being left.
        if (engine != null || leaving) return
        pageAsked = true
        engine = try {
            MeetingEngines.create(this, layout, listener)
        } catch (e: UnsupportedOperationException) {
            TechLog.e("meeting", "page engine too old", e)
            raise(RoomNotice.WEBVIEW_VIEJO)
            null
        } catch (e: Exception) {
            TechLog.e("meeting", "page engine unavailable", e)
            raise(
                if (link.platform == MeetingPlatform.MEET) RoomNotice.MOTOR_FALLA else RoomNotice.WEBVIEW_VIEJO,
            )
            null
        }
        // Meet with no page and no Gecko engine available also raises the no-engine notice.
        if (engine == null && link.platform == MeetingPlatform.MEET &&
            !MeetingEngines.available(EngineKind.GECKO)
        ) {
            raise(RoomNotice.SIN_MOTOR)
        }
        trail.step(if (engine == null) "page engine not made" else "page asked")
        engine?.open(link.url)
    }

    /** Shut the page; a Gecko page is given a moment before the next one may open. */
    private fun closePage() {
        val page = engine ?: return
        // reopen reads this mark and waits out whatever is left of the 700 ms before opening the
        // next page.
        if (layout.engine == EngineKind.GECKO) pageClosedAt = now() + 700L
        page.destroy()
        engine = null
    }

    /** Opens the page once the one closed before it has had its time to finish. */
    private val openLater: Runnable = Runnable {
        if (!leaving) {
            openEngine()
            pipShown = emptyList()
        }
    }

    internal fun reopen(why: String = "asked by the room") {
        trail.again(why)
        if (pageAsked) measure?.reopened()
        MeetAccountTrial.inMeeting = false
        closePage()
        openAgain = null
        lobbyAt = -1L
        ownBar = true
        barForPanel = false
        failedPanels.clear()
        barHiddenAgain = 0
        watch.on(MeetingEvent.Reopened, now())
        // The pending openLater is removed first so that two quick reopens cannot open two pages.
        // For example, a close at 1000 sets pageClosedAt to 1700, so a reopen at 1200 posts
        // openLater for 500 ms.
        main.removeCallbacks(openLater)
        val wait = pageClosedAt - now()
        if (wait > 0L) main.postDelayed(openLater, wait) else openEngine()
        // The view is read again so the model sees the Reopened event.
        view = watch.view(now())
    }

    /**
     * Opens the page again. For Meet, Google's site data is forgotten first unless
     * the account trial keeps it. [automatic] marks a retry we start ourselves.
     */
    private fun reopenClean(automatic: Boolean) {
        // Only automatic retries are counted, and not while a clear is already running.
        if (automatic && !cleaning && pageAsked) measure?.retried()
        if (link.platform != MeetingPlatform.MEET) {
            reopen()
            return
        }
        if (accountTrial) {
            reopen("asked from the refusal, google data kept for the account trial")
            return
        }
        // A clear that is running already ends in a reopen, so a second request is dropped.
        if (cleaning) return
        // A request from the person starts a new round and forgets when entry began; automatic
        // retries keep both.
        if (!automatic) {
            watch.newRound()
            entryAt = -1L
        }
        closePage()
        cleaning = true
        // Shared by the clear callback and the timeout, so whichever comes first reopens the page
        // and the other returns.
        val done = Ref.BooleanRef()
        // Forget Google's site data, then open again; stop waiting for it after a few seconds.
        main.postDelayed({
            if (!leaving) {
                MeetingSessions.clearGoogle(this) {
                    main.post { reopenWhenCleared(done, true) }
                }
            }
        }, 700L)
        // At 5700 ms, which is 5000 ms after the clear began at 700 ms, the page reopens even if
        // the clear never reported back.
        main.postDelayed({ reopenWhenCleared(done, false) }, 5700L)
        view = watch.view(now())
    }

    /** End a clear only once and open the page again only while the room is open. */
    private fun reopenWhenCleared(done: Ref.BooleanRef, forgot: Boolean) {
        if (done.element) return
        done.element = true
        cleaning = false
        if (leaving) return
        val why = when {
            forgot -> "google data forgotten first"
            else -> "google data not forgotten in time"
        }
        if (watch.mayOpenAgain(now())) {
            reopen(why)
        } else {
            // too soon to open again: keep the reason for later
            openAgain = why
        }
    }

    /** Sends the page the next entry step the watch allows at [now]. */
    private fun askForThePerson(now: Long) {
        // Only one command goes out per call. The first join comes first, then an entry tap, then
        // a join with the person's mute and camera choice; a later check is reached only when the
        // earlier ones give nothing.
        if (watch.takeFirstJoin(now)) {
            engine?.command(PageCommands.join(null, null))
            return
        }
        val control = watch.takeEntryTap(now)
        if (control != null) {
            engine?.command(PageCommands.tap(control))
            return
        }
        watch.takeJoin(now)?.let { asked ->
            engine?.command(PageCommands.join(asked.muted, asked.camera))
        }
    }

    private fun sendName(name: String?) {
        // A null name sends nothing, but the trail still records it as not sent.
        name?.let { engine?.command(PageCommands.name(it)) }
        trail.nameSent(name != null)
    }

    private fun entered(now: Long) {
        MeetAccountTrial.inMeeting = true
        insideAt = now
        lobbyAt = -1L
        // The recording starts on the first entry only, and never after it has ended.
        if (!recordingAsked && !recordingEnded) {
            recordingAsked = true
            startRecording()
        }
        if (MeetingDisplay.wanted(true, inPip)) calmScreen()
        if (heatSteps) {
            engine?.command(PageCommands.heat(heat.step))
            heatNotice(true)
        }
        if (resumeOnEntry) {
            resumeOnEntry = false
            // On re-entry the mark goes at the capture's current elapsed time, before resuming.
            recordingId?.let { id ->
                MeetingMarks.reentry(this, id, CaptureService.state.value.elapsed)
            }
            resume()
        }
    }

    private fun startRecording() {
        // Any earlier start-failure notice is cleared first, so that only this attempt's result is
        // shown.
        startFailed = false
        drop(RoomNotice.NO_ARRANCA)
        try {
            // Both checks throw IllegalStateException into the catch below. That blocks a second
            // capture and a start while the screen is below STARTED.
            check(CaptureService.state.value.sessionId == null) { "another capture is recording" }
            check(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "meeting screen not started" }
            LiveMeetingStream.translateNextPage(target)
            CaptureService.startFromUserAction(
                this,
                null,
                CaptureKind.MEETING,
                CaptureDestination(intent.getStringExtra("meeting_note"), "android-note"),
                CaptureOptions(intent.getStringExtra("meeting_language")),
                true,
            )
        } catch (e: Exception) {
            TechLog.e("meeting", "meeting recording not started", e)
            startFailed = true
            raise(RoomNotice.NO_ARRANCA)
            return
        }
        val asked = now()
        // Wait for the capture service to report its session, giving up after a while.
        main.postDelayed(object : Runnable {
            override fun run() {
                val sessionId = CaptureService.state.value.sessionId
                // Leaving the room stops the polling without raising a notice.
                if (leaving) return
                if (sessionId != null) {
                    recordingStarted(sessionId)
                    return
                }
                // With checks every 500 ms from 500 ms on, the check at 8000 ms is the 16th and
                // last before the start counts as failed.
                if (now() - asked >= 8000L) {
                    startFailed = true
                    raise(RoomNotice.NO_ARRANCA)
                    return
                }
                main.postDelayed(this, 500L)
            }
        }, 500L)
    }

    private fun recordingStarted(id: String) {
        recordingId = id
        // Clearing paused and stopped and setting resumedAt starts the 5000 ms wait in
        // checkRecording.
        paused = false
        sessionStopped = false
        resumedAt = now()
        LastMeeting.recordingStarted(this, link.url, id)
        LiveMeetingStream.translateInto(id, target)
        // A launch marked as re-entry puts its mark at time 0 of the new recording.
        if (intent.getBooleanExtra("meeting_reentry", false)) {
            MeetingMarks.reentry(this, id, 0L)
        }
        // Failing to tell the capture service that the page is inside is only logged and does not
        // stop the recording.
        try {
            startService(
                Intent(this, CaptureService::class.java)
                    .setAction("com.alrerix.android.capture.PAGE_INSIDE"),
            )
        } catch (e: Exception) {
            TechLog.w("meeting", "transmission not told the meeting started", e)
        }
        // Notes typed before the session existed are saved now that there is one.
        if (notes.isNotBlank()) saveNotes()
    }

    /** Follows the recording's session: paused by the person, stopped, or running again. */
    private fun checkRecording() {
        val recordingId = recordingId ?: return
        if (recordingEnded) return
        // A failed read counts as no session. That leaves paused unchanged and counts as not
        // stopped, so the notices below are dropped.
        val session = try {
            store.sessions.value.firstOrNull { it.id == recordingId }
        } catch (e: Exception) {
            null
        }
        val state = session?.state
        // For example, a start at 10000 is not judged until 15000.
        if (resumedAt < 0L || now() - resumedAt >= 5000L) {
            // A pause by the person shows as paused. A session that stops without such a pause
            // counts as stopped and raises a notice.
            if (session?.pauseReason == PauseReason.USER && state != CaptureState.RECORDING) {
                paused = true
            } else if (state == CaptureState.RECORDING) {
                paused = false
            }
            val stopped = state != null && state != CaptureState.RECORDING
            sessionStopped = stopped && !paused
            if (sessionStopped && !leaving) {
                raise(
                    if (MeetingPhone.read(this).freeBytes < 4000000L) {
                        RoomNotice.ESPACIO_LLENO
                    } else {
                        RoomNotice.NO_ARRANCA
                    },
                )
            } else if (!stopped) {
                drop(RoomNotice.NO_ARRANCA)
                drop(RoomNotice.ESPACIO_LLENO)
            }
        }
    }

// This file shows part 8 of 13 of the MeetingRoomActivity class. This part handles live
// text arriving from the capture, choosing and sending lines for translation, and reading
// the note title. The other parts declare the members listed here that this part uses:
//   private var sheet: RoomSheet
//   private var original: Boolean
//   private var turns: List<RoomTurn>
//   private var liveLine: String
//   private var target: String?
//   private var translated: Int
//   private var folder: String?
//   private var noteFixed: Boolean
//   private var noteTitle: String?
//   private val store: CaptureStore
//   private fun saveChoice(name: String, value: Any?)
//   fun now(): Long
  /**
   * True while a batch is in flight. Only one batch is ever out at a time.
   */
  private var translationOut = false
  /**
   * Number of coming batches limited to a single item. It is set after a batch came back with its
   * lines lost.
   */
  private var oneByOne = 0
  private var keepFailTold = false
  private var translationFailTold = false
  private var streamServing: String? = null
  private var streamConnections = 0
  private var streamConnected = false
  private var turnsFinal = false
  private var lineSteady = false
  /**
   * Fires once the live line has stopped changing, so the preview may be included in the next
   * batch.
   */
  private val lineTranslator = Runnable { lineSteady = true; translateNow() }
  private val translateLater = Runnable { translateNow() }
  private val streamWaiter = Runnable { translateNow() }
  private var connectionsAtTarget = 0
  private var streamFallbackTold = false
  /**
   * After a failed batch, no new batch is sent before this time.
   */
  private var translateAgainAt = 0L

  /**
   * Rebuilds the turn list from the stream's turns, or from the plain text when there are none. It
   * records the stream state and applies any translations the stream already carries. It then
   * tries to translate and re-arms the 1200 ms timer, so the live line counts as steady only after
   * 1.2 s without new text. For example, text arriving every 500 ms keeps lineSteady false.
   */
  fun liveText(shown: LiveText) {
    val text = shown.text
    // SimpleDateFormat is not thread-safe, so each thread gets its own instance from CLOCK.
    val clock = CLOCK.get()!!.format(Date())
    turns = if (shown.turns.isNotEmpty()) {
      this.text.update(shown.turns, othersPeakDb, micPeakDb, clock, shown.turnsTotal)
    } else {
      this.text.update(text, othersPeakDb, micPeakDb, clock)
    }
    // Peaks restart at the -120 dB floor, so the next update measures only what arrives after this
    // one.
    othersPeakDb = -120f
    micPeakDb = -120f
    liveLine = MeetingText.lastPhrase(text)
    // Only stream-supplied turns count as final; translateNow sends nothing until they exist.
    turnsFinal = shown.turns.isNotEmpty()
    streamServing = shown.translating
    streamConnections = shown.connections
    streamConnected = shown.connected
    streamFinals = shown.turns
    // apply returns true when it changed what is shown, and the counter bump then refreshes the
    // readers.
    if (streamed.apply(translations, turns, streamFinals, target, now())) {
      translated++
    }
    lineSteady = false
    translateNow()
    main.removeCallbacks(lineTranslator)
    main.postDelayed(lineTranslator, 1200L)
  }

  private fun shownTurns(): List<RoomTurn> {
    // Read so the caller is refreshed whenever a translation arrives.
    translated
    // With no target, turns are shown untranslated.
    if (target == null) return turns
    return turns.map { it.copy(translated = translations.shown(it)) }
  }

  private fun shownLine(): String? {
    // Read so the caller is refreshed whenever a translation arrives.
    translated
    if (target == null) return null
    return translations.band(turns.lastOrNull(), liveLine)
  }

  private fun translateNow() {
    val wanted = target ?: return
    // Stops when there is no final turn list, when a batch is already out, or when the failure
    // back-off is still running.
    if (!turnsFinal || translationOut || now() < translateAgainAt) return
    // Batches start at least 6000 ms apart. For example, with the last batch sent at 10000 and now
    // at 13500, the retry is posted 2500 ms later.
    val mustWait = translationSentAt + 6000L - now()
    if (mustWait > 0) {
      main.removeCallbacks(translateLater)
      main.postDelayed(translateLater, mustWait)
      return
    }
    // When the stream already translates into the wanted language, the preview goes in at once
    // rather than waiting for the line to settle.
    val live = streamServing == wanted
    val work = translations.pending(
      list = turns,
      steady = lineSteady || live,
      maxItems = if (oneByOne > 0) 1 else Int.MAX_VALUE,
      until = { streamed.until(translations, it, live, now()) },
    )
    // The stream waiter is re-posted for the next check time that streamed reports, or left
    // cleared if there is none.
    main.removeCallbacks(streamWaiter)
    streamed.nextCheck(translations, turns, now())?.let { main.postDelayed(streamWaiter, it - now()) }
    if (work.isEmpty()) return
    // Shown once. It appears when the stream misses the pending lines, or when connections have
    // grown past the count taken at target choice without the stream serving the target.
    if (!streamFallbackTold &&
      (live && streamed.missed(turns, work)
        || !live && streamConnected && streamConnections > connectionsAtTarget)
    ) {
      streamFallbackTold = true
      TechLog.w(tag = "meeting", message = "live transmission does not translate into the target")
      InAppNotices.show(tr("Esta reunión traduce por partes: la traducción tarda unos segundos más en aparecer.", "This meeting translates in parts: the translation takes a few more seconds to show."))
    }
    if (oneByOne > 0) oneByOne--
    translations.sent(work)
    translationOut = true
    translationSentAt = now()
    // If translations.epoch has changed by the time the answer returns, the answer is dropped and
    // the next batch is chosen instead.
    val era = translations.epoch
    val id = recordingId
    val directory = id?.let { runCatching { CaptureRuntime.get(this).store.directory(it) }.getOrNull() }
    lifecycleScope.launch {
      // NonCancellable lets the batch request run to its end even if the lifecycle scope is
      // cancelled.
      val outcome = withContext(NonCancellable + Dispatchers.IO) {
        translateAndKeep(this@MeetingRoomActivity, work, wanted, directory)
      }
      translationOut = false
      if (translations.epoch != era) {
        translateNow()
        return@launch
      }
      val (result, lines, saved) = outcome
      // The saving problem is reported only once per activity.
      if (!saved && !keepFailTold) {
        keepFailTold = true
        InAppNotices.show(tr("La traducción en vivo no se guardó en el teléfono. Al terminar, la nota se traduce otra vez.", "The live translation was not saved on the phone. When you finish, the note is translated again."))
      }
      if (lines != null) {
        // Lines are matched to the work items by position.
        work.zip(lines).forEach { (item, line) -> translations.arrived(item, line) }
        streamed.apply(translations, turns, streamFinals, target, now())
        translated++
        translationFailTold = false
        translateNow()
      } else if (result is TranslateClient.Result.Success && work.size == 1) {
        TechLog.w(tag = "meeting", message = "live translation came back empty")
        // A single item answered with no lines takes its source text as its translation, so it is
        // not asked for again.
        translations.arrived(work.single(), work.single().source)
        streamed.apply(translations, turns, streamFinals, target, now())
        translated++
        translateNow()
      } else if (result is TranslateClient.Result.Success) {
        TechLog.w(tag = "meeting", message = "live translation lost its lines: ${work.size} asked")
        translations.failed(work)
        // Lines were lost for several items, so each item is retried alone. For example, 4 lost
        // items give the next 4 batches one item each.
        oneByOne = work.size
        translateNow()
      } else {
        val detail = (result as? TranslateClient.Result.Failure)?.message ?: "empty answer"
        TechLog.w(tag = "meeting", message = "live text not translated: $detail")
        translations.failed(work)
        // On failure, both the time gate and a posted retry wait 30 s.
        translateAgainAt = now() + 30000L
        main.removeCallbacks(translateLater)
        main.postDelayed(translateLater, 30000L)
        // The notice shows once per run of failures; a successful batch resets the flag.
        if (!translationFailTold) {
          translationFailTold = true
          InAppNotices.show(tr("La traducción no llegó. Ves el texto original y la nota se traduce al terminar.", "The translation did not arrive. You see the original text and the note is translated when you finish."))
        }
      }
    }
  }

  private fun chooseTarget(code: String?) {
    sheet = RoomSheet.NONE
    target = code
    translateAgainAt = 0L
    // Clearing the target also turns off the original-text choice.
    if (code == null) original = false
    translations.retarget(code)
    // This connection count is the baseline; the fallback notice needs more connections than this.
    connectionsAtTarget = streamConnections
    // Tells the live stream the new language, so the stream can serve it directly.
    recordingId?.let { LiveMeetingStream.translateInto(it, code) }
    streamed.apply(translations, turns, streamFinals, code, now())
    // Counter bump refreshes shownTurns and shownLine for the new target.
    translated++
    saveChoice("target", code)
    translateNow()
  }

  private fun readNote() {
    // The note comes from the intent first, then from the choices saved for this link. With
    // neither, nothing changes.
    val given = intent.getStringExtra("meeting_note")
      ?: MeetingChoices.read(this, link.url)?.code("note")
      ?: return
    // The note is fixed and no folder is kept while a note is given.
    noteFixed = true
    folder = null
    lifecycleScope.launch {
      noteTitle = try {
        withContext(Dispatchers.IO) {
          NoteTitleAction(this@MeetingRoomActivity, given)()
        }
      } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Other errors leave the title
        // null.
        if (error is CancellationException) throw error
        TechLog.w(tag = "meeting", message = "meeting note title not read for Guardar en", error = error)
        null
      }
    }
  }


    /**
     * -1 until the room is entered; it gives seconds inside for the thermal line and the 15-second
     * level log, and roomEnd receives insideAt >= 0 as a flag.
     */
    private var insideAt = -1L

    private val voiceNews = VoiceNews()
    private val micLines = LogGate()
    /**
     * MIC_PROBLEMS notices seen at the previous logMic; set differences against it give the
     * notices that appeared and those that went.
     */
    private var micNoticed = emptySet<RoomNotice>()

    /**
     * Starts at 0, so a first reading of 0 logs nothing, while any other first level logs.
     */
    private var thermalLogged = 0
    private var levelsLogged = false
    private val heat = HeatSteps()
    private var heatHeard: HeatHeard? = null
    private var dataTold = false

    /**
     * -1 while SIGUES is not showing, otherwise the time it was first seen.
     */
    private var sigueSince = -1L

    /** Reads the folders off the main thread; on failure the current ones stay. */
    private fun loadFolders() {
        lifecycleScope.launch {
            // On failure the catch yields the current folders, so the assignment keeps them; a
            // CancellationException is rethrown so cancelling the coroutine is not reported as a
            // read failure.
            folders = try {
                withContext(Dispatchers.IO) { FolderPairsLoader(this@MeetingRoomActivity)() }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                TechLog.w("meeting", "folders not read for Guardar en", e)
                InAppNotices.show(tr("No pudimos leer tus carpetas. La nota sale como nota nueva.", "We could not read your folders. The note comes out as a new note."))
                folders
            }
        }
    }

    private fun chooseLanguage(code: String?) { sheet = RoomSheet.NONE; language = code; saveChoice("language", code) }

    private fun saveChoice(name: String, value: Any?) {
        try {
            // Read, modify, write: the stored object for this link gets one key set and is saved
            // whole. A null value becomes JSONObject.NULL because put with null would remove the
            // key.
            val current = MeetingChoices.read(this, link.url) ?: JSONObject()
            MeetingChoices.save(this, link.url, current.put(name, value ?: JSONObject.NULL))
        } catch (e: Exception) {
            TechLog.e("meeting", "meeting choice not saved", e)
            InAppNotices.show(tr("No se guardó el cambio. Inténtalo otra vez.", "The change was not saved. Try again."))
        }
    }

    /** Once the meeting is over: close, save the note, or ask what to do. */
    private fun ended(next: MeetingView) {
        MeetingDisplay.release(window)
        // roomEnd weighs the view, whether a recording exists, whether the room was entered,
        // whether the SIGUES timer runs, and whether the activity is stopped or in
        // picture-in-picture.
        val end = roomEnd(next, recordingId != null, insideAt >= 0, sigueSince >= 0, stopped || inPip)
        val then = when (end) {
            is RoomEnd.Close -> "close"
            is RoomEnd.Save -> "save"
            is RoomEnd.Ask -> "ask"
        }
        val reason = next.endReason?.name?.lowercase() ?: "none"
        TechLog.i("meeting", "meeting ended reason=$reason byPage=${if (next.leftByPage) 1 else 0} then=$then ${watch.endLine(now())}")
        TechLog.i("meeting", watch.micLevelLine())
        // Close may first raise NO_ENTRO_NADA, Save finishes with fromWindow, and Ask records the
        // reason, opens the OUT sheet and pauses.
        when (end) {
            is RoomEnd.Close -> {
                if (end.tell) raise(RoomNotice.NO_ENTRO_NADA)
                closeMeeting(false)
            }
            is RoomEnd.Save -> finishMeeting(end.fromWindow)
            is RoomEnd.Ask -> {
                out = true
                outReason = end.reason
                sheet = RoomSheet.OUT
                pause()
            }
        }
    }

    /**
     * One read of the mic.
     *
     * Each line goes to the log only when micLines lets it pass. A notice logs
     * when it appears and when it goes.
     */
    private fun logMic(next: MeetingView, t: Long) {
        // Each entry pairs a gate key with its line; the seconds entry is left out whenever
        // micSecondsLine returns null.
        listOfNotNull(
            "tracks" to watch.micTracksLine(t),
            "button" to "${watch.micButtonLine()} ownBar=${if (ownBar) 1 else 0}",
            watch.micSecondsLine()?.let { "seconds" to it },
        ).forEach { (key, line) ->
            if (micLines.pass(key, line, t)) TechLog.i("meeting", line)
        }

        val previous = micNoticed
        micNoticed = next.notices.filter { it in MIC_PROBLEMS }.toSet()
        // The system route is logged once per change that adds any mic problem, before the
        // per-notice warnings.
        if ((micNoticed - previous).isNotEmpty()) logSystemMic()
        (micNoticed - previous).forEach { notice -> TechLog.w("meeting", "mic notice ${notice.name.lowercase()} ${watch.micWhy(t)}") }
        (previous - micNoticed).forEach { notice -> TechLog.i("meeting", "mic notice gone ${notice.name.lowercase()} ${watch.micWhy(t)}") }

        // Example: insideAt 10_000 and t 25_000 give 15_000, so the level line logs; levelsLogged
        // keeps it to once.
        if (!levelsLogged && insideAt >= 0 && t - insideAt >= 15_000) {
            levelsLogged = true
            TechLog.i("meeting", watch.micLevelLine())
        }
    }

    /**
     * What the system says the microphone is doing.
     *
     * This says what is being captured and where it is routed; when voice comes
     * down a bluetooth route with no microphone in it, that is what the numbers explain.
     */
    fun logSystemMic(reported: List<AudioRecordingConfiguration>? = null) {
        // The capture fields read below need API 29, so older systems log nothing here.
        if (Build.VERSION.SDK_INT < 29) return
        val line = try {
            val manager = getSystemService(AudioManager::class.java)
            MeetingMessages.systemMicLine(
                (reported ?: manager.activeRecordingConfigurations).map {
                    MeetingMessages.MicCapture(
                        source = it.clientAudioSource,
                        device = it.audioDevice?.type,
                        rate = it.clientFormat.sampleRate,
                        channels = it.clientFormat.channelCount,
                        silenced = it.isClientSilenced,
                    )
                },
                bluetoothMic = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).any { it.type in MeetingMessages.BLUETOOTH_MICS },
                sco = manager.isBluetoothScoOn,
                mode = manager.mode,
                route = if (Build.VERSION.SDK_INT >= 31) manager.communicationDevice?.type else null,
            )
        } catch (e: RuntimeException) {
            // A failure reading the route logs a warning and writes no line.
            TechLog.w("meeting", "microphone route not read", e)
            return
        }
        if (micLines.pass("system", line, now())) TechLog.i("meeting", line)
    }

    /** Logs and raises the voice notices that VoiceNews reports for this step. */
    private fun firstVoice(next: MeetingView, t: Long) {
        // step receives mic denial, whether a mic problem shows, whether recording is rolling, and
        // the time, and returns the notices to announce now.
        for (announced in voiceNews.step(next, micDenied, next.notices.any { it in MIC_PROBLEMS }, live.rolling, t)) {
            TechLog.i("meeting", "mic told ${announced.name.lowercase()} ${watch.micVoiceLine(t)}")
            if (announced == RoomNotice.PRIMERA_VOZ) {
                // Example: with the mic muted the argument is listOf("othersOnly"); unmuted and
                // allowed, it is empty.
                ownArgs[announced] = if (!next.micMuted && !micDenied) emptyList() else listOf("othersOnly")
            }
            raise(announced, 5_000)
        }
    }

    /** After a minute of the SIGUES notice, the recording is finished. */
    private fun answerSigues(t: Long) {
        val on = RoomNotice.SIGUES in view.notices
        // Example: SIGUES first seen at 100_000 sets sigueSince to 100_000; at 160_000 the gap is
        // 60_000, so with a recording the meeting is finished. Hiding the notice resets it to -1.
        sigueSince = if (!on) -1 else sigueSince.takeIf { it >= 0 } ?: t
        if (on && t - sigueSince >= 60_000 && recordingId != null) {
            finishMeeting(stopped || inPip)
        }
    }

    /** Logs how the page's audio is being delivered while recording. */
    private fun logDelivery(seconds: Long) {
        val stats = PageAudio.shared.stats()
        // Logs only while a recording is running, not ended or paused; a null deliveryLine logs
        // nothing.
        if (recordingId == null || recordingEnded || paused) return
        PageAudio.deliveryLine(stats, seconds)?.let { TechLog.i("meeting", it) }
    }

    // ---- The device's weather --------------------------------------------

    /** What the phone looks like and what it warns about. */
    private fun phone() {
        // The microphone route, logged while inside.
        if (view.stage == MeetingStage.INSIDE) logSystemMic()
        val phone = MeetingPhone.read(this)

        // Logs only on a change of thermal level, as a warning from level 3 up.
        if (phone.thermal != thermalLogged) {
            val line = MeetingPhone.thermalLine(phone, thermalLogged, view.cameraOn, if (insideAt >= 0) (now() - insideAt) / 1_000 else -1)
            if (phone.thermal >= 3) TechLog.w("meeting", line) else TechLog.i("meeting", line)
            thermalLogged = phone.thermal
        }

        if (heatSteps) {
            val before = heat.step
            // A step change is logged only when update reports one, but the step is sent to the
            // page on every call while inside.
            if (heat.update(phone.thermal, now())) TechLog.i("meeting", MeetingPhone.heatLine(heat.step, before, phone.thermal))
            if (view.stage == MeetingStage.INSIDE) engine?.command(PageCommands.heat(heat.step))
        }

        val showing = MeetingPhone.notices(phone, alive = recordingId != null && !recordingEnded, dataTold = dataTold, steps = heatSteps)
        // Once DATOS has shown, dataTold stays true and is passed to later reads.
        if (RoomNotice.DATOS in showing) dataTold = true
        // Notices no longer showing are dropped; CALOR is in this list only without heat steps,
        // since heatNotice handles it otherwise.
        listOf(RoomNotice.ESPACIO, RoomNotice.BATERIA, RoomNotice.CALOR.takeIf { !heatSteps }, RoomNotice.VOLUMEN).filterNotNull().forEach {
            if (it !in showing) drop(it)
        }
        showing.forEach {
            when (it) {
                // Arguments are set before raise so the notice carries minutes left or the battery
                // percent.
                RoomNotice.ESPACIO -> ownArgs[it] = listOf(MeetingPhone.minutesLeft(phone).toString())
                RoomNotice.BATERIA -> ownArgs[it] = listOf(phone.batteryPercent.toString())
                else -> Unit
            }
            raise(it, if (it == RoomNotice.DATOS) 7_000 else -1)
        }
        // While inside without picture-in-picture, pipFeature picks which of the two notices
        // shows; otherwise both are dropped.
        if (!pipAllowed() && view.stage == MeetingStage.INSIDE) raise(if (pipFeature()) RoomNotice.SIN_RECUADRO else RoomNotice.SIN_PIP)
        else { drop(RoomNotice.SIN_RECUADRO); drop(RoomNotice.SIN_PIP) }
    }

    private fun heatNotice(inside: Boolean = view.stage == MeetingStage.INSIDE) {
        // CALOR counts as shown only when raised, not dismissed, and its arguments are exactly "3"
        // and "1".
        val shown = RoomNotice.CALOR in own && RoomNotice.CALOR !in ownDismissed && ownArgs[RoomNotice.CALOR] == listOf("3", "1")
        // The camera is treated as on while fewer than three camera-off looks have been counted.
        val outcome = MeetingPhone.heatTell(heat.step, heatHeard, inside, (view.cameraOn || cameraOffLooks < 3), shown, laterActive = 7_000)
        // A null outcome leaves the notice and heatHeard alone; otherwise CALOR is dropped and
        // raised again only when the outcome carries arguments.
        if (outcome != null) {
            heatHeard = outcome.heard
            drop(RoomNotice.CALOR)
            outcome.args?.let { ownArgs[RoomNotice.CALOR] = it; raise(RoomNotice.CALOR, outcome.forMs) }
        }
    }


    /**
     * Which path last asked to finish (true for the bus, false for the intent), or null when no
     * request is pending; read by askFinish together with finishAskedAt.
     */
    private var finishVia: Boolean? = null
    internal var leaving = false
    private var finishAskedAt = 0L

    /** Avisos derivados del estado del servicio de grabación en la última lectura. */
    private var fromService: Set<RoomNotice> = emptySet()

    /** Deriva los avisos propios del estado del servicio: quita los que ya no aplican y
     *  levanta los nuevos. */
    internal fun serviceNotices(service: CaptureServiceState?) {
        // The set is rebuilt from scratch on each call, so a loss that has cleared is simply
        // absent and the diff below drops it.
        val now = mutableSetOf<RoomNotice>()
        when (service?.liveTextLoss) {
            LiveTextLoss.CONNECTION -> now += RoomNotice.CONEXION
            LiveTextLoss.OTHER_DEVICE -> now += RoomNotice.SIN_TEXTO
            LiveTextLoss.CREDITS -> now += RoomNotice.SIN_CREDITOS
            LiveTextLoss.PLAN -> now += RoomNotice.PLAN_SIN
            LiveTextLoss.SESSION -> now += RoomNotice.SESION
            null -> Unit
        }
        // A storage-full stop is added on its own, so it can sit alongside a live-text notice.
        if (service?.stoppedBy == PauseReason.STORAGE_FULL) now += RoomNotice.ESPACIO_LLENO

        // Equal sets mean nothing to raise or drop, so ownVersion stays unchanged.
        if (now == fromService) return
        (fromService - now).forEach { drop(it) }
        (now - fromService).forEach { raise(it) }
        // Example: from {CONEXION} to {SIN_CREDITOS, ESPACIO_LLENO} drops CONEXION, raises the
        // other two and stores a read-only copy.
        fromService = now.toSet()
    }

    /** Avisos propios de la sala con su caducidad (-1 = sin caducidad). */
    private val own = LinkedHashMap<RoomNotice, Long>()
    /** Los huecos del texto de cada aviso propio. */
    private val ownArgs = HashMap<RoomNotice, List<String>>()

    /**
     * A negative forMs means no deadline; otherwise the deadline is now() + forMs, e.g. 5000 at
     * time 1000 gives 6000, which expireOwn removes once now reaches 6000.
     */
    private fun raise(notice: RoomNotice, forMs: Long = -1) {
        // No revivir algo que la persona ya cerró.
        if (notice in ownDismissed && notice in own) return
        // Raising a notice that is already present overwrites its deadline; only drop and
        // expireOwn clear a dismissal.
        own[notice] = if (forMs < 0) -1 else now() + forMs
        // Bumped on every raise, even when the same notice is raised again.
        ownVersion++
    }

    private fun drop(notice: RoomNotice) {
        // The version changes only if the notice was present, but the dismissal is always cleared
        // so that a later raise is shown again.
        if (own.remove(notice) != null) ownVersion++
        ownDismissed -= notice
    }

    /** Los avisos propios que cerró la persona. */
    private val ownDismissed = HashSet<RoomNotice>()

    private fun expireOwn(now: Long) {
        // The range 0..now leaves out -1 entries, so notices without a deadline never expire; a
        // deadline equal to now counts as expired.
        val gone = own.filterValues { it in 0..now }.map { it.key }
        if (gone.isEmpty()) return
        // Clearing the dismissal lets a future raise of the same notice show.
        gone.forEach { own.remove(it); ownDismissed -= it }
        ownVersion++
    }

    /** Los avisos que se ven: los de la vista más los propios no cerrados, sin repetir. */
    private fun notices(): List<RoomNotice> {
        // Fuera de la reunión y sin red, el aviso de carga se muestra como falta de internet.
        val offline = view.stage != MeetingStage.INSIDE &&
            (getSystemService(ConnectivityManager::class.java).activeNetwork == null)
        // The view's notices come first and own ones after; distinct keeps the first copy, and the
        // stable sort by kind keeps that order within each kind. Only the view's NO_CARGA is
        // swapped for SIN_INTERNET.
        return (
            view.notices.map { n -> if (offline && n == RoomNotice.NO_CARGA) RoomNotice.SIN_INTERNET else n } +
                own.keys.filter { it !in ownDismissed }
            ).distinct()
            // Las decisiones y las notificaciones no entran en esta lista.
            .filterNot { it.kind == NoticeKind.DECISION || it.kind == NoticeKind.NOTIFICATION }
            .sortedBy { it.kind }
    }

    /** El aviso que toca mostrar según [noticeIndex], con sus huecos y su posición en la
     *  lista. */
    private fun shownNotice(): RoomNoticeShown? {
        val list = notices()
        if (list.isEmpty()) return null
        // mod keeps the index in range as noticeIndex grows or the list shrinks: index 5 over 3
        // notices shows the third, reported as position 3 of 3.
        val now = list[noticeIndex.mod(list.size)]
        // Primero los huecos de la vista; si no, los nuestros, y si no, los de argsOf.
        return RoomNoticeShown(now, view.noticeArgs[now] ?: ownArgs[now] ?: argsOf(now), noticeIndex.mod(list.size) + 1, list.size)
    }

    private fun argsOf(notice: RoomNotice): List<String> = when (notice) {
        // Only the passcode notice has fallback args: the view's passcode, else the one from
        // LastMeeting; with neither, the list is empty.
        RoomNotice.CODIGO_ENTRADA -> listOfNotNull(view.passcode ?: LastMeeting.read(this)?.passcode)
        else -> emptyList()
    }

    /**
     * Publica en la [MeetingBus] el texto y el estado vivo de la sala; si el estado cambió,
     * lo guarda y refresca la PiP. Avisa fuera del aviso que se muestra.
     */
    private fun publish() {
        // The service state is read once, so every field below uses the same snapshot.
        val service = CaptureService.state.value
        // Nuestra cuando el servicio graba esta sesión y la grabación no ha terminado.
        val ours = recordingId != null && service.sessionId == recordingId && !recordingEnded
        // A stopped session is still ours but does not count as recording; paused only counts when
        // ours.
        val recording = ours && !sessionStopped
        val inside = view.stage == MeetingStage.INSIDE
        val shown = shownNotice()
        // Runs before MeetingLive is built so that micMuted gets this reading's value.
        pageMuted(view.micMuted || view.hostMuted)
        var link = this.link
        val live = MeetingLive(
            open = true,
            platform = link.platform,
            inside = inside,
            // Sólo en los primeros 8 s dentro y grabando, mientras no se oye a los demás o
            // el mic abierto aún no se oye.
            checking = inside && recording && now() - insideAt < 8000L &&
                (!view.othersHeard || (!view.micHeard && !view.micMuted && !micDenied)),
            othersHeard = view.othersHeard,
            micHeard = view.micHeard,
            micLive = view.micLive,
            micUnknown = view.micUnknown,
            micMuted = muted,
            micDenied = micDenied || view.micDenied,
            micTaken = view.micTaken,
            micSilent = view.micSilence != null,
            othersLost = view.othersLost,
            noAudio = view.noAudio,
            listenOnly = view.listenOnly,
            audioLeft = view.audioLeft,
            audioConnecting = view.audioConnecting,
            cameraOn = view.cameraOn,
            recording = recording,
            paused = ours && paused,
            recordingEnded = recordingEnded,
            noLiveText = recording && (
                service.liveTextLoss != null ||
                    service.hold == TransmissionHold.OTHER_DEVICE ||
                    service.hold == TransmissionHold.PRESENCE ||
                    RoomNotice.CONEXION in view.notices),
            // El título del aviso que se muestra ahora.
            problem = shown?.let { roomNoticeCopy(it.notice, link.platform, it.args).title },
            problemIsError = shown?.notice?.error == true,
        )
        // Text goes out on every call, while the live state goes out only when it changes.
        MeetingBus.publishText(MeetingTextNow(shownTurns(), liveLine, shownLine(), target, text.cut))
        // Bus publish and PiP refresh happen only when the new state is unequal to the last one.
        if (live != this.live) {
            this.live = live
            MeetingBus.publish(live)
            updatePip()
        }
        // Called on every publish, with null when no notice is shown.
        tellOutside(shown?.notice)
    }

    /** Fija [muted] con lo que devuelve [micTouch] para esta lectura. */
    private fun pageMuted(reading: Boolean) {
        muted = micTouch.read(reading, now())
    }

    private fun updatePip() {
        // Only these fields decide whether the window's params are renewed, so other changes in
        // live leave them untouched.
        val key = listOf(live.micMuted, live.recording, live.paused, live.recordingEnded, meetingTruth(live))
        // Sólo se renuevan los parámetros si cambió lo que muestra el recuadro.
        if (key == pipShown || !pipAllowed()) return
        // The key is stored before the call, so after a logged failure the same key is not retried
        // until it changes.
        pipShown = key
        try {
            // The third argument is true only while not leaving and with an engine present.
            setPictureInPictureParams(MeetingPip.params(this, live, !leaving && engine != null))
        } catch (e: RuntimeException) {
            TechLog.w("meeting", "small window not prepared", e)
        }
    }

    /** Atiende una petición [MeetingAsk] hecha a la sala. */
    internal fun answer(ask: MeetingAsk) {
        when (ask) {
            MeetingAsk.TOGGLE_MUTE -> act(RoomAct.Tap(PageControl.MUTE))
            MeetingAsk.PHOTO -> act(RoomAct.Photo)
            // Pause and resume are ignored with no recording or after it has ended.
            MeetingAsk.PAUSE -> if (recordingId != null && !recordingEnded) {
                // Pausa pedida desde fuera: no reanudar sola al volver a entrar.
                VirtualMeeting.resumeWhenInside = false
                paused = true
                resumedAt = now()
            }
            MeetingAsk.RESUME -> if (recordingId != null && !recordingEnded) {
                paused = false
                // Clearing sessionStopped lets publish count the session as recording again.
                sessionStopped = false
                resumedAt = now()
                // Retomar quita los avisos de lo que la paró.
                drop(RoomNotice.ESPACIO_LLENO)
                drop(RoomNotice.NO_ARRANCA)
            }
            MeetingAsk.ASK_FINISH -> askFinish(true)
            MeetingAsk.OPEN -> bringBack(this)
        }
    }

    /**
     * Pide terminar: abre la hoja de terminar (salvo ya fuera). Si la misma petición llega
     * por la otra vía antes de 3 s, se toma como repetida y se ignora.
     */
    private fun askFinish(fromBus: Boolean) {
        val now = now()
        // Example: the bus asks at 10000 and the intent at 11500; the paths differ and 1500 <
        // 3000, so the second request is swallowed and the pending request is cleared. Two
        // requests by the same path are both handled.
        if (finishVia != null && finishVia != fromBus && now - finishAskedAt < 3_000) {
            finishVia = null
            finishAskedAt = now
            return
        }
        finishVia = fromBus
        finishAskedAt = now
        // Only a bus request brings the room back to the front before the sheet opens.
        if (fromBus) bringBack(this)
        // Once out, the sheet is left as it is.
        if (!out) sheet = RoomSheet.FINISH
    }

    /** Atiende la petición que trae el intent y la quita para no repetirla. */
    private fun roomAsk(from: Intent?) {
        val ask = from?.getStringExtra("meeting_room_ask") ?: return
        // The extra is removed so the same intent does not ask again; values other than ASK_FINISH
        // are dropped silently.
        from.removeExtra("meeting_room_ask")
        if (ask == MeetingAsk.ASK_FINISH.name) askFinish(fromBus = false)
    }

    /** Ejecuta una acción de la sala. */
    internal fun act(action: RoomAct) {
        when (action) {
            RoomAct.Minimize -> if (!enterPip()) {
                // When PiP cannot be entered, which notice is raised depends on pipFeature.
                raise(if (pipFeature()) RoomNotice.SIN_RECUADRO else RoomNotice.SIN_PIP)
            }
            RoomAct.Close -> closeMeeting(true)
            is RoomAct.Open -> sheet = action.sheet
            // Closing a sheet returns to the OUT sheet after leaving, else to none.
            RoomAct.CloseSheet -> sheet = if (out) RoomSheet.OUT else RoomSheet.NONE
            is RoomAct.Tap -> tap(action.control)
            is RoomAct.Panel -> {
                sheet = RoomSheet.NONE
                engine?.command(PageCommands.panel(action.control))
            }
            is RoomAct.React -> {
                sheet = RoomSheet.NONE
                engine?.command(PageCommands.react(action.emoji))
            }
            is RoomAct.Output -> {
                // The output is kept only if MeetingOutput.choose succeeds; the sheet closes
                // either way.
                if (MeetingOutput.choose(getSystemService(AudioManager::class.java), action.output)) {
                    output = action.output
                }
                sheet = RoomSheet.NONE
            }
            is RoomAct.Level -> level = action.level
            RoomAct.Photo -> photo()
            RoomAct.Pause -> pause()
            RoomAct.Resume -> resume()
            is RoomAct.Notes -> {
                notes = action.text
                // Las notas se guardan 1,5 s después del último cambio.
                main.removeCallbacks(notesSaver)
                // Example: edits at 0 and 1000 ms give a single save at 2500 ms.
                main.postDelayed(notesSaver, 1500L)
            }
            RoomAct.Translate -> sheet = RoomSheet.TARGET
            is RoomAct.SetTarget -> chooseTarget(action.code)
            is RoomAct.SetLanguage -> chooseLanguage(action.code)
            is RoomAct.SetFolder -> {
                sheet = RoomSheet.NONE
                folder = action.id
                saveChoice("folder", action.id)
            }
            RoomAct.ToggleOriginal -> original = !original
            RoomAct.AskAi -> {
                sheet = RoomSheet.NONE
                askingAi = true
            }
            RoomAct.ToggleCaptions -> {
                captions = !captions
                sheet = RoomSheet.NONE
            }
            RoomAct.GoToNote -> toApp(VirtualMeeting.AppAsk.NOTE)
            RoomAct.CopyPasscode -> (view.passcode ?: LastMeeting.read(this)?.passcode)?.let { copy(it) }
            RoomAct.CopyWarning -> {
                val warning = tr(
                    "Aviso: estoy grabando esta reunión con Quillnote para tomar notas.",
                    "Heads up: I am recording this meeting with Quillnote to take notes.",
                )
                copy(warning)
                // Con el chat abierto, el aviso queda además escrito en él.
                if (view.panel == PageControl.CHAT) engine?.command(PageCommands.draft(warning))
                sheet = RoomSheet.NONE
            }
            RoomAct.Reload -> {
                sheet = RoomSheet.NONE
                reopen()
            }
            is RoomAct.Option -> when (action.key) {
                "speakers" -> {
                    speakers = !speakers
                    saveChoice("diarization", speakers)
                }
                "summary" -> {
                    summary = !summary
                    saveChoice("summary", summary)
                }
                "language" -> sheet = RoomSheet.LANGUAGE
                "destination" -> {
                    loadFolders()
                    readNote()
                    sheet = RoomSheet.DESTINATION
                }
                "target" -> sheet = RoomSheet.TARGET
            }
            RoomAct.EndMeeting -> {
                // Both EndMeeting and Leave tap the page's leave control; EndMeeting then marks
                // the meeting left and finishes it, while Leave closes it.
                engine?.command(PageCommands.tap(PageControl.LEAVE))
                markLeft()
                finishMeeting()
            }
            RoomAct.EndForAll -> endForAll()
            RoomAct.EndRecording -> endRecording()
            RoomAct.SaveAudioOnly -> saveAudioOnly()
            RoomAct.Leave -> {
                engine?.command(PageCommands.tap(PageControl.LEAVE))
                closeMeeting(true)
            }
            RoomAct.SaveOut -> finishMeeting()
            RoomAct.RecordAgain -> recordAgain()
            RoomAct.Reenter -> reenter()
            is RoomAct.NoticeAction -> noticeAction(action.notice, action.index)
            is RoomAct.Dismiss -> dismiss(action.notice)
            // The index only grows; shownNotice wraps it over the current list.
            RoomAct.NextNotice -> noticeIndex++
        }
    }

    /**
     * Pending cut held while the recents re-entry question is open; answerCut consumes it once and
     * clears it.
     */
    private var interrupted: String? = null
    /**
     * Tracks an end-for-all request: asked() is called before the page is tapped, and timedOut()
     * yields an outcome or null.
     */
    private val endingForAll = EndForAll()
    /**
     * Turns a tap on MUTE into the local muted value from the toggled mic state and the tap time.
     */
    private val micTouch = MicTouch()

    /**
     * saveNotes wrapped as a Runnable so it can be posted to and removed from a Handler.
     */
    private val notesSaver = Runnable { saveNotes() }

    // Fires when the page did not confirm "end for all" in time.
    private val endForAllWait = Runnable {
        // Only a non-null outcome from timedOut() is passed on; a null result leaves the room as
        // it is.
        endingForAll.timedOut()?.let { endForAllAnswered(it) }
    }

    /**
     * The draft is keyed by the meeting link and is skipped while the notes equal the last stored
     * text.
     */
    private fun saveDraft() {
        if (notes != notesSaved) {
            MeetingDraft.save(this, link.url, notes)
        }
    }

    /**
     * With no recording, or once it has ended, notes fall back to the local draft instead of the
     * recording.
     */
    private fun saveNotes() {
        val id = recordingId
        if (id == null || recordingEnded) {
            saveDraft()
            return
        }
        // id and text are captured before the coroutine starts, so later edits or a reset of notes
        // cannot change what is written.
        val text = notes
        if (text == notesSaved) return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { SaveNotesAction(this@MeetingRoomActivity, id, text)() }
                // notesSaved moves only after the write succeeds, so a failed save is tried again
                // on the next call; the draft is cleared because the recording now holds the text.
                if (!recordingEnded) notesSaved = text
                MeetingDraft.clear(this@MeetingRoomActivity)
            } catch (error: Exception) {
                TechLog.e("meeting", "meeting notes not saved", error)
                InAppNotices.show(tr(
                    "Tus notas no se guardaron. Siguen en el campo.",
                    "Your notes were not saved. They are still in the field.",
                ))
            }
        }
    }

    /**
     * Without a pending cut this only dismisses the recents notice; a null index means it was
     * dismissed without a choice.
     */
    private fun answerCut(index: Int?) {
        val pending = interrupted ?: run {
            dismiss(RoomNotice.DESDE_RECIENTES)
            return
        }
        // Cleared before acting so that a dismiss of DESDE_RECIENTES during handling takes the
        // normal path instead of coming back here.
        interrupted = null
        when (RecentsReentry.answer(index)) {
            RecentsReentry.Answer.REENTER -> reenterCut(pending)
            RecentsReentry.Answer.NOT_NOW -> keepCut(pending)
        }
    }

    /**
     * Dismissing the recents notice while a cut is pending counts as answering it with no choice.
     */
    private fun dismiss(notice: RoomNotice) {
        if (notice == RoomNotice.DESDE_RECIENTES && interrupted != null) {
            answerCut(null)
            return
        }
        if (notice in own) {
            ownDismissed += notice
            ownVersion += 1
        }
        watch.dismiss(notice)
        // Dismissing SIN_INTERNET also dismisses NO_CARGA.
        if (notice == RoomNotice.SIN_INTERNET) watch.dismiss(RoomNotice.NO_CARGA)
        // The visible state is rebuilt from watch after every change.
        view = watch.view(now())
    }

    private fun tap(control: PageControl) {
        // Permission checks run before the layout check, so a missing permission raises its notice
        // even when the control is not on the page.
        if (control == PageControl.VIDEO && !granted(Manifest.permission.CAMERA)) {
            raise(RoomNotice.CAM_SIN_PERMISO, 7000L)
            return
        }
        if (control == PageControl.MUTE &&
            (micDenied || !granted(Manifest.permission.RECORD_AUDIO))
        ) {
            // The notice is dropped and then raised, so it shows again for another 7000 ms even if
            // it was already up.
            drop(RoomNotice.MICRO_SIN_PERMISO)
            raise(RoomNotice.MICRO_SIN_PERMISO, 7000L)
            return
        }
        if (control !in layout.controls) return
        sheet = RoomSheet.NONE
        // muted is set at tap time only while the mic state is known; the toggled value goes
        // through micTouch.
        if (control == PageControl.MUTE && !live.micUnknown) {
            muted = micTouch.touched(!live.micMuted, now())
        }
        engine?.command(PageCommands.tap(control))
        if (control == PageControl.MUTE) publish()
    }

    private fun showOriginalBar(shown: Boolean, why: String, forPanel: Boolean = false) {
        // ownBar is the inverse of shown, so this logs only when the page bar actually changes
        // state.
        if (ownBar == shown) {
            TechLog.i("meeting", "page bar ${if (shown) "shown" else "hidden"} by the room: $why")
        }
        // barForPanel is true only when the bar is shown on behalf of a panel.
        barForPanel = shown && forPanel
        ownBar = !shown
        engine?.command(PageCommands.bar(shown))
    }

    private fun photo() {
        val id = recordingId ?: return
        val view = engine?.view ?: return
        // A photo needs an active recording and a page view; nothing is taken after the recording
        // ends.
        if (recordingEnded) return
        // The elapsed position is read before the shot is taken, so the mark points at the moment
        // of the tap.
        val position = CaptureService.state.value.elapsed
        MeetingPhoto.take(this, view) { shot ->
            if (shot != null && MeetingMarks.photo(this, id, shot, position)) {
                photos += 1
                drop(RoomNotice.FOTO_FALLA)
            } else raise(RoomNotice.FOTO_FALLA, 7000L)
        }
    }

    private fun pause() {
        // The deferred resume is cleared before the early return, so a pause always cancels a
        // resume that was waiting for INSIDE.
        VirtualMeeting.resumeWhenInside = false
        if (recordingId == null || recordingEnded || paused) return
        try {
            startService(Intent(this, CaptureService::class.java).setAction("com.alrerix.android.capture.PAUSE"))
            // paused and resumedAt change only after startService returns without throwing.
            paused = true
            resumedAt = now()
        } catch (error: Exception) {
            TechLog.e("meeting", "meeting recording not paused", error)
            InAppNotices.show(tr(
                "No se pudo pausar. La grabación sigue.",
                "Could not pause. The recording goes on.",
            ))
        }
    }

    private fun resume() {
        val id = recordingId ?: return
        // Resume applies only when the recording is paused or the session has stopped, and never
        // after it has ended.
        if (recordingEnded || (!paused && !sessionStopped)) return
        if (view.stage != MeetingStage.INSIDE) {
            VirtualMeeting.resumeWhenInside = true
            return
        }
        try {
            // When the activity is at least STARTED, the capture restarts through
            // startFromUserAction with the note and language from the intent; otherwise a RESUME
            // action with the session id goes to the service.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                CaptureService.startFromUserAction(
                    this,
                    id,
                    CaptureKind.MEETING,
                    CaptureDestination(intent.getStringExtra("meeting_note"), "android-note"),
                    CaptureOptions(intent.getStringExtra("meeting_language")),
                    true,
                )
            } else {
                startService(
                    Intent(this, CaptureService::class.java)
                        .setAction("com.alrerix.android.capture.RESUME")
                        .putExtra("capture_session", id)
                        .putExtra("capture_page", true),
                )
            }
            // Flags are reset only on success, which also clears the storage-full and cannot-start
            // notices.
            paused = false
            sessionStopped = false
            resumedAt = now()
            drop(RoomNotice.ESPACIO_LLENO)
            drop(RoomNotice.NO_ARRANCA)
        } catch (error: Exception) {
            TechLog.e("meeting", "meeting recording not resumed", error)
            // The NO_ARRANCA button calls resume again because a recording id exists.
            raise(RoomNotice.NO_ARRANCA)
        }
    }

    private fun reenter() {
        if (!out) return
        out = false
        outReason = null
        sheet = RoomSheet.NONE
        // resumeOnEntry is set before reopen() starts the new entry.
        resumeOnEntry = true
        reopen()
    }

    private fun recordAgain() {
        // Allowed only after the recording ended and while the service holds no session.
        if (!recordingEnded || CaptureService.state.value.sessionId != null) return
        // Reuse the note of the last meeting when it was this same link.
        LastMeeting.read(this)
            ?.takeIf { it.url == link.url }
            ?.noteId
            ?.let { intent.putExtra("meeting_note", it) }
        // The old id is cleared and recordingAsked is set, so startRecording begins a fresh
        // session.
        recordingEnded = false
        recordingId = null
        recordingAsked = true
        startRecording()
    }

    private fun endRecording() {
        sheet = RoomSheet.NONE
        // Notes are saved first, while recordingId is set and recordingEnded is false, so they go
        // to the recording and not to the draft.
        saveNotes()
        stopRecording(saveAudio = true)
        recordingEnded = true
        notes = ""
        notesSaved = ""
    }

    private fun saveAudioOnly() {
        sheet = RoomSheet.NONE
        saveNotes()
        // Stops only when the service session is this recording, sending capture_save false.
        if (recordingId != null && !recordingEnded &&
            CaptureService.state.value.sessionId == recordingId) {
            stopRecording(saveAudio = false)
            recordingEnded = true
            InAppNotices.show(tr(
                "El audio quedó en Grabaciones. Transcríbelo cuando quieras.",
                "The audio is in Recordings. Transcribe it whenever you want.",
            ))
        }
        // The page is left and the meeting closed whether or not a recording was stopped.
        engine?.command(PageCommands.tap(PageControl.LEAVE))
        closeMeeting(true, true)
    }

    private fun stopRecording(saveAudio: Boolean) {
        // Does nothing without a recording; a failure is only logged, so callers still mark the
        // recording ended.
        if (recordingId == null) return
        try {
            startService(
                Intent(this, CaptureService::class.java)
                    .setAction("com.alrerix.android.capture.STOP")
                    .putExtra("capture_save", saveAudio),
            )
        } catch (error: Exception) {
            TechLog.e("meeting", "meeting recording not stopped", error)
        }
    }

    /**
     * index is the position of the tapped button on the notice; 0 is the first button.
     */
    private fun noticeAction(notice: RoomNotice, index: Int) {
        when (notice) {
            RoomNotice.ESPACIO -> openSettings(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            RoomNotice.CODIGO_ENTRADA -> act(RoomAct.CopyPasscode)
            RoomNotice.MICRO_OTRA -> if (index == 0) retry()
                else openSettings(Settings.ACTION_PRIVACY_SETTINGS)
            RoomNotice.DOS_AVISOS -> if (index == 0) retry() else noticeIndex += 1
            RoomNotice.MICRO_SISTEMA ->
                when (micFixes(view.noticeArgs[notice] ?: emptyList()).getOrNull(index)) {
                    MicFix.RETRY -> retry()
                    MicFix.TURN_ON -> engine?.command(PageCommands.unmute())
                    MicFix.SETTINGS -> openSettings(Settings.ACTION_PRIVACY_SETTINGS)
                    null -> Unit
                }
            RoomNotice.CAM_SISTEMA -> openSettings(Settings.ACTION_PRIVACY_SETTINGS)
            RoomNotice.SIN_VOZ -> if (index == 0) reenterSame() else reopen()
            RoomNotice.REINTENTO, RoomNotice.NO_ADMITIDO, RoomNotice.LLENA,
            RoomNotice.SIN_INTERNET, RoomNotice.RED_BLOQUEA, RoomNotice.PERMISO_DADO -> reopen()
            RoomNotice.NO_CARGA -> reopen()
            RoomNotice.SIN_ANFITRION,
            RoomNotice.RECHAZO -> if (index == 0) reopenClean(false) else recordVoice()
            RoomNotice.PAUSADA,
            RoomNotice.MOTOR_FALLA,
            RoomNotice.CIFRADO,
            RoomNotice.CIFRADO_MEET -> recordVoice()
            RoomNotice.VIEJO,
            RoomNotice.SIN_MOTOR,
            RoomNotice.WEBVIEW_VIEJO -> if (index == 0) {
                update(notice == RoomNotice.WEBVIEW_VIEJO)
            } else recordVoice()
            RoomNotice.NO_EXISTE -> {
                closeMeeting(true)
                VirtualMeeting.requestApp(VirtualMeeting.AppAsk.NEW_LINK)
            }
            RoomNotice.ESPERA_20 -> if (index == 0) dismiss(notice)
                else closeMeeting(true)
            RoomNotice.AUDIO,
            RoomNotice.ENTRAR_AUDIO -> if (PageControl.JOIN_AUDIO in layout.controls) {
                tap(PageControl.JOIN_AUDIO)
            } else showOriginalBar(true, "join audio notice")
            RoomNotice.ALTAVOZ -> sheet = RoomSheet.OUTPUT
            RoomNotice.BLUETOOTH -> act(RoomAct.Output(AudioOutput.BLUETOOTH))
            RoomNotice.DATOS,
            RoomNotice.CALOR,
            RoomNotice.CORTES -> {
                // The camera is switched off only when it is on, then the notice goes away.
                if (view.cameraOn) tap(PageControl.VIDEO)
                dismiss(notice)
            }
            RoomNotice.CAM_SIN_PERMISO,
            RoomNotice.MICRO_SIN_PERMISO,
            RoomNotice.PERMISO_QUITADO -> openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            RoomNotice.SIN_RECUADRO -> openPipSettings()
            RoomNotice.ESPACIO_LLENO -> {
                if (index == 0) resume()
                else openSettings(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            }
            RoomNotice.CREDITOS,
            RoomNotice.SIN_CREDITOS,
            RoomNotice.PLAN_SIN -> toApp(VirtualMeeting.AppAsk.PLANS)
            RoomNotice.SESION -> toApp(VirtualMeeting.AppAsk.SIGN_IN)
            RoomNotice.CONEXION -> command("com.alrerix.android.capture.TRANSMISSION_RESUME")
            RoomNotice.SIN_TEXTO -> command("com.alrerix.android.capture.TAKEOVER")
            // Starts a recording when none exists yet, otherwise retries resume.
            RoomNotice.NO_ARRANCA -> if (recordingId == null) startRecording() else resume()
            RoomNotice.ADMITIR -> if (index == 0) tap(PageControl.ADMIT)
                else act(RoomAct.Panel(PageControl.PARTICIPANTS))
            RoomNotice.NO_RESPONDE,
            RoomNotice.BARRA_ORIGINAL -> {
                showOriginalBar(true, "${notice.name.lowercase()} notice")
                dismiss(notice)
            }
            RoomNotice.SIN_PANEL -> {
                showOriginalBar(true, "sin_panel notice", forPanel = true)
                level = RoomLevel.FULL
                dismiss(notice)
            }
            RoomNotice.SIGUES -> if (index == 0) dismiss(notice) else finishMeeting()
            RoomNotice.SALIO_PAGINA -> backToMeeting()
            RoomNotice.NO_TERMINO_TODOS ->
                if (index == 0) endForAll()
                else { drop(notice); act(RoomAct.EndMeeting) }
            RoomNotice.DESDE_RECIENTES -> answerCut(index)
            RoomNotice.ENLACE_CHAT -> {
                // The first notice argument, if any, is opened outside the app.
                view.noticeArgs[notice]?.firstOrNull()?.let { openOutside(it) }
                dismiss(notice)
            }
            else -> dismiss(notice)
        }
    }

    private fun backToMeeting() {
        // The notice is dismissed only when returnToMeeting reports true; reopen is handed to it
        // as a callback.
        if (returnToMeeting(engine) { reopen() }) {
            dismiss(RoomNotice.SALIO_PAGINA)
        }
    }

    private fun endForAll() {
        sheet = RoomSheet.NONE
        // The warning is dropped so a new failure raises it again.
        drop(RoomNotice.NO_TERMINO_TODOS)
        // Waits for the page to confirm; endForAllWait handles no answer.
        endingForAll.asked()
        engine?.command(PageCommands.tap(PageControl.END_FOR_ALL))
        // Any earlier timer is removed before posting, so only one 8000 ms wait is live at a time.
        main.removeCallbacks(endForAllWait)
        main.postDelayed(endForAllWait, 8000)
    }

    private fun endForAllAnswered(answer: EndForAll.Outcome) {
        // Runs for page answers and for the timer itself, so the pending timer is always removed.
        main.removeCallbacks(endForAllWait)
        // told combines the outcome with whether the meeting already ended or the room is leaving.
        when (EndForAll.told(answer, view.stage == MeetingStage.ENDED || leaving)) {
            EndForAll.Outcome.CLOSE -> {
                markLeft()
                // After markLeft, the meeting finishes 1000 ms later.
                main.postDelayed({ finishMeeting() }, 1000)
            }
            // The first button of the warning calls endForAll again.
            EndForAll.Outcome.TELL -> raise(RoomNotice.NO_TERMINO_TODOS)
            null -> Unit
        }
    }

    /**
     * The last notice posted outside by tellOutside; a repeat of it is skipped until a notice that
     * does not qualify resets this to null.
     */
    private var told: RoomNotice? = null
    /**
     * Set when the small window closes while the activity is not stopped; onStop then finishes the
     * meeting, and onResume clears it so a return to full screen keeps the room.
     */
    private var exitingPip = false
    /**
     * True from onStop until onStart or onResume; while it is true, notices go to the notification
     * shade and exits do not open the app.
     */
    private var stopped = false
    private var micCallback: AudioManager.AudioRecordingCallback? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Does nothing when no recording belongs to this room.
     */
    private fun markLeft() {
        val id = recordingId ?: return
        PageMeetings.markLeft(store, id)
    }

    /**
     * Marks the re-entry at the service's current elapsed time before the room reopens, and only
     * when a recording id is known.
     */
    private fun reenterSame() {
        recordingId?.let { MeetingMarks.reentry(this,
            it, CaptureService.state.value.elapsed) }
        reopen()
    }

    private fun retry() {
        engine?.command(PageCommands.retap())
        watch.on(MeetingEvent.Retried, now())
    }

    /**
     * Enters the small window first so the room stays in view while the link opens in a new task;
     * a failure is only logged.
     */
    private fun openOutside(url: String) {
        enterPip()
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            TechLog.e("meeting", "chat link not opened", e)
        }
    }

    /**
     * Sends the action to the capture service; if the start throws, the user is told that the
     * recording goes on.
     */
    private fun command(action: String) {
        try {
            startService(Intent(this,
                CaptureService::class.java).setAction(action))
        } catch (e: Exception) {
            TechLog.e("meeting", "capture command failed", e)
            InAppNotices.show(tr(
                "No se pudo hacer. La grabación " +
                "sigue.",
                "That did not work. The recording " +
                "goes on."))
        }
    }

    /**
     * The mic measure is reported only if the page was asked for, and the room is closed before
     * the app is asked to record voice.
     */
    private fun recordVoice() {
        if (pageAsked) measure?.mic()
        closeMeeting(toApp = true)
        VirtualMeeting.requestApp(VirtualMeeting.AppAsk.RECORD_VOICE)
    }

    // Opens the store page of the WebView or of this app, on the web when
    // no store app answers.
    private fun update(webView: Boolean) {
        // With webView false the target is this app's own package name, so the same two URLs serve
        // both cases.
        val target = if (webView) "com.google.android.webview" else packageName
        try {
            startActivity(Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=$target"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Runs only when no app handles the market scheme; a failure here is logged and
            // nothing else happens.
            try {
                startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=$target")))
            } catch (e2: Exception) {
                TechLog.e("meeting", "store not opened", e2)
            }
        }
    }

    /**
     * The app is asked only after the small window has opened; otherwise SIN_RECUADRO is raised
     * when the device has the feature but the window was refused, and SIN_PIP when the device
     * lacks it.
     */
    private fun toApp(ask: VirtualMeeting.AppAsk) {
        sheet = RoomSheet.NONE
        if (!enterPip()) {
            raise(if (pipFeature()) RoomNotice.SIN_RECUADRO
                else RoomNotice.SIN_PIP)
            return
        }
        VirtualMeeting.requestApp(ask)
        startActivity(AppReturn.intent(this))
    }

    private fun copy(value: String) {
        try {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("Meeting Room", value))
            InAppNotices.show(tr("Copiado", "Copied"))
        } catch (e: Exception) {
            TechLog.e("meeting", "not copied", e)
        }
    }

    /**
     * Only the app details action gets this package as its data; any other action goes without
     * data, and if it fails the general settings screen opens.
     */
    private fun openSettings(action: String) {
        try {
            startActivity(Intent(action, if (action
                    == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) Uri.fromParts("package", packageName, null) else null))
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    // Opens this app's picture-in-picture setting.
    private fun openPipSettings() {
        try {
            startActivity(Intent(
                "android.settings.PICTURE_IN_PICTURE_SETTINGS",
                Uri.fromParts("package", packageName, null)))
        } catch (e: Exception) {
            // Falls back to the app's details page.
            openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        }
    }

    /**
     * All back handling comes from roomBack, given the stage, the open sheet, the panel and
     * whether a recording is tied to the room.
     */
    private fun back() {
        act(roomBack(stage(), sheet, view.panel, recordingId != null))
    }

    /**
     * Only errors, ADMITIR and GRABAN_ZOOM pass, and they are posted only while the room is
     * stopped or in the small window. For example, ADMITIR raised twice in the window posts
     * NOTIF_ADMITIR once; the same notice raised while visible leaves told unchanged, so it can
     * still post after the room is hidden.
     */
    private fun tellOutside(notice: RoomNotice?) {
        val wanted = notice?.takeIf { it.error || it == RoomNotice.ADMITIR
            || it == RoomNotice.GRABAN_ZOOM }
        if (wanted == null) {
            told = null
            return
        }
        if (wanted == told) return
        if (!(stopped || inPip)) return
        told = wanted
        val toPost = when (wanted) {
            RoomNotice.ADMITIR -> RoomNotice.NOTIF_ADMITIR
            RoomNotice.GRABAN_ZOOM -> RoomNotice.NOTIF_CONFIRMA
            else -> wanted
        }
        notifyOutside(toPost)
    }

    private fun notifyOutside(notice: RoomNotice) {
        try {
            val platform = link.platform
            // The notice's own arguments are used first, then those of ADMITIR, then an empty
            // list.
            val args = view.noticeArgs[notice] ?: view.noticeArgs[RoomNotice.ADMITIR] ?: emptyList()
            val copy = roomNoticeCopy(notice, platform, args)
            val manager = getSystemService(NotificationManager::class.java)
            // The alerts channel is created on every post, so the first notice never lacks a
            // channel to post to.
            manager.createNotificationChannel(NotificationChannel(
                "alrerix-capture-alerts",
                getString(R.string.capture_health_alerts_channel), NotificationManager.IMPORTANCE_HIGH))
            // Tap opens the meeting room, not the app home.
            val openApp = PendingIntent.getActivity(this, 5, Intent(this,
                MeetingRoomActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Private visibility keeps the title and body off a secure lock screen.
            val built = Notification.Builder(this, "alrerix-capture-alerts")
                .setSmallIcon(R.drawable.brand_symbol).setContentTitle(copy.title)
                .setContentText(copy.body).setStyle(Notification.BigTextStyle().bigText(copy.body ?: copy.title))
                .setContentIntent(openApp).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
            // Only these three notices get action buttons. Request codes 5, 6 and 7 keep their
            // pending intents apart, so FLAG_UPDATE_CURRENT on one does not replace another.
            if (notice == RoomNotice.NOTIF_ADMITIR || notice == RoomNotice.NOTIF_CONFIRMA
                || notice == RoomNotice.NOTIF_SIN_SONIDO) {
                // The first action of the admit notice asks the room to admit.
                val admitApp = PendingIntent.getActivity(this, 7, Intent(this,
                    MeetingRoomActivity::class.java).putExtra("meeting_admit", true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // Every other action, and every action of the other two notices, just brings the
                // room to the front.
                copy.actions.forEachIndexed { index, label ->
                    val admit = notice == RoomNotice.NOTIF_ADMITIR && index == 0
                    built.addAction(Notification.Action.Builder(null, label,
                        if (admit) admitApp else openApp).build())
                }
            }
            // For NOTIF_SALISTE a tap returns to the app. The first action reopens this meeting
            // with the last saved note id, or the note from the launch intent, and the second
            // action also returns to the app.
            if (notice == RoomNotice.NOTIF_SALISTE) {
                val last = LastMeeting.read(this)
                val again = PendingIntent.getActivity(this, 6, Companion.intent(
                    this, link, last?.noteId ?: getIntent().getStringExtra("meeting_note"),
                    getIntent().getStringExtra("meeting_language"),
                    getIntent().getStringExtra("meeting_name"), true),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                built.setContentIntent(AppReturn.pending(this))
                copy.actions.getOrNull(0)?.let {
                    built.addAction(Notification.Action.Builder(null,
                        it, again).build()) }
                copy.actions.getOrNull(1)?.let {
                    built.addAction(Notification.Action.Builder(null,
                        it, AppReturn.pending(this)).build()) }
            }
            // NOTIF_SALISTE posts under id 612 and all others under 611. onResume cancels only
            // 611, so a left-meeting notice survives the room reopening.
            manager.notify(if (notice == RoomNotice.NOTIF_SALISTE)
                612 else 611, built.build())
        } catch (e: Exception) {
            TechLog.e("meeting", "meeting notice not shown outside", e)
        }
    }

    /**
     * Notes, orphan notes and stranded data are saved before leaving is set, because the guard
     * above would skip every later call.
     */
    private fun finishMeeting(fromWindow: Boolean = false,
            toApp: Boolean = true) {
        if (leaving) return
        saveNotes()
        keepOrphanNotes()
        saveStranded(false)
        leaving = true
        // The recording this room still runs, if any.
        val recordingToStop = recordingId?.takeIf {
            // The recording is stopped here only if it has not ended and the capture service still
            // runs this same session.
            !recordingEnded && CaptureService.state.value.sessionId == it
        }
        closeEngine()
        when {
            // A visible user exit hands the stop to the app through requestFinish and then opens
            // the app.
            recordingToStop != null && !fromWindow && !stopped && toApp -> {
                VirtualMeeting.requestFinish(recordingToStop)
                startActivity(AppReturn.intent(this))
            }
            // From the window, from a stopped room, or with toApp false, the service is stopped
            // directly with a save. closeEngine has already cleared the old notices, so a
            // NOTIF_SALISTE posted here remains.
            recordingToStop != null ->
                try {
                    startService(Intent(this,
                        CaptureService::class.java)
                        .setAction("com.alrerix.android.capture.STOP")
                        .putExtra("capture_save", true))
                    if (fromWindow)
                        notifyOutside(RoomNotice.NOTIF_SALISTE)
                } catch (e: Exception) {
                    TechLog.e("meeting",
                        "meeting not stopped from its window", e)
                }
            // With no recording to stop, the app opens only if the room was visible and toApp is
            // true.
            toApp && !stopped ->
                startActivity(AppReturn.intent(this))
        }
        finish()
    }

    /**
     * Unlike finishMeeting, this stops the recording itself after saving notes and sets
     * recordingEnded, so a later exit does not stop it twice.
     */
    private fun closeMeeting(toApp: Boolean,
            audioOnly: Boolean = false) {
        if (leaving) return
        saveStranded(audioOnly)
        keepOrphanNotes()
        if (recordingId != null && !recordingEnded &&
                CaptureService.state.value.sessionId
                == recordingId) {
            saveNotes()
            stopRecording(saveAudio = true)
            recordingEnded = true
        }
        leaving = true
        closeEngine()
        if (toApp && !stopped) startActivity(AppReturn.intent(this))
        finish()
    }

    // The two meeting notices do not outlive the room.
    private fun clearOutsideNotices() {
        try {
            val m = getSystemService(NotificationManager::class.java)
            m.cancel(611)
            m.cancel(612)
        } catch (e: Exception) {
            TechLog.e("meeting", "meeting notices not cleared", e)
        }
    }

    /**
     * lineTranslator, translateLater and streamWaiter are removed only in onDestroy, not here.
     */
    private fun closeEngine() {
        // However the room is left, a notice posted for it cannot be one a
        // tap acts on later.
        clearOutsideNotices()
        main.removeCallbacks(tick)
        main.removeCallbacks(notesSaver)
        main.removeCallbacks(openLater)
        trail.step("room closed",
            "stage=${watch.stageName}")
        if (pageAsked) measure?.closed()
        // The identity check leaves a newer room's trail in place.
        if (EntryTrail.current === trail)
            EntryTrail.current = null
        VirtualMeeting.open = false
        VirtualMeeting.link = null
        engine?.destroy()
        engine = null
        // Empty live and text states are published so that listeners see no room once it is gone.
        MeetingBus.publish(MeetingLive())
        MeetingBus.publishText(MeetingTextNow())
        MeetingOutput.release(getSystemService(AudioManager::class.java))
    }

    // ── Picture-in-picture ───────────────────────────────────────────────

    private fun pipFeature(): Boolean =
        packageManager.hasSystemFeature(
            PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Needs both the device feature and an allowed app-op for this uid; a denied or default mode
     * counts as not allowed.
     */
    private fun pipAllowed(): Boolean {
        if (!pipFeature()) return false
        return getSystemService(AppOpsManager::class.java).checkOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
            packageName) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Emptied in onResume just before updatePip runs.
     */
    private var pipShown: List<Any> = emptyList()

    /**
     * Returns true at once if already in the window; a RuntimeException from the system is logged
     * and counts as refused.
     */
    private fun enterPip(): Boolean {
        if (isInPictureInPictureMode) return true
        if (!pipAllowed() || leaving || engine == null) return false
        return try {
            enterPictureInPictureMode(
                MeetingPip.params(this, live, true))
        } catch (e: RuntimeException) {
            TechLog.w("meeting", "small window refused", e)
            false
        }
    }

    /**
     * If the user leaves while inside the meeting and the small window cannot open,
     * NOTIF_SIN_SONIDO is posted.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!enterPip() && view.stage == MeetingStage.INSIDE)
            notifyOutside(RoomNotice.NOTIF_SIN_SONIDO)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(
            isInPictureInPictureMode, newConfig)
        // inPip is updated first so that tellOutside and MeetingDisplay read the new mode.
        inPip = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            MeetingDisplay.release(window)
            if (view.cameraOn) raise(RoomNotice.CAM_PAUSADA, 7000)
        } else {
            // A window closing while stopped, with the screen on, ends the meeting; with the
            // screen off the room is kept. Otherwise exitingPip is set and the next callback
            // decides: onStop finishes the meeting and onResume clears the flag.
            when {
                stopped -> {
                    if (getSystemService(PowerManager::class.java)
                            .isInteractive) finishMeeting(fromWindow = true)
                }
                else -> exitingPip = true
            }
            if (MeetingDisplay.wanted(
                    view.stage == MeetingStage.INSIDE,
                    inPip)) calmScreen()
        }
    }

    override fun onStart() {
        super.onStart()
        InAppNotices.screenStarted()
        stopped = false
    }

    override fun onResume() {
        super.onResume()
        // readNote runs only after link has been set, since it may be called before setup.
        if (::link.isInitialized) readNote()
        stopped = false
        exitingPip = false
        pipShown = emptyList()
        updatePip()
        // Only the general notice is cleared on return; the left-meeting notice stays.
        getSystemService(NotificationManager::class.java)
            .cancel(611)
    }

    override fun onStop() {
        super.onStop()
        InAppNotices.screenStopped()
        stopped = true
        // Notes are saved on every stop, before a possible finish.
        saveNotes()
        if (exitingPip) finishMeeting(fromWindow = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The admit action from the notification taps ADMIT before the intent's other requests are
        // handled.
        if (intent.getBooleanExtra("meeting_admit", false)) tap(
            PageControl.ADMIT)
        roomAsk(intent)
    }

    /**
     * Each callback is unregistered only if it was stored, so a failed registration is not undone.
     * The microphone one also needs API 29.
     */
    override fun onDestroy() {
        networkCallback?.let { runCatching {
            getSystemService(ConnectivityManager::class.java)
                .unregisterNetworkCallback(it) } }
        if (Build.VERSION.SDK_INT >= 29) micCallback?.let {
            getSystemService(AudioManager::class.java).unregisterAudioRecordingCallback(it) }
        deviceCallback?.let {
            getSystemService(AudioManager::class.java)
                .unregisterAudioDeviceCallback(it) }
        // An activity destroyed without leaving still finishes its meeting as if it were closed
        // from its window.
        if (!leaving && ::link.isInitialized) finishMeeting(fromWindow = true)
        main.removeCallbacks(lineTranslator)
        main.removeCallbacks(translateLater)
        main.removeCallbacks(streamWaiter)
        super.onDestroy()
    }

    // ── The half the room can only see from outside ──────────────────────

    private fun watchNetwork() {
        val manager = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // System callbacks arrive off the main thread, so each event is posted to the main
            // handler.
            override fun onAvailable(network: Network) {
                main.post {
                    watch.on(MeetingEvent.Network(true), now())
                }
            }

            override fun onLost(network: Network) {
                main.post {
                    // Losing one network reports offline only if no default network remains.
                    watch.on(MeetingEvent.Network(
                        manager.activeNetwork != null), now())
                }
            }
        }
        try {
            manager.registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so onDestroy never unregisters a callback
            // that was never registered.
            networkCallback = callback
        } catch (e: RuntimeException) {
            TechLog.w("meeting", "network not watched", e)
        }
    }

    private fun watchSystemMic() {
        // Recording callbacks need API 29, so older devices skip the microphone watch.
        if (Build.VERSION.SDK_INT < 29) return
        val manager = getSystemService(AudioManager::class.java)
        val callback = SystemMicCallback(manager, this)
        // Registered with the main handler, so SystemMicCallback runs on the main thread.
        manager.registerAudioRecordingCallback(callback, main)
        micCallback = callback
    }


    /**
     * Holds the callback registered by watchDevices; null until it has run.
     */
    private var deviceCallback: AudioDeviceCallback? = null

    /** Keeps the list of outputs and the current output in step with connected audio devices,
     *  and tells the user inside the meeting when a Bluetooth device appears or the sound falls
     *  back to the speaker. */
    private fun watchDevices() {
        val audio = getSystemService(AudioManager::class.java)
        val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                outputs = MeetingOutput.available(audio!!)
                // Only Bluetooth SCO sinks count, so a Bluetooth input alone raises no notice.
                val btAdded = added.any { it.isSink && it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (btAdded) {
                    if (view.stage == MeetingStage.INSIDE) raise(RoomNotice.BLUETOOTH, 7000L)
                }
            }

            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                outputs = MeetingOutput.available(audio!!)
                // The previous output is kept before re-reading, so a switch from a headset to
                // SPEAKER raises the notice, while SPEAKER staying SPEAKER does not.
                val prev = output
                output = MeetingOutput.current(audio!!)
                // Warn only when the sound has just switched to the speaker.
                if (prev != AudioOutput.SPEAKER && output == AudioOutput.SPEAKER &&
                    view.stage == MeetingStage.INSIDE) raise(RoomNotice.ALTAVOZ, 7000L)
            }
        }
        audio.registerAudioDeviceCallback(deviceCallback, main)
        // The qualified this is needed because the local val shadows the field.
        this@MeetingRoomActivity.deviceCallback = deviceCallback
    }

    /** Whether the system offers a microphone privacy toggle; false when it can't be queried. */
    private fun micSwitch(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && runCatching {
            val manager = getSystemService(SensorPrivacyManager::class.java)
            manager != null && manager.supportsSensorToggle(SensorPrivacyManager.Sensors.MICROPHONE)
        }.getOrDefault(false)

    private fun granted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Nothing is stored here, so every read and write goes through PageAudio.shared.
     */
    private var muted: Boolean
        get() = PageAudio.shared.micOff
        set(value) {
            PageAudio.shared.micOff = value
        }

    /**
     * Monotonic time since boot, unaffected by wall-clock changes.
     */
    fun now(): Long = SystemClock.elapsedRealtime()


    /**
     * Shared by all instances: const values are inlined where used, and the other members are
     * built once when the companion is first loaded. CLOCK gives each thread its own formatter,
     * made on that thread's first get with the default locale of that moment.
     */
    companion object {
        private const val ALERT_CHANNEL = "alrerix-capture-alerts"
        private const val CAMERA_OFF_LOOKS = 3
        /**
         * Durations are milliseconds held as Long, the type Handler.postDelayed takes; 8_000L is 8
         * seconds, and the underscore only groups digits.
         */
        private const val CHECKING_MS = 8_000L
        private const val CLEAN_WAIT_MS = 5_000L
        private const val DELIVERY_EVERY_MS = 60_000L
        private const val END_FOR_ALL_MS = 1_000L

        // Extras del intent.
        private const val EXTRA_ADMIT = "meeting_admit"
        private const val EXTRA_LANGUAGE = "meeting_language"
        private const val EXTRA_LINK = "meeting_link"
        private const val EXTRA_NAME = "meeting_name"
        private const val EXTRA_NOTE = "meeting_note"
        private const val EXTRA_REENTRY = "meeting_reentry"

        private const val FINISH_ASK_SAME_MS = 3_000L
        private const val INFO_SHOWN_MS = 7_000L
        private const val LEFT_ID = 612
        private const val LEVELS_AFTER_MS = 15_000L
        private const val LINE_STEADY_MS = 1_200L
        private const val NOTES_SAVE_MS = 1_500L
        private const val NOTICE_ID = 611
        private const val OK_SHOWN_MS = 5_000L
        private const val PAGE_CLOSED_MS = 700L
        private const val PHONE_EVERY_MS = 10_000L
        private const val RESUME_GRACE_MS = 5_000L
        private const val SIGUES_WAIT_MS = 60_000L
        private const val START_WAIT_MS = 8_000L
        /**
         * Same unit as the others: 30000L is 30 seconds, just written without grouping.
         */
        private const val TRANSLATE_PAUSE_MS = 30000L

        /** Avisos que vienen del micrófono. */
        private val MIC_PROBLEMS = setOf(
            RoomNotice.MICRO_OTRA,
            RoomNotice.MICRO_SISTEMA,
            RoomNotice.REINTENTO,
            RoomNotice.DOS_AVISOS
        )

        /** Orden de los tipos de aviso, del más grave al más leve. */
        internal val GRAVITY = listOf(
            NoticeKind.ERROR,
            NoticeKind.END,
            NoticeKind.WARN,
            NoticeKind.INFO,
            NoticeKind.OK,
            NoticeKind.DECISION,
            NoticeKind.NOTIFICATION
        )

        /** Formato de hora por hilo: SimpleDateFormat no es seguro entre hilos. */
        private val CLOCK: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("HH:mm", Locale.getDefault()) }

        // Maps a level from -60 dB to -15 dB onto 0..1.
        internal fun meter(db: Float): Float = ((db + 60f) / 45f).coerceIn(0f, 1f)

        fun bringBack(context: Context) {
            // Does nothing when no meeting is open.
            if (!VirtualMeeting.open) return
            context.startActivity(
                Intent(context, MeetingRoomActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }

        private fun intent(
            context: Context, link: MeetingLink, note: String?, language: String?,
            name: String?, reentry: Boolean,
        ): Intent = Intent(context, MeetingRoomActivity::class.java)
            .putExtra("meeting_link", link.url)
            .putExtra("meeting_note", note)
            .putExtra("meeting_language", language)
            .putExtra("meeting_name", name)
            .putExtra("meeting_reentry", reentry)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun open(
            context: Context, link: MeetingLink, note: String?, language: String?,
            name: String? = null, reentry: Boolean = false,
        ) {
            // name defaults to null and reentry to false.
            context.startActivity(intent(context, link, note, language, name, reentry))
        }
    }
}
