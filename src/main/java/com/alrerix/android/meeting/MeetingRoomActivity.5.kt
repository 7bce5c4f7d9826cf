/*
 * Opens the meeting room for the link passed in the intent, or hands over to the app and closes
 * when the link does not parse. Before any UI is shown, onCreate restores the passcode, draft note
 * and remembered choices for this link, records how the room was opened in the entry trail, and
 * sets the shared VirtualMeeting state. It then builds the Compose screen and starts collectors
 * for requests, live text and capture state. Last, it either shows a paused notice or calls begin.
 * begin asks for any missing permissions, and the permission callback opens the engine.
 */
package com.alrerix.android.meeting

import android.Manifest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.system.AppReturn
import com.alrerix.android.ui.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The meeting screen: opens the room for one meeting link, restores its draft
 * note and remembered choices, and starts the engine once permissions allow.
 */
class MeetingRoomActivity : ComponentActivity() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Registered as a field because launchers must be registered before the activity starts. The
     * callback opens the engine whatever was granted or denied.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            asking = false
            openEngine()
        }
    /**
     * Once posted, it reposts itself every 1000 ms on the main looper.
     */
    private val tick = object : Runnable {
        override fun run() {
            main.postDelayed(this, 1_000L)
        }
    }
    private lateinit var link: MeetingLink
    /**
     * Non-null after a restore means the room waits for an answer about a cut recording instead of
     * beginning.
     */
    private var interrupted: String? = null
    private lateinit var layout: PageLayout
    private var savedPasscode: String? = null
    private val translations = TurnTranslations()
    private val trail = EntryTrail()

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
                base.copy(pointOnEveryScreen = true)
            } else base
        }
        // Records how the room was opened.
        MeetAccountTrial.inMeeting = false
        EntryTrail.current = trail
        trail.room(
            link = parsed,
            engine = layout.engine,
            microphone = granted(Manifest.permission.RECORD_AUDIO),
            camera = granted(Manifest.permission.CAMERA),
            notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(Manifest.permission.POST_NOTIFICATIONS),
            restored = savedInstanceState != null,
            version = "0.364.0",
            account = accountTrial,
        )
        VirtualMeeting.open = true
        VirtualMeeting.resumeWhenInside = false
        setMuted(false)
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
        lifecycleScope.launch { MeetingBus.requests.collect { ask -> pendingAsk = ask } }
        lifecycleScope.launch { LiveMeetingStream.display.collect { text -> liveText = text } }
        lifecycleScope.launch {
            CaptureService.state.collect { state ->
                captureState = state
            }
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
                interrupted = withContext(Dispatchers.IO) { MeetingDraft.restoreInterrupted(this@MeetingRoomActivity) }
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
}
