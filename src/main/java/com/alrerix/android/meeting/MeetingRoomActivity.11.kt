/*
 * Runs the meeting room. It turns the recording service state and the page view into notices and a
 * live status snapshot, publishes them on MeetingBus, and keeps the picture-in-picture window
 * current. serviceNotices feeds the room's own notices through raise and drop; notices merges them
 * with the view's notices, and shownNotice picks one by noticeIndex for publish. Finish requests
 * from the bus (answer) and from the intent (roomAsk) both go through askFinish, which drops a
 * duplicate that arrives by the other path. act maps each RoomAct onto a sheet change, a page
 * command to engine or local state.
 */
package com.alrerix.android.meeting

import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.capture.LiveTextLoss
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.capture.TransmissionHold
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr

class MeetingRoomActivity : ComponentActivity() {
    /**
     * Which path last asked to finish (true for the bus, false for the intent), or null when no
     * request is pending; read by askFinish together with finishAskedAt.
     */
    private var finishVia: Boolean? = null
    internal var leaving = false
    private lateinit var link: MeetingLink
    internal var recordingId: String? = null
    private val text = MeetingText()
    internal val main = Handler(Looper.getMainLooper())
    private var resumedAt = 0L
    private var finishAskedAt = 0L
    private val micTouch: MicTouch
    /**
     * Start of the 8 s window that publish uses for othersHeard.
     */
    private var insideAt = 0L
    /**
     * Key last pushed to the picture-in-picture params; it starts null, so the first allowed
     * update always goes through.
     */
    private var pipShown: List<Any?>? = null
    private val notesSaver: Runnable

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
            LiveTextLoss.AUDIO_ONLY -> now += RoomNotice.SIN_TEXTO
            LiveTextLoss.NO_CREDITS -> now += RoomNotice.SIN_CREDITOS
            LiveTextLoss.NO_PLAN -> now += RoomNotice.PLAN_SIN
            LiveTextLoss.SESSION_LOST -> now += RoomNotice.SESION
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
            visible = true,
            platform = link.platform,
            inside = inside,
            // Sólo en los primeros 8 s dentro y grabando, mientras no se oye a los demás o
            // el mic abierto aún no se oye.
            othersHeard = inside && recording && now() - insideAt < 8000L &&
                (!view.othersHeard || (!view.micHeard && !view.micMuted && !micDenied)),
            othersHeardNow = view.othersHeard,
            micHeard = view.micHeard,
            micLive = view.micLive,
            micUnknown = view.micUnknown,
            micMuted = muted,
            micDenied = micDenied || view.micDenied,
            micTaken = view.micTaken,
            silentMic = view.micSilence != null,
            othersLeft = view.othersLost,
            noAudio = view.noAudio,
            listenOnly = view.listenOnly,
            audioLeft = view.audioLeft,
            audioConnecting = view.audioConnecting,
            cameraOn = view.cameraOn,
            recording = recording,
            paused = ours && paused,
            recordingEnded = recordingEnded,
            liveTextLoss = recording && (
                service.liveTextLoss != null ||
                    service.hold == TransmissionHold.OTHER_DEVICE ||
                    service.hold == TransmissionHold.PRESENCE ||
                    RoomNotice.CONEXION in view.notices),
            // El título del aviso que se muestra ahora.
            activeNoticeTitle = shown?.let { roomNoticeCopy(it.notice, link.platform, it.args).title },
            activeNoticeUrgent = shown?.notice?.error == true,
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
                VirtualMeeting.setResumeWhenInside(false)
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
                    setOutput(action.output)
                }
                sheet = RoomSheet.NONE
            }
            is RoomAct.Level -> setLevel(action.level)
            RoomAct.Photo -> photo()
            RoomAct.Pause -> pause()
            RoomAct.Resume -> resume()
            is RoomAct.Notes -> {
                setNotes(action.text)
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
                setFolder(action.id)
                saveChoice("folder", action.id)
            }
            RoomAct.ToggleOriginal -> original = !original
            RoomAct.AskAi -> {
                sheet = RoomSheet.NONE
                setAskingAi(true)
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
}
