/*
 * Runs the meeting room screen. It sends commands to an embedded meeting page and keeps a
 * CaptureService recording in step with the room. Recording state is held in recordingId,
 * recordingEnded and paused. Pause, resume and stop reach the service as intent actions, and a
 * resume waits until the room stage is INSIDE. Notes are written to the recording once one exists
 * and to MeetingDraft otherwise, with notesSaved holding the last text stored. Notice buttons are
 * routed through noticeAction, and ending the meeting for everyone either gets an answer from the
 * page or is settled by an eight-second timer.
 */
package com.alrerix.android.meeting

import android.Manifest
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.MeetingMarks
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.InAppNotices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeetingRoomActivity : ComponentActivity() {
    /**
     * Pending cut held while the recents re-entry question is open; answerCut consumes it once and
     * clears it.
     */
    private var interrupted: String? = null
    private lateinit var layout: PageLayout
    private var leaving = false
    private lateinit var link: MeetingLink
    private var recordingAsked = false
    private var recordingId: String? = null
    private var resumeOnEntry = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Tracks an end-for-all request: asked() is called before the page is tapped, and timedOut()
     * yields an outcome or null.
     */
    private val endingForAll = EndForAll()
    /**
     * Set from now() whenever a pause or resume succeeds.
     */
    private var resumedAt = 0L
    /**
     * Turns a tap on MUTE into the local muted value from the toggled mic state and the tap time.
     */
    private val micTouch = MicTouch()
    /**
     * dismiss records a notice in ownDismissed and bumps ownVersion only when the notice is a key
     * here.
     */
    private val own = LinkedHashMap<RoomNotice, Long>()
    private val ownDismissed = HashSet<RoomNotice>()
    /**
     * Last notes text known to be stored. Saves skip when notes equals it, and endRecording resets
     * it to "" together with notes.
     */
    private var notesSaved: String? = null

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
                withContext(Dispatchers.IO) { saveNotesText(this@MeetingRoomActivity, id, text) }
                // notesSaved moves only after the write succeeds, so a failed save is tried again
                // on the next call; the draft is cleared because the recording now holds the text.
                notesSaved = text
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
                when ((view.noticeArgs[notice] ?: emptyList()).micFixes().getOrNull(index)) {
                    MicFix.RETRY -> retry()
                    MicFix.MUTE_APP -> engine?.command(PageCommands.unmute())
                    MicFix.WINDOWS_MIC -> openSettings(Settings.ACTION_PRIVACY_SETTINGS)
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
            EndForAll.Outcome.GONE_FOR_EVERYONE -> {
                markLeft()
                // After markLeft, the meeting finishes 1000 ms later.
                main.postDelayed({ finishMeeting() }, 1000)
            }
            // The first button of the warning calls endForAll again.
            EndForAll.Outcome.WARN -> raise(RoomNotice.NO_TERMINO_TODOS)
            null -> Unit
        }
    }
}
