/*
 * Runs the meeting room screen. An engine listener parses raw page messages into events and
 * replays them on the main thread, where they update the audio meters, keep the page's own control
 * bar opposite to ours and feed the watch. A self-reposting one-second tick reads the watch's view
 * and drives entry, naming, stage changes, periodic logs and meter decay, then publishes the
 * state. Most fields are Compose state, so writing them redraws the UI. `link` must be assigned
 * before `watch` or `accountTrial` is first read, because both are lazy and read it.
 */
package com.alrerix.android.meeting

import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.capture.LiveTurn
import com.alrerix.android.diagnostics.TechLog

class MeetingRoomActivity : ComponentActivity() {
    /**
     * Counts how often the page showed its bar while ours was on. It is only ever incremented.
     */
    private var barHiddenAgain = 0

    /**
     * Consecutive ticks with the camera off. Any tick with the camera on resets it to 0.
     */
    private var cameraOffLooks = 0

    private var leaving = false

    private lateinit var link: MeetingLink

    private var openAgain: String? = null

    private var pageAsked = false

    private var stopped = false

    private var engine by mutableStateOf<MeetingEngine?>(null)

    /**
     * True only for the MEET platform when MeetAccountTrial.on says so. The lazy delegate computes
     * it once, on first read.
     */
    private val accountTrial by lazy { link.platform == MeetingPlatform.MEET && MeetAccountTrial.on(this) }

    /**
     * The two flags passed to watchOf are both false while the account trial is on.
     */
    private val watch by lazy { watchOf(link.platform, micSwitch(), !accountTrial, !accountTrial) }

    private val main = Handler(Looper.getMainLooper())

    private var asking by mutableStateOf(false)

    private var inPip by mutableStateOf(false)

    private var level by mutableStateOf(RoomLevel.FULL)

    private var sheet by mutableStateOf(RoomSheet.NONE)

    private var original by mutableStateOf(false)

    private var captions by mutableStateOf(true)

    private var photos by mutableStateOf(0)

    private var ownBar by mutableStateOf(true)

    private var barForPanel by mutableStateOf(false)

    /**
     * Holds no more than one entry per page control.
     */
    private val failedPanels = mutableSetOf<PageControl>()

    private var output by mutableStateOf(AudioOutput.SPEAKER)

    private var outputs by mutableStateOf(setOf(AudioOutput.SPEAKER))

    private var notes by mutableStateOf("")

    private var turns by mutableStateOf(emptyList<LiveTurn>())

    private var liveLine by mutableStateOf("")

    private var askingAi by mutableStateOf(false)

    private var language by mutableStateOf<MeetingLanguage?>(null)

    private var target by mutableStateOf<MeetingLanguage?>(null)

    private val translations = TurnTranslations()

    private var translated by mutableStateOf(0)

    // Far in the past, so the first translation is never held back.
    private var translationSentAt = -4611686018427387904L

    private val streamed = StreamTranslations()

    private var streamFinals: List<LiveTurn> = emptyList()

    private var speakers by mutableStateOf(false)

    private val endingForAll = EndForAll()

    private var summary by mutableStateOf(true)

    private var folder by mutableStateOf<NoteFolder?>(null)

    private var noteFixed by mutableStateOf(false)

    private var noteTitle by mutableStateOf<String?>(null)

    private var folders by mutableStateOf<List<NoteFolder>>(emptyList())

    private val levels = RoomLevels()

    private val store by lazy { MeetingStore.get(this) }

    private var noticeIndex by mutableStateOf(0)

    private var out by mutableStateOf(false)

    private var outReason by mutableStateOf<String?>(null)

    private var recordingEnded by mutableStateOf(false)

    private var paused by mutableStateOf(false)

    private var sessionStopped by mutableStateOf(false)

    /**
     * Sentinels below zero mean the moment has not happened yet. Shown code checks lobbyAt and
     * entryAt this way before setting them once.
     */
    private var resumedAt = -1L

    private var finishAskedAt = -10000L

    private var fromService: Set<RoomNotice> = emptySet()

    private val micTouch = MicTouch()

    private var micDenied by mutableStateOf(false)

    private var live by mutableStateOf(MeetingLive())

    private val own = LinkedHashMap<RoomNotice, Long>()

    private val ownArgs = HashMap<RoomNotice, List<String>>()

    private val ownDismissed = HashSet<RoomNotice>()

    private var ownVersion by mutableStateOf(0)

    private var insideAt = -1L

    private var lobbyAt = -1L

    private var entryAt = -1L

    private val voiceNews = VoiceNews()

    private val micLines = LogGate()

    private val stages = StageSteps()

    private var micNoticed: Set<RoomNotice> = emptySet()

    private var thermalLogged = -1

    private val heat = HeatSteps()

    private var heatHeard = HeatHeard()

    private var pageClosedAt = -1L

    private var sigueSince = -1L

    private var pipShown: List<Any> = emptyList()

    /**
     * Start at -120 dB. The listener only raises these peaks through maxOf, so they keep the
     * loudest level heard.
     */
    private var othersPeakDb = -120.0f

    private var micPeakDb = -120.0f

    private var notesSaved = ""

    private val trail = EntryTrail(::now) { line -> TechLog.i("meeting", line) }

    private val measure: EntryMeasure? by lazy { EntryMeasure.start(this) }

    /**
     * Registered in a field initializer so it exists before the activity starts. micDenied is set
     * only when the result explicitly reports RECORD_AUDIO as false; a missing key leaves it as it
     * was.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { given ->
            if (given["android.permission.RECORD_AUDIO"] == false) micDenied = true
        }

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

    /**
     * Each Runnable is a fixed object so that it can be posted and later cancelled with
     * removeCallbacks by identity.
     */
    private val openLater = Runnable { openAgain?.let { reopen(it) } }

    private val lineTranslator = Runnable { translateLine() }

    private val translateLater = Runnable { translateTurns() }

    private val streamWaiter = Runnable { waitForStream() }

    private val notesSaver = Runnable { saveNotes() }

    /**
     * endForAllAnswered runs only when timedOut returns an outcome.
     */
    private val endForAllWait = Runnable { endingForAll.timedOut()?.let { endForAllAnswered(it) } }
}
