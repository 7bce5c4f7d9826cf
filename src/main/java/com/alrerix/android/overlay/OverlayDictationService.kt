/*
 * Runs a single external-field dictation capture as a microphone foreground service, driven by
 * intent actions and by calls on the companion object. ACTION_START checks the process id against
 * a pending capture, enters the foreground and builds a StreamingDictationRecorder. Its listener
 * feeds each frame to a TakeVoice, an optional LiveTake and a DictationWatch, and posts each watch
 * change to the main thread for guard, which raises alerts or closes the capture. finishCapture is
 * the one end path: it sets finishing, stops the recorder on IO, reports to the runtime, then
 * clears the per-capture fields and stops the service. The static instance and the elapsed and
 * alert flows let other code read and steer the running capture.
 */
package com.alrerix.android.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import com.alrerix.android.R
import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.audio.DictationWatch
import com.alrerix.android.audio.MicChoice
import com.alrerix.android.audio.MicProbe
import com.alrerix.android.audio.StreamingDictationRecorder
import com.alrerix.android.audio.TakeVoice
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.DirectDictation
import com.alrerix.android.capture.LiveDictation
import com.alrerix.android.capture.LiveTake
import com.alrerix.android.capture.TakeVoiceRouting
import com.alrerix.android.net.ClientFailure
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.system.AppReturn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Captures external-field dictation as a microphone foreground service.
 */
class OverlayDictationService : Service() {
    /**
     * SupervisorJob keeps one failed collector from cancelling the others. Main.immediate runs
     * launched blocks at once when already on the main thread, so the collectors and the finish
     * coroutine change the fields on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Brings watch changes, probe completion and keepGoing requests back to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A getter, so CompanionRuntime.get is called on every use rather than once.
     */
    private val runtime get() = CompanionRuntime.get(this)
    /**
     * Non-null from ACTION_START until finishCapture's finally block. The busy checks, the probe
     * and the companion getters test it to see whether a capture holds the microphone.
     */
    private var recorder: ChunkedDictationRecorder? = null
    private var watch: DictationWatch? = null
    /**
     * Null when the capture is a practice run or live dictation is unavailable. keepGoingNow
     * forwards to it only when present.
     */
    private var liveTake: LiveTake? = null
    private var takeVoice: TakeVoice? = null
    /**
     * Collector for microphone fallback notices; it is cancelled before a new one starts and when
     * a capture finishes.
     */
    private var micNotices: Job? = null
    /**
     * Id of the pending capture this service serves. While it is null, guard ignores watch changes
     * and finishCapture reports nothing to the runtime.
     */
    private var processId: String? = null
    /**
     * Set by finishCapture, which returns at once when it is already set, so the finish work runs
     * once. Nothing in this class sets it back to false.
     */
    private var finishing = false
    /**
     * Keeps a repeated PROBE from starting a second test thread while one is still running.
     */
    private var probing = false

