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
package com.alrerix.android.meeting

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.MeetingMarks
import com.alrerix.android.capture.PageMeetings
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.system.AppReturn
import com.alrerix.android.ui.InAppNotices

class MeetingRoomActivity : ComponentActivity() {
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
     * Once true, finishMeeting and closeMeeting return at once, enterPip refuses, and onDestroy
     * does not finish the meeting again.
     */
    private var leaving = false
    private lateinit var link: MeetingLink
    private var pageAsked = false
    /**
     * True from onStop until onStart or onResume; while it is true, notices go to the notification
     * shade and exits do not open the app.
     */
    private var stopped = false
    private var recordingId: String? = null
    private var micCallback: AudioManager.AudioRecordingCallback? = null
    private var deviceCallback: AudioDeviceCallback? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var trail: EntryTrail
    private lateinit var tick: Runnable
    private lateinit var openLater: Runnable
    private lateinit var lineTranslator: Runnable
    private lateinit var translateLater: Runnable
    private lateinit var streamWaiter: Runnable
    private lateinit var notesSaver: Runnable

    /**
     * Main-thread handler for delayed room work and for the system callbacks that watchNetwork and
     * watchSystemMic receive.
     */
    private val main = Handler(Looper.getMainLooper())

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
            stopRecording(save = true)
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
}
