/*
 * Hosts a meeting's page inside this screen, moves the person through entry into the room and
 * records the meeting once they are inside. openEngine builds the page engine and opens the link.
 * reopen and reopenClean close the page and open it again, waiting out the pause a closed Gecko
 * page needs; for Meet, reopenClean first clears site data and gives up waiting after a timeout.
 * entered starts the capture service through startRecording, which polls on the main handler until
 * a session id appears and then passes it to recordingStarted. After that, checkRecording follows
 * the session's state, and model gathers all this state into one MeetingRoomModel for the screen.
 */
package com.alrerix.android.meeting

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle

import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.capture.MeetingMarks
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.languageName
import com.alrerix.android.ui.spokenLanguageName
import kotlin.jvm.internal.Ref

class MeetingRoomActivity : ComponentActivity() {

    private var barHiddenAgain = 0
    private var cleaning = false
    private lateinit var layout: PageLayout
    private var leaving = false
    private lateinit var link: MeetingLink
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
     * Capture session id once the service reports one; checkRecording does nothing while it is
     * null.
     */
    private var recordingId: String? = null
    /**
     * Read once by entered, which marks a re-entry in the recording and resumes it.
     */
    private var resumeOnEntry = false
    private var savedPasscode: String? = null
    private var startFailed = false
    private val main = Handler(Looper.getMainLooper())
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
    private var insideAt = -1L
    private var lobbyAt = -1L
    private var entryAt = -1L
    private val heat = HeatSteps()
    /** When a closed Gecko page may be replaced by the next one. */
    private var pageClosedAt = 0L
    private var pipShown: List<Any>? = null
    private val trail = EntryTrail()
    private val listener = object : MeetingEngine.Listener {}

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
            folder = folderName,
            spokenName = language?.spokenLanguageName() ?: tr("Detectar", "Detect"),
            targetName = target?.languageName(),
            language = language,
            translate = target,
            speakers = speakers,
            categories = summary,
            fixed = noteFixed,
            folderId = folder,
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
            shownLine = shownLine(),
            liveTurns = shownTurns(),
            notes = notes,
            captions = captions,
            showOriginal = original,
            chatUnread = view.chatUnread,
            photos = photos,
            isHost = view.isHost,
            ownBar = ownBar,
            barForPanel = barForPanel && !ownBar,
            joinLabel = view.joinLabel,
            again = view.again,
            entryProgress = progress,
            controls = offeredControls(view.controls, failedPanels),
            panel = view.panel,
            notice = shownNotice(),
            meetingCode = view.meetingNumber,
            meetingPass = view.passcode ?: savedPasscode,
            admitLink = link.url,
            output = output,
            outputs = outputs,
            waitingSince = waitingSince(lobbyAt, view.stage, view.entryStep),
            outReason = outReason,
            options = options,
            recording = recordingId != null && !recordingEnded,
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

    private fun reopen(why: String = "asked by the room") {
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
}