    override fun onCreate() {
        super.onCreate()
        // Published so the companion functions can reach the live service.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            when (intent?.action) {
                ACTION_START -> {
                    // A start request still calls startForeground before refusing, because a
                    // service started for the foreground must reach it promptly.
                    if (recorder != null) {
                        // One external field at a time.
                        foreground(notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                        runtime.notice(R.string.companion_capture_busy)
                        return START_NOT_STICKY
                    }
                    // The id must name a pending capture in the runtime; that capture's createdAt
                    // is later handed to DirectDictation.began. A missing id or an unknown id both
                    // leave through leaveForeground.
                    val processId = intent!!.getStringExtra("companion_process_id")
                    val approval = processId
                        ?.let(runtime::pendingCapture)
                        ?.createdAt
                    // leaveForeground still enters the foreground briefly, so the start request is
                    // honoured before the service stops.
                    if (processId == null || approval == null) {
                        leaveForeground()
                        return START_NOT_STICKY
                    }
                    // Stored before startForeground so that a later throw reaches the outer catch
                    // with the id, which reports it through captureFailed.
                    this.processId = processId
                    val started = notification()
                    try {
                        // The platform can refuse a microphone foreground start. Only a direct
                        // start from the bubble recovers here; any other refusal is rethrown to
                        // the outer catch.
                        foreground(started, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    } catch (e: Exception) {
                        // A refused direct start is handed to the transparent screen instead.
                        if (!intent.getBooleanExtra(EXTRA_DIRECT, false)) throw e
                        Log.i("AlrerixCompanion", "Direct microphone start refused", e)
                        // Cleared so this service no longer claims the process, while
                        // captureNeedsScreen routes the capture to the transparent screen.
                        this.processId = null
                        runtime.captureNeedsScreen(processId)
                        leaveForeground()
                        return START_NOT_STICKY
                    }
                    Log.i(
                        "AlrerixCompanion",
                        if (intent.getBooleanExtra(EXTRA_DIRECT, false)) {
                            "Microphone started from the bubble"
                        } else {
                            "Microphone started from the transparent screen"
                        },
                    )
                    // The key is built from the process id, for example "external-field:abc" for
                    // the id "abc".
                    val destination = CaptureDestination(insertionAnchor = "external-field:$processId")
                    DirectDictation.warm(this)
                    val microphoneOwner = CaptureRuntime.requireOwner(this)
                    val voice = TakeVoice().also { takeVoice = it }
                    // lateinit because the live-take session lambda and the listener need the
                    // recorder before it exists. Reading rec before it is assigned below throws.
                    lateinit var rec: ChunkedDictationRecorder
                    // Practice captures skip live dictation and start the recorder with practice
                    // options.
                    val guide = runtime.isPractice(processId)
                    // When live is null, the watch gets carryTake false and the recorder gets
                    // liveOwned false.
                    val live = if (guide || !LiveDictation.available(this)) {
                        null
                    } else {
                        // The session is passed as a lambda because the recorder is only built
                        // further down.
                        LiveDictation.take(this, microphoneOwner, { rec.session }, silenceDbfs = -51.0)
                    }
                    val limits = LiveDictation.limits(this)
                    // The limits are given in seconds and converted to milliseconds; for example,
                    // a silenceSeconds of 120 gives an idleWindowMs of 120000.
                    val dictation = DictationWatch(
                        start = System.currentTimeMillis(),
                        silenceMs = limits.silenceSeconds * 1_000,
                        unconfirmedMs = limits.unconfirmedAudioSeconds * 1_000,
                        countSilence = live != null,
                    )
                    this.watch = dictation
                    liveTake = live
                    // Captured by the listener and switched off on the first frame, so
                    // "primer_audio" is marked once per capture.
                    var firstSound = true
                    val activeRecorder = StreamingDictationRecorder(
                        context = this,
                        destination = destination,
                        listener = object : StreamingDictationRecorder.Listener {
                            override fun opened(chunkId: String) {
                                live?.opened(chunkId)
                            }

                            // Each frame goes to the voice tracker, then the live take, then the
                            // watch, which turns it into a state using the current time and the
                            // voiced flag.
                            override fun frame(chunkId: String, index: Int, pcm: ByteArray, voiced: Boolean) {
                                if (firstSound) {
                                    firstSound = false
                                    DirectDictation.get(this@OverlayDictationService)
                                        .mark(rec.session, "primer_audio")
                                }
                                voice.frame(chunkId, voiced, pcm)
                                live?.frame(chunkId, index, pcm, voiced)
                                // The comparison is by identity. guard is posted only when packet
                                // returns a different State object, so unchanged frames post
                                // nothing.
                                val before = dictation.state
                                val state = dictation.packet(System.currentTimeMillis(), voiced = voiced)
                                if (state !== before) {
                                    // guard touches notifications, the alert flow and
                                    // finishCapture, so it runs on the main thread and not inside
                                    // the recorder callback.
                                    main.post { guard(state) }
                                }
                            }

                            // The live take is sealed before settle runs. A failure in settle
                            // becomes a notice and is not passed back to the recorder.
                            override fun sealed(chunkId: String, lastFrame: Int) {
                                live?.sealed(chunkId, lastFrame)
                                try {
                                    settle(voice, rec, microphoneOwner, chunkId)
                                } catch (e: Exception) {
                                    runtime.notice(R.string.companion_error, e)
                                }
                            }

                            override fun released(chunkId: String, lastFrame: Int) {
                                live?.released(chunkId)
                            }

                            override fun ended() {
                                live?.ended()
                            }
                        },
                        live = live != null,
                    ) { }.recorder
                    // Assigned before start, so the listener and the live take can read
                    // rec.session once frames arrive.
                    rec = activeRecorder
                    // Lets the live take cut the recorder.
                    live?.cut = { rec.cut() }
                    // Clears any alert left from an earlier capture, including closed-capture
                    // alerts.
                    _alert.value = null
                    // Set before start, so the busy checks and the companion getters see the
                    // capture at once.
                    recorder = activeRecorder
                    activeRecorder.start(if (guide) CaptureOptions(practice = true) else null)
                    // The mode strings "vivo" and "archivo" are chosen by whether a live take
                    // exists.
                    DirectDictation.get(this).began(activeRecorder.session, approval, if (live != null) "vivo" else "archivo")
                    // The clock restarts from zero, with its running start set to now.
                    _elapsed.value = CaptureClock(0L, System.currentTimeMillis())
                    runtime.captureStarted(processId, activeRecorder.session)
                    UsageEvents.dictationStarted(if (guide) "guide" else "bubble")
                    // Only one collector listens to MicChoice.fallback at a time.
                    micNotices?.cancel()
                    micNotices = scope.launch {
                        // Each non-null choice posts a notice; the refused flag chooses between
                        // the two texts, and choice.name fills each.
                        MicChoice.fallback.collect { choice ->
                            if (choice != null) {
                                runtime.notice(
                                    getString(
                                        if (choice.refused) R.string.mic_choice_refused_detail
                                        else R.string.mic_choice_fallback_short,
                                        choice.name,
                                    ),
                                )
                            }
                        }
                    }
                    // Mirrors pause state into the clock and the ongoing notification.
                    scope.launch {
                        // Collects for the life of the scope, which onDestroy cancels.
                        activeRecorder.states.collect { session ->
                            val paused = session?.state == CaptureState.PAUSED
                            // A pause freezes the clock through stopped(); resumeNow starts it
                            // again.
                            if (paused) _elapsed.value = _elapsed.value.stopped()
                            // Once finishing, the ongoing notification is not posted again while
                            // the service winds down.
                            if (!finishing) {
                                try {
                                    getSystemService(NotificationManager::class.java)!!
                                        .notify(NOTIFICATION_ID, notification(paused))
                                } catch (e: Exception) {
                                    Log.e("AlrerixCompanion", "Could not update the dictation notice", e)
                                }
                            }
                        }
                    }
                }

                // STOP finishes and transcribes; KEEP finishes with transcribe false, which
                // cancels the recorder.
                ACTION_PAUSE -> pauseNow()
                ACTION_RESUME -> resumeNow()
                ACTION_CONTINUE -> keepGoingNow()
                ACTION_STOP -> finishCapture(transcribe = true)
                ACTION_KEEP -> finishCapture(transcribe = false)
                // The probe must also reach the foreground before it uses the microphone.
                ACTION_PROBE -> {
                    if (recorder != null) {
                        // A running capture already owns the microphone; the test is skipped.
                        foreground(notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                        return START_NOT_STICKY
                    }
                    try {
                        // A refusal is passed to MicProbe.refused, and the service then leaves.
                        foreground(probeNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    } catch (e: Exception) {
                        Log.e("AlrerixCompanion", "Microphone test refused", e)
                        MicProbe.refused()
                        leaveForeground()
                        return START_NOT_STICKY
                    }
                    // A repeated PROBE during a running test only posts the foreground
                    // notification again.
                    if (!probing) {
                        probing = true
                        // Runs the microphone test off the main thread.
                        Thread({
                            try {
                                // Runs synchronously on this worker thread. The finally block
                                // returns to the main thread even if the test throws.
                                MicProbe.forBubble(this)
                            } finally {
                                // Stops the service afterwards unless a capture has started meanwhile.
                                main.post {
                                    probing = false
                                    // If a START arrived during the test, recorder is set and the
                                    // service keeps running.
                                    if (recorder == null) {
                                        stopForeground(STOP_FOREGROUND_REMOVE)
                                        stopSelf()
                                    }
                                }
                            }
                        }, "alrerix-mic-test").start()
                    }
                    return START_NOT_STICKY
                }
                else -> {
                    // A null intent or an unknown action stops the service.
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
        } catch (e: Exception) {
            // Any throw from the branches above is tracked by its failure code.
            ClientFailure.track(this, "dictation", "record", ClientFailure.code(e))
            val started = processId
            // The generic notice appears when no process was stored or captureFailed returns null.
            if (started == null || runtime.captureFailed(started, e) == null) {
                runtime.notice(R.string.companion_error, e)
            }
            // Without a recorder the service must still reach the foreground before it stops. With
            // one, stopSelf alone leads to onDestroy, which calls onServiceStopped.
            if (recorder == null) leaveForeground() else stopSelf()
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service with a
        // null intent after killing it.
        return START_NOT_STICKY
    }

    /** Hands a sealed chunk to [TakeVoiceRouting.settle]. */
    private fun settle(
        voice: TakeVoice,
        active: ChunkedDictationRecorder,
        microphoneOwner: String,
        chunkId: String,
    ) = TakeVoiceRouting.settle(
        context = this,
        voice = voice,
        sessionId = active.session,
        chunkId = chunkId,
        owner = microphoneOwner,
    )

    /** Notification shown while the microphone test runs. */
    private fun probeNotification(): Notification {
        // Creating the channel on each call is repeated work; an existing channel keeps its
        // importance.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.companion_title), NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.brand_symbol)
            .setContentTitle("Alrerix")
            .setContentText(getString(R.string.voice_issue_test_speak))
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
    }

    private fun foreground(notification: Notification, type: Int) {
        // From R onward the service type is passed; earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTIFICATION_ID, notification, type)
        else startForeground(NOTIFICATION_ID, notification)
    }

    /** Enters the foreground briefly, then leaves it and stops the service. */
    private fun leaveForeground() {
        try {
            // On API 34 and later the short-service type is used, so this brief foreground visit
            // does not claim the microphone.
            if (Build.VERSION.SDK_INT >= 34) {
                foreground(notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
        } catch (e: Exception) {
            Log.e("AlrerixCompanion", "Could not reach the foreground to stop", e)
        }
        // Runs whether or not the foreground was reached, so the service always removes its
        // notification and stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun pauseNow() {
        // Does nothing when no capture is open; the pause reaches the clock through the states
        // collector.
        recorder?.pause()
    }

    private fun resumeNow() {
        val active = recorder ?: return
        // Ignored when the recorder is already running or the capture is finishing, so a duplicate
        // resume does not move the clock's start.
        if (active.isRunning || finishing) return
        active.resume()
        val current = _elapsed.value
        // copy keeps the time already counted and sets only a new running start.
        _elapsed.value = current.copy(since = System.currentTimeMillis())
    }

    private fun finishCapture(transcribe: Boolean) {
        // The collector is cancelled even on a repeated call, before the finishing check.
        micNotices?.cancel()
        micNotices = null
        if (finishing) return
        finishing = true
        _elapsed.value = _elapsed.value.stopped()
        // Pending watchdog questions are dropped once the capture finishes.
        if (_alert.value?.kind in setOf(ProblemKind.IDLE_SOON, ProblemKind.STILL_DICTATING)) {
            _alert.value = null
            getSystemService(NotificationManager::class.java)!!.cancel(ALERT_ID)
        }
        val active = recorder
        if (!transcribe) {
            // Discarding cancels the recorder first; the stop call below still runs on the
            // cancelled recorder.
            active?.cancel()
        } else {
            // When transcribing, DirectDictation is told that the session was released before the
            // stop.
            active?.let { DirectDictation.get(this).released(it.session) }
        }
        scope.launch {
            try {
                // Stops the recorder off the main thread.
                withContext(Dispatchers.IO) { active?.stop() }
                // hadVoice is false only when takeVoice exists and reports heard == false; with
                // takeVoice null, null != false gives true.
                processId?.let { started ->
                    runtime.captureFinished(started, transcribing = transcribe, hadVoice = takeVoice?.heard != false)
                }
            } catch (e: Exception) {
                ClientFailure.track(this@OverlayDictationService, "dictation", "record", ClientFailure.code(e))
                processId?.let { runtime.captureFailed(it, e) }
            } finally {
                // Runs whether the stop succeeded or failed: it clears every per-capture field,
                // resets the clock and stops the service.
                recorder = null
                watch = null
                liveTake = null
                takeVoice = null
                processId = null
                _elapsed.value = CaptureClock()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Reacts to a change of the open-microphone watch: closes the capture or raises an alert.
     */
    private fun guard(state: DictationWatch.State) {
        // Posted calls can arrive after the process id was cleared or finishing began, and both
        // end the check early.
        val started = processId ?: return
        if (finishing) return
        val current = _alert.value
        // A close from the watch outranks any warning and ends the capture.
        when (state.close) {
            DictationWatch.Close.IDLE -> {
                // Closing for silence keeps and transcribes the audio, while NO_ANSWER below
                // discards it.
                alertOnce(DictationAlert(ProblemKind.CLOSED_IDLE, started, minutes = silenceMinutes()))
                finishCapture(transcribe = true)
                return
            }
            DictationWatch.Close.NO_ANSWER -> {
                alertOnce(DictationAlert(ProblemKind.CLOSED_NO_ANSWER, started))
                finishCapture(transcribe = false)
                return
            }
            null -> Unit
        }
        val kind = when (state.alert) {
            DictationWatch.Alert.IDLE_SOON -> ProblemKind.IDLE_SOON
            DictationWatch.Alert.STILL_DICTATING -> ProblemKind.STILL_DICTATING
            null -> null
        }
        // With no warning pending, the current alert, whatever its kind, and the alert
        // notification are cleared.
        if (kind == null) {
            _alert.value = null
            getSystemService(NotificationManager::class.java)!!.cancel(ALERT_ID)
            return
        }
        // A warning is raised only when its kind changes, so frames that repeat the same state do
        // not vibrate again.
        if (current?.kind != kind) {
            // minutes is one less than the configured limit; for example, silenceSeconds of 300
            // gives silenceMinutes 5 and minutes 4.
            alertOnce(
                DictationAlert(
                    kind = kind,
                    processId = started,
                    deadline = state.deadline,
                    minutes = (
                        if (kind == ProblemKind.IDLE_SOON) silenceMinutes() else unconfirmedMinutes()
                    ) - 1,
                ),
            )
        }
    }

    /** Publishes an alert, vibrates, and shows it as a notification when the bubble is not on screen. */
    private fun alertOnce(alert: DictationAlert) {
        // Published before vibrating, so observers of alert see it even if vibration or the
        // notification fails.
        _alert.value = alert
        try {
            getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            Log.e("AlrerixCompanion", "Could not vibrate for the dictation alert", e)
        }
        val notices = getSystemService(NotificationManager::class.java)!!
        // While the bubble is visible it presents the alert, so the system notification is
        // withdrawn.
        if (CompanionBubble.onScreen) {
            notices.cancel(ALERT_ID)
            return
        }
        when {
            // Falls back to an in-app notice when notifications are disabled.
            !notices.areNotificationsEnabled() -> {
                // Title and body are joined as "title. body" for the in-app notice.
                val (title, body) = alertTexts(alert)
                runtime.notice("$title. $body")
            }
            else -> try {
                notices.notify(ALERT_ID, alertNotification(alert))
            } catch (e: Exception) {
                runtime.notice(R.string.companion_error, e)
            }
        }
    }

    /**
     * The literal "1:00" is passed as a format argument to both warning texts. The else branch
     * covers CLOSED_NO_ANSWER.
     */
    private fun alertTexts(alert: DictationAlert): Pair<String, String> = when (alert.kind) {
        ProblemKind.IDLE_SOON -> {
            getString(R.string.companion_idle_soon_title, "1:00") to
                getString(R.string.companion_idle_soon_body, alert.minutes)
        }
        ProblemKind.STILL_DICTATING -> {
            getString(R.string.companion_still_title) to
                getString(R.string.companion_still_body, alert.minutes, "1:00")
        }
        ProblemKind.CLOSED_IDLE -> {
            getString(R.string.companion_closed_idle_title) to
                getString(R.string.companion_closed_idle_body, alert.minutes)
        }
        else -> getString(R.string.companion_closed_no_answer_title) to getString(R.string.companion_closed_no_answer_body)
    }

    private fun alertNotification(alert: DictationAlert): Notification {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            // High importance so the alert shows as heads-up.
            NotificationChannel(ALERT_CHANNEL, getString(R.string.companion_alert_channel), NotificationManager.IMPORTANCE_HIGH),
        )
        val (title, body) = alertTexts(alert)
        return Notification.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.brand_symbol)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .apply {
                // Warnings get an action that sends ACTION_CONTINUE to this service and expire at
                // the watch deadline; for example, a deadline 45000 ms ahead gives a 45000 ms
                // timeout.
                when (alert.kind) {
                    ProblemKind.IDLE_SOON -> {
                        addAction(alertAction(R.string.companion_keep_dictating, ACTION_CONTINUE, 3))
                        setTimeoutAfter(alert.deadline - System.currentTimeMillis())
                    }
                    ProblemKind.STILL_DICTATING -> {
                        addAction(alertAction(R.string.companion_still_yes, ACTION_CONTINUE, 3))
                        setTimeoutAfter(alert.deadline - System.currentTimeMillis())
                    }
                    // A closed capture only opens the app.
                    else -> setContentIntent(
                        PendingIntent.getActivity(
                            this@OverlayDictationService,
                            4,
                            AppReturn.intent(this@OverlayDictationService),
                            PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                }
            }
            .build()
    }

    private fun alertAction(label: Int, action: String, code: Int): Notification.Action {
        // Request code 3 differs from the ongoing notification's codes 1 and 2, so the pending
        // intents do not replace one another.
        val pending = PendingIntent.getService(
            this,
            code,
            Intent(this, OverlayDictationService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(null, getString(label), pending).build()
    }

    /**
     * Whole minutes, rounded down; for example, 150 seconds gives 2.
     */
    private fun silenceMinutes() = (LiveDictation.limits(this).silenceSeconds / 60).toInt()

    private fun unconfirmedMinutes() = (LiveDictation.limits(this).unconfirmedAudioSeconds / 60).toInt()

    /**
     * Extends the watch after the owner asks to keep dictating, and re-evaluates the alert.
     */
    private fun keepGoingNow() {
        // keepGoing returns null when the watch has nothing to extend, and then nothing changes.
        val active = watch ?: return
        val state = active.keepGoing(System.currentTimeMillis()) ?: return
        // The live take is told too, before guard rechecks the new state.
        liveTake?.keepGoing()
        guard(state)
    }

    private fun notification(paused: Boolean = false): Notification {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.companion_title), NotificationManager.IMPORTANCE_LOW),
        )
        // The text follows the pause state; Stop and Keep use request codes 1 and 2 and send
        // ACTION_STOP and ACTION_KEEP to this service.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.brand_symbol)
            .setContentTitle("Alrerix")
            .setContentText(getString(if (paused) R.string.companion_paused_short else R.string.companion_listening))
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(notificationAction(R.string.companion_stop, ACTION_STOP, 1))
            .addAction(notificationAction(R.string.companion_keep, ACTION_KEEP, 2))
            .build()
    }

    private fun notificationAction(label: Int, action: String, code: Int): Notification.Action {
        val pending = PendingIntent.getService(
            this,
            code,
            Intent(this, OverlayDictationService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(null, getString(label), pending).build()
    }

    override fun onDestroy() {
        // Lets the recorder react when the service stops mid-capture.
        recorder?.onServiceStopped()
        recorder = null
        // Cancels the collectors, and also a finish coroutine that is still running.
        scope.cancel()
        // Cleared only if still this service, so a newer instance's reference is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * finishCapture ends with stopSelf, so the service stops after the platform's timeout
     * callback.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Discards the capture when the platform's foreground time runs out.
        finishCapture(transcribe = false)
    }

    /**
     * Binding is not supported; the service is driven only by start intents and companion calls.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "alrerix-companion-capture"
        /**
         * The two notification ids differ, so an alert never replaces the ongoing capture notice.
         */
        private const val NOTIFICATION_ID = 4201
        private const val ALERT_CHANNEL = "alrerix-dictation-alerts"
        private const val ALERT_ID = 4202
        const val ACTION_START = "com.alrerix.android.companion.START"
        const val ACTION_PAUSE = "com.alrerix.android.companion.PAUSE"
        const val ACTION_RESUME = "com.alrerix.android.companion.RESUME"
        const val ACTION_STOP = "com.alrerix.android.companion.STOP"
        const val ACTION_KEEP = "com.alrerix.android.companion.KEEP"
        const val ACTION_CONTINUE = "com.alrerix.android.companion.CONTINUE"
        const val ACTION_PROBE = "com.alrerix.android.companion.PROBE"
        const val EXTRA_DIRECT = "com.alrerix.android.companion.DIRECT"

        /**
         * Volatile because the companion getters read it from whatever thread calls them.
         */
        @Volatile
        var instance: OverlayDictationService? = null
            private set
        /**
         * Held in the companion so observers can collect before any service exists and after one
         * ends.
         */
        private val _elapsed = MutableStateFlow(CaptureClock())
        private val _alert = MutableStateFlow<DictationAlert?>(null)

        /** Running time of the current capture. */
        val elapsed: StateFlow<CaptureClock> = _elapsed

        /** The open-microphone watchdog's current alert, if any; null when there is none. */
        val alert: StateFlow<DictationAlert?> = _alert

        /** Refreshes the bubble host. */
        fun start(context: Context) {
            // Only refreshes the bubble host; it does not start this service.
            BubbleHost.refresh(context)
        }

        fun stop(context: Context) {
            // Discards the running capture, if any, without transcribing.
            instance?.finishCapture(transcribe = false)
        }

        /**
         * Drops the held process id and discards the running capture.
         */
        fun stopOrphan() {
            // processId is cleared first, so finishCapture reports nothing to the runtime for this
            // capture.
            instance?.let {
                it.processId = null
                it.finishCapture(transcribe = false)
            }
        }

        fun pause(context: Context) {
            // Calls the service directly, so it must be called on the main thread.
            instance?.pauseNow()
        }

        fun resume(context: Context) {
            instance?.resumeNow()
        }

        /**
         * True when the running capture for [processId] has heard no voice so far.
         */
        fun voiceless(processId: String): Boolean =
            instance?.let { it.processId == processId && it.takeVoice?.heard == false } == true

        /** Whether [processId] is the capture currently held and not finishing. */
        fun holds(processId: String): Boolean = instance?.let { it.processId == processId && !it.finishing } == true

        /**
         * Session of the recorder currently running, or null when none is.
         */
        val heldCapture: String?
            get() = instance?.recorder?.session

        /** True while a capture records and is not finishing. */
        val recording: Boolean
            get() = instance?.let { it.recorder != null && !it.finishing } == true

        /** Including the short finalisation after the owner has asked to stop. */
        val capturing: Boolean
            get() = instance?.recorder != null

        /**
         * Finishes the held capture with the given transcribe choice; it does nothing when no
         * service exists.
         */
        fun finish(context: Context, transcribe: Boolean) {
            instance?.finishCapture(transcribe)
        }

        /**
         * Runs [keepGoingNow] on the service's main thread.
         */
        fun keepGoing() {
            // Posted because a caller may be on another thread, and keepGoingNow touches the watch
            // and notifications.
            instance?.let { service -> service.main.post { service.keepGoingNow() } }
        }

        /** Clears an alert about a closed capture. */
        fun dismissAlert() {
            val shown = _alert.value
            // Only closed-capture alerts are cleared here; a pending warning stays until guard or
            // finishCapture clears it.
            if (shown?.kind in setOf(ProblemKind.CLOSED_IDLE, ProblemKind.CLOSED_NO_ANSWER)) _alert.value = null
        }
    }
}
