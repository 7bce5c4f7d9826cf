/*
 * The activity side of a meeting room: on each new meeting view it logs what the microphone and
 * phone report, raises or drops its own notices, and decides what follows the meeting's end. Each
 * notice it shows gets its text arguments written into ownArgs before raise is called, and own and
 * ownDismissed record what is up. Log lines pass through micLines, which decides per key whether a
 * line is written. Device readings in phone() drive the heat steps, which heatNotice turns into
 * the CALOR notice.
 */
package com.alrerix.android.meeting

import android.os.Build
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.InAppNotices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MeetingRoomActivity : ComponentActivity() {
    /**
     * Its url keys the stored choices in saveChoice; being lateinit, reading it before assignment
     * throws, and saveChoice's catch would report that as an unsaved change.
     */
    private lateinit var link: MeetingLink
    /**
     * Non-null means a recording exists; ended, answerSigues, logDelivery and phone all branch on
     * it.
     */
    var recordingId: String? = null

    /**
     * Notices this activity has raised; heatNotice tests membership here, with ownDismissed and
     * ownArgs, to tell whether CALOR is on screen.
     */
    private val own = LinkedHashMap<RoomNotice, Long>()
    private val ownArgs = HashMap<RoomNotice, List<String>>()
    private val ownDismissed = HashSet<RoomNotice>()

    /**
     * -1 until the room is entered; it gives seconds inside for the thermal line and the 15-second
     * level log, and roomEnd receives insideAt >= 0 as a flag.
     */
    private var insideAt = -1L
    private var stopped = false
    private var cameraOffLooks = 0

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
                withContext(Dispatchers.IO) { readFolders(this@MeetingRoomActivity) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                TechLog.w("meeting", "folders not read for Guardar en", e)
                InAppNotices.show(tr("No pudimos leer tus carpetas. La nota sale como nota nueva.", "We could not read your folders. The note comes out as a new note."))
                folders
            }
        }
    }

    private fun chooseLanguage(code: String) { sheet = RoomSheet.NONE; language = code; saveChoice("language", code) }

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
                        deviceType = it.audioDevice?.type,
                        sampleRate = it.clientFormat.sampleRate,
                        channels = it.clientFormat.channelCount,
                        silenced = it.isClientSilenced,
                    )
                },
                bluetoothInput = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).any { it.type in MeetingMessages.BLUETOOTH_MICS },
                sco = manager.isBluetoothScoOn,
                mode = manager.mode,
                communication = if (Build.VERSION.SDK_INT >= 31) manager.communicationDevice?.type else null,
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

}
