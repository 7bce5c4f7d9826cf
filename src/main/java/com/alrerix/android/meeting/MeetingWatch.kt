/*
 * Follows one meeting page from the events the room feeds it and says, on each tick, what the
 * page is showing as one MeetingView: its stage, the entry step, the audio on both sides and the
 * notices the page's state calls for. It also paces the room's entry moves (the name, the join
 * press, the join-audio tap and the clean retry) so each is sent once, or again only after a
 * pause, and writes the short log lines the room passes to the tech log. It holds no Android
 * object, so every time comes in as an argument.
 */
package com.alrerix.android.meeting

import java.util.Locale

/**
 * The watch over one meeting page.
 *
 * [cleanRetry]: a refusal may be retried once on its own, after the page's site data is
 * forgotten. [audioStep]: the page asks to join its audio once inside. [micSwitch]: the phone
 * has a microphone privacy switch. [meet]: the page is Meet's, which sends its sign-in page.
 * [asksFirst]: the join is pressed only once the page has said which choices it joins with.
 */
class MeetingWatch(
    private val cleanRetry: Boolean,
    private val audioStep: Boolean,
    private val micSwitch: Boolean,
    private val meet: Boolean,
    private val asksFirst: Boolean,
) {
    // ---- What the page said last ------------------------------------------------------------

    private var ui = MeetingEvent.PageUi()
    private var uiSeen = false
    private var tracks: MeetingEvent.MicTracks? = null
    private var button: MeetingEvent.MicButton? = null
    private var heardAt = -1L
    private var openedAt = -1L
    private var firstAt = -1L
    private var messages = 0

    // ---- Entry --------------------------------------------------------------------------------

    private var round = 1
    private var screen: RoomNotice? = null
    private var waitingRoom = false
    private var insideSaid = false
    private var lobbyAt = -1L
    private var insideAt = -1L
    private var joinPressed = false
    private var firstJoinSent = false
    private var pendingJoin: MeetingEvent.JoinAsked? = null
    private var nameWritten = false
    private var nameSends = 0
    private var nameAt = -1L
    private var audioTaps = 0
    private var audioTapAt = -1L
    private var cleanRetries = 0
    private var cleanAsked = false
    private var reopening = false
    private var accountPage = false
    private val requests = ArrayList<String>()

    /** The name the page filled in its join form, when it offered one. */
    var askedName: String? = null
        private set

    // ---- Endings ------------------------------------------------------------------------------

    private var ended = false
    private var endReason: RoomNotice? = null
    private var leftByPage = false
    private var awayFromMeeting = false

    // ---- Sound --------------------------------------------------------------------------------

    private var othersHeardAt = -1L
    private var othersSounded = false
    private var audioIn = false
    private var micHeardAt = -1L
    private var micMeasured = false
    private var micLevelAt = -1L
    private var micZerosSince = -1L
    private var othersPeakDb = Float.NEGATIVE_INFINITY
    private var micPeakDb = Float.NEGATIVE_INFINITY
    private val micSound = MicSound()
    private val micSoundAll = MicSound()
    private var heardAnyAt = -1L
    private var unmuteFailed: Unmute? = null
    private var retriedAt = -1L
    private var micTouchedAt = -1L

    // ---- Phone and connection -----------------------------------------------------------------

    private var micDenied = false
    private var systemMicTaken = false
    private var phoneCall = false
    private var online = true
    private var offlineAt = -1L
    private var peer: String? = null
    private var peerLostAt = -1L
    private var inSight = true

    // ---- Page controls and links --------------------------------------------------------------

    private var failedTaps = 0
    private var failedPanel: PageControl? = null
    private var chatLink: String? = null
    private var lastView: MeetingView = MeetingView(MeetingStage.OPENING)
    private val dismissed = HashSet<RoomNotice>()

    /** The stage of the last view, for log lines. */
    val stageName: String get() = lastView.stage.name.lowercase(Locale.ROOT)

    /** Takes in one event from the page, the phone or the room. */
    fun on(event: MeetingEvent, now: Long) {
        if (openedAt < 0) openedAt = now
        when (event) {
            is MeetingEvent.PageUi -> {
                heard(now)
                ui = event
                uiSeen = true
                reopening = false
                if (event.entry || event.drawn) accountPage = false
                event.why?.let { said(it, now) }
                if (event.joinAsked && lobbyAt < 0) lobbyAt = now
                if (event.drawn && !ended) inside(now)
            }
            is MeetingEvent.Screen -> {
                heard(now)
                reopening = false
                said(event.code, now)
            }
            is MeetingEvent.Url -> {
                heard(now)
                when {
                    PageLayout.leftByPage(event.href) -> end(null, byPage = true)
                    else -> awayFromMeeting = !PageLayout.onMeeting(event.href)
                }
            }
            is MeetingEvent.Track -> if (event.voice == Voice.OTHERS) audioIn = true
            is MeetingEvent.Level -> level(event.voice, event.db, now)
            is MeetingEvent.OthersSpeaking -> if (event.speaking) {
                othersSounded = true
                othersHeardAt = now
                heardAnyAt = now
            }
            is MeetingEvent.MicTracks -> {
                heard(now)
                tracks = event
            }
            is MeetingEvent.MicButton -> button = event
            is MeetingEvent.MicPermission -> micDenied = !event.granted
            is MeetingEvent.SystemMic -> systemMicTaken = event.taken
            is MeetingEvent.PhoneCall -> phoneCall = event.active
            is MeetingEvent.Network -> {
                online = event.online
                offlineAt = if (event.online) -1L else offlineAt.takeIf { it >= 0 } ?: now
            }
            is MeetingEvent.Peer -> {
                peer = event.state
                peerLostAt = if (event.state == "failed" || event.state == "disconnected") {
                    peerLostAt.takeIf { it >= 0 } ?: now
                } else -1L
            }
            is MeetingEvent.Unmuted -> unmuteFailed = if (event.result == Unmute.ON) null else event.result
            is MeetingEvent.MicTouched -> {
                micTouchedAt = now
                unmuteFailed = null
            }
            is MeetingEvent.JoinAsked -> {
                heard(now)
                if (event.guest) askedName = event.name ?: askedName
                if (asksFirst && !firstJoinSent) pendingJoin = event
            }
            is MeetingEvent.JoinPressed -> {
                joinPressed = event.ok
                requests += if (event.ok) "join pressed" else "join not pressed why=${event.why ?: "-"}"
            }
            is MeetingEvent.NameWritten -> {
                nameWritten = event.ok
                if (!event.ok) requests += "name not written why=${event.why ?: "-"}"
            }
            is MeetingEvent.TapResult -> tapped(event.control, event.ok)
            is MeetingEvent.ExternalLink -> chatLink = event.url
            is MeetingEvent.InSight -> inSight = event.seen
            is MeetingEvent.AccountPage -> if (meet && !insideSaid) accountPage = true
            is MeetingEvent.LeaveTouched -> end(null, byPage = true)
            is MeetingEvent.EngineGone -> if (!ended) end(RoomNotice.CAIDA, byPage = false)
            is MeetingEvent.Retried -> retriedAt = now
            is MeetingEvent.Reopened -> reopened(now)
            is MeetingEvent.ShareAsked -> Unit
        }
    }

    private fun heard(now: Long) {
        messages++
        heardAt = now
        if (firstAt < 0) firstAt = now
    }

    /** A word the page said about where it is: an entry answer, the waiting room, inside, or an end. */
    private fun said(code: String, now: Long) {
        val entry = entryNotice(code)
        when {
            entry != null -> if (!insideSaid) screen = entry
            code == WAITING -> {
                waitingRoom = true
                if (lobbyAt < 0) lobbyAt = now
            }
            code == INSIDE -> inside(now)
            else -> endNotice(code)?.let { end(it, byPage = false) } ?: run {
                // Any other word once inside means the page says the meeting is over.
                if (insideSaid) end(null, byPage = false)
            }
        }
    }

    private fun inside(now: Long) {
        if (!insideSaid) {
            insideSaid = true
            insideAt = now
            requests += "inside after ${seconds(now - openedAt)}s"
        }
        screen = null
        waitingRoom = false
        accountPage = false
    }

    private fun end(reason: RoomNotice?, byPage: Boolean) {
        if (ended) return
        ended = true
        endReason = reason
        leftByPage = byPage
    }

    private fun level(voice: Voice, db: Float, now: Long) {
        if (voice == Voice.OTHERS) {
            othersPeakDb = maxOf(othersPeakDb, db)
            if (db > HEARD_DB) {
                othersHeardAt = now
                othersSounded = true
                audioIn = true
                heardAnyAt = now
            }
        } else {
            micLevelAt = now
            micPeakDb = maxOf(micPeakDb, db)
            micSound.add(db)
            micSoundAll.add(db)
            // Digital zeros come as minus infinity, or as nothing a voice could make.
            micZerosSince = if (db.isNaN() || db <= ZEROS_DB) micZerosSince.takeIf { it >= 0 } ?: now else -1L
            if (db > HEARD_DB) {
                micHeardAt = now
                micMeasured = true
                heardAnyAt = now
            }
        }
    }

    private fun tapped(control: PageControl, ok: Boolean) {
        if (control == PageControl.CHAT || control == PageControl.PARTICIPANTS) {
            failedPanel = if (ok) null else control
        }
        failedTaps = if (ok) 0 else failedTaps + 1
    }

    private fun reopened(now: Long) {
        ui = MeetingEvent.PageUi()
        uiSeen = false
        tracks = null
        button = null
        openedAt = now
        firstAt = -1L
        heardAt = -1L
        screen = null
        waitingRoom = false
        insideSaid = false
        insideAt = -1L
        lobbyAt = -1L
        joinPressed = false
        firstJoinSent = false
        pendingJoin = null
        nameWritten = false
        nameSends = 0
        audioTaps = 0
        cleanAsked = false
        reopening = true
        accountPage = false
        ended = false
        endReason = null
        leftByPage = false
        awayFromMeeting = false
        failedTaps = 0
        failedPanel = null
        unmuteFailed = null
        micZerosSince = -1L
        audioIn = false
        dismissed.clear()
    }

    /** The person asked for a new try: the refusals counted so far no longer hold. */
    fun newRound() {
        round++
        cleanRetries = 0
        screen = null
    }

    /** Hides [notice] while the page keeps calling for it; once it goes, it may show again. */
    fun dismiss(notice: RoomNotice) {
        dismissed += notice
        if (notice == RoomNotice.ENLACE_CHAT) chatLink = null
    }

    /** True once, when a refusal is to be retried with the page's site data forgotten. */
    fun takeCleanRetry(): Boolean {
        if (!cleanRetry || cleanAsked || screen !in CLEANABLE || cleanRetries >= CLEAN_RETRIES) return false
        cleanAsked = true
        cleanRetries++
        requests += "clean retry $cleanRetries"
        return true
    }

    /** Whether the page has had its time since it was last opened. */
    fun mayOpenAgain(now: Long): Boolean = openedAt < 0 || now - openedAt >= REOPEN_GAP_MS

    /** True when the page's name field waits for the name and it may be written now. */
    fun takeName(now: Long, has: Boolean): Boolean {
        val asks = ui.step == "name" || ui.step == "guest"
        if (!has || !asks || nameWritten || nameSends >= NAME_SENDS) return false
        if (nameAt >= 0 && now - nameAt < NAME_EVERY_MS) return false
        nameSends++
        nameAt = now
        return true
    }

    /** True once per opening: the entry page is up and the join is pressed with its own choices. */
    fun takeFirstJoin(now: Long): Boolean {
        if (asksFirst || firstJoinSent || !ui.entry || insideSaid || screen != null) return false
        if ((ui.step == "name" || ui.step == "guest") && !nameWritten) return false
        firstJoinSent = true
        requests += "join asked"
        return true
    }

    /** The page control to tap for the entry, when one is due now. */
    fun takeEntryTap(now: Long): PageControl? {
        if (!audioStep || !insideSaid || !ui.joinAudio || audioTaps >= AUDIO_TAPS) return null
        if (audioTapAt >= 0 && now - audioTapAt < AUDIO_TAP_EVERY_MS) return null
        audioTaps++
        audioTapAt = now
        requests += "join audio tapped $audioTaps"
        return PageControl.JOIN_AUDIO
    }

    /** The choices the page asked to join with, once, when the join waits for them. */
    fun takeJoin(now: Long): MeetingEvent.JoinAsked? {
        val asked = pendingJoin ?: return null
        if (firstJoinSent || insideSaid) return null
        pendingJoin = null
        firstJoinSent = true
        requests += "join asked with the page's choices"
        return asked
    }

    /** The entry moves noted since the last call. */
    fun requestLines(): List<String> {
        if (requests.isEmpty()) return emptyList()
        return requests.toList().also { requests.clear() }
    }

    /** What the page shows at [now]. */
    fun view(now: Long): MeetingView {
        val stage = when {
            ended -> MeetingStage.ENDED
            insideSaid -> MeetingStage.INSIDE
            waitingRoom || ui.joinAsked || screen == RoomNotice.NO_EMPIEZA -> MeetingStage.LOBBY
            ui.entry || screen != null || accountPage -> MeetingStage.ENTRY
            else -> MeetingStage.OPENING
        }
        val inside = stage == MeetingStage.INSIDE
        val muted = ui.muted ?: button?.on ?: false
        val micUnknown = ui.muted == null && button?.on == null
        val micLive = tracks?.let { it.live > 0 && it.enabled > 0 } ?: false
        val silence = micSilence(now, inside, muted)
        val othersLost = inside && othersSounded &&
            ((peerLostAt >= 0 && now - peerLostAt >= LOST_MS) || (offlineAt >= 0 && now - offlineAt >= LOST_MS))
        val noAudio = inside && !audioIn && !ui.listenOnly && !ui.connecting &&
            insideAt >= 0 && now - insideAt >= NO_AUDIO_MS
        val audioLeft = inside && audioStep && ui.joinAudio && audioIn

        val args = HashMap<RoomNotice, List<String>>()
        val raw = buildList {
            when (stage) {
                MeetingStage.ENDED -> Unit
                MeetingStage.INSIDE -> {
                    if (audioLeft) add(RoomNotice.AUDIO)
                    else if (audioStep && ui.joinAudio && audioTaps >= AUDIO_TAPS) add(RoomNotice.ENTRAR_AUDIO)
                    ui.admit?.let { name ->
                        add(RoomNotice.ADMITIR)
                        args[RoomNotice.ADMITIR] = listOf(name)
                    }
                    if (ui.recording) add(RoomNotice.GRABAN_ZOOM)
                    if (phoneCall) add(RoomNotice.LLAMADA)
                    else if (systemMicTaken) add(RoomNotice.MICRO_OTRA)
                    else if (silence != null) {
                        add(RoomNotice.MICRO_SISTEMA)
                        args[RoomNotice.MICRO_SISTEMA] = listOfNotNull(micCause(silence), "switch".takeIf { micSwitch })
                        if (retriedAt >= 0 && now - retriedAt >= RETRY_CHECK_MS) add(RoomNotice.REINTENTO)
                    }
                    if (noAudio) add(RoomNotice.SIN_VOZ)
                    failedPanel?.let {
                        add(RoomNotice.SIN_PANEL)
                        args[RoomNotice.SIN_PANEL] = listOf(it.name)
                    }
                    if (failedTaps >= TAPS_UNANSWERED) add(RoomNotice.BARRA_ORIGINAL)
                    if (heardAt >= 0 && now - heardAt >= SILENT_PAGE_MS) add(RoomNotice.NO_RESPONDE)
                    chatLink?.let {
                        add(RoomNotice.ENLACE_CHAT)
                        args[RoomNotice.ENLACE_CHAT] = listOf(it)
                    }
                    val quietSince = maxOf(heardAnyAt, insideAt)
                    if (quietSince >= 0 && now - quietSince >= STILL_THERE_MS) add(RoomNotice.SIGUES)
                }
                else -> {
                    screen?.let { add(it) }
                    if (accountPage && screen == null) add(RoomNotice.CUENTA)
                    if (!uiSeen && screen == null && openedAt >= 0 && now - openedAt >= BLANK_MS) {
                        add(RoomNotice.NO_CARGA)
                    }
                    if (stage == MeetingStage.LOBBY && lobbyAt >= 0 && now - lobbyAt >= LONG_WAIT_MS) {
                        add(RoomNotice.ESPERA_20)
                        args[RoomNotice.ESPERA_20] = listOf(((now - lobbyAt) / 60_000L).toString())
                    }
                }
            }
            if (awayFromMeeting && !ended) add(RoomNotice.SALIO_PAGINA)
        }
        // A dismissed notice is forgotten once the page stops calling for it.
        dismissed.retainAll(raw.toSet())
        val notices = raw.filter { it !in dismissed }.sortedWith(NoticeSeverityComparator())

        val step = when {
            stage == MeetingStage.ENDED -> null
            inside -> EntryStep.AUDIO.takeIf { audioStep && ui.joinAudio && !audioIn }
            screen in PERSON || accountPage -> null
            screen != null -> EntryStep.FAILED
            stage == MeetingStage.LOBBY -> EntryStep.ADMIT
            joinPressed || firstJoinSent -> EntryStep.ASK
            else -> EntryStep.OPEN
        }
        val again = when {
            reopening -> EntryAgain.ROOM
            !inside && (screen in PERSON || accountPage) -> EntryAgain.PERSON
            else -> null
        }
        return MeetingView(
            stage = stage,
            notices = notices,
            noticeArgs = args,
            micMuted = muted,
            hostMuted = ui.hostMuted,
            othersHeard = othersHeardAt >= 0 && now - othersHeardAt < RECENT_MS,
            othersSounded = othersSounded,
            micHeard = micHeardAt >= 0 && now - micHeardAt < RECENT_MS,
            micLive = micLive,
            cameraOn = ui.camera == true,
            chatUnread = ui.unread,
            isHost = ui.host,
            controls = ui.controls,
            panel = ui.panel,
            audioLeft = audioLeft,
            listenOnly = ui.listenOnly,
            othersLost = othersLost,
            noAudio = noAudio,
            audioConnecting = ui.connecting,
            audioIn = audioIn,
            micTaken = systemMicTaken || phoneCall,
            micDenied = micDenied,
            micUnknown = micUnknown,
            micSilence = silence,
            endReason = endReason,
            leftByPage = leftByPage,
            meetingNumber = ui.number,
            passcode = ui.passcode,
            joinLabel = ui.joinLabel,
            again = again,
            entryStep = step,
            entryTries = round,
            entryRefused = screen != null && screen !in PERSON,
            micMeasured = micMeasured,
        ).also { lastView = it }
    }

    /** Why the open microphone sends no voice, when it sends none. */
    private fun micSilence(now: Long, inside: Boolean, muted: Boolean): MicSilence? {
        if (!inside || muted || micDenied || phoneCall || systemMicTaken) return null
        // A touch on the page's own button gives the page its time before anything is said.
        if (micTouchedAt >= 0 && now - micTouchedAt < MIC_GRACE_MS) return null
        val t = tracks
        return when {
            t != null && t.silencedBySource > 0 -> MicSilence.SOURCE
            micZerosSince >= 0 && now - micZerosSince >= MIC_GRACE_MS -> MicSilence.ZEROS
            insideAt >= 0 && now - insideAt >= MIC_GRACE_MS && t != null && t.live > 0 &&
                (micLevelAt < 0 || now - micLevelAt >= MIC_GRACE_MS) -> MicSilence.NO_LEVEL
            else -> null
        }
    }

    /** The cause word of the microphone notice: what is known of why the page mic is silent. */
    private fun micCause(silence: MicSilence): String = when {
        unmuteFailed == Unmute.NO_BUTTON -> "noButton"
        unmuteFailed == Unmute.LEFT_OFF -> "leftOff"
        silence == MicSilence.SOURCE -> "source"
        tracks?.live == 0 -> "none"
        else -> "source"
    }

    // ---- Log lines -------------------------------------------------------------------------------

    /** How the page left off: times and counts, never names or addresses. */
    fun endLine(now: Long): String =
        "after=${if (openedAt < 0) -1 else seconds(now - openedAt)}s " +
            "inside=${if (insideAt < 0) -1 else seconds(now - insideAt)}s " +
            "tries=$round messages=$messages first=${if (firstAt < 0) -1 else seconds(firstAt - openedAt)}s " +
            "heard=${if (heardAt < 0) -1 else seconds(now - heardAt)}s call=${peer ?: "-"} " +
            "online=${flag(online)} seen=${flag(inSight)}"

    /** The page's microphone tracks as it last reported them. */
    fun micTracksLine(now: Long): String {
        val t = tracks ?: return "mic tracks none"
        return "mic tracks live=${t.live} enabled=${t.enabled} silenced=${t.silencedBySource} " +
            "sending=${t.sending} empty=${t.emptySenders} other=${t.otherSenders} " +
            "sends=${flag(t.sends)} device=${t.detail ?: "-"}"
    }

    /** The page's microphone button as it last reported it. */
    fun micButtonLine(): String {
        val b = button ?: return "mic button none"
        return "mic button muted=${flag(b.on)} which=${b.which ?: "-"} says=${b.says ?: "-"} bar=${flag(b.barShown)}"
    }

    /** Seconds of microphone level heard since the last call, or null when none came. */
    fun micSecondsLine(): String? {
        if (micSound.seconds == 0) return null
        val line = "mic seconds n=${micSound.seconds} max=${db(micSound.maxDb)}dB"
        micSound.clear()
        return line
    }

    /** The loudest levels heard on both sides so far. */
    fun micLevelLine(): String =
        "levels others=${db(othersPeakDb)}dB mic=${db(micPeakDb)}dB micSeconds=${micSoundAll.seconds} " +
            "othersSounded=${flag(othersSounded)} micMeasured=${flag(micMeasured)}"

    /** What the room knows of the microphone at [now], for a mic notice's log line. */
    fun micWhy(now: Long): String =
        "muted=${flag(ui.muted ?: button?.on)} live=${tracks?.live ?: -1} " +
            "silenced=${tracks?.silencedBySource ?: -1} taken=${flag(systemMicTaken)} call=${flag(phoneCall)} " +
            "denied=${flag(micDenied)} unmute=${unmuteFailed?.name?.lowercase(Locale.ROOT) ?: "-"} " +
            "level=${if (micLevelAt < 0) -1 else seconds(now - micLevelAt)}s"

    /** When each side was last heard, for the first-voice log line. */
    fun micVoiceLine(now: Long): String =
        "others=${if (othersHeardAt < 0) -1 else seconds(now - othersHeardAt)}s " +
            "mic=${if (micHeardAt < 0) -1 else seconds(now - micHeardAt)}s " +
            "inside=${if (insideAt < 0) -1 else seconds(now - insideAt)}s"

    private fun seconds(ms: Long): Long = ms.coerceAtLeast(0L) / 1000L

    private fun flag(value: Boolean?): String = when (value) {
        true -> "1"
        false -> "0"
        null -> "-"
    }

    private fun db(value: Float): String =
        if (value.isNaN() || value.isInfinite()) "-" else String.format(Locale.ROOT, "%.0f", value)

    companion object {
        /** Kinds of the notices the watch raises, the gravest first. */
        val SEVERITY = listOf(NoticeKind.END, NoticeKind.ERROR, NoticeKind.WARN, NoticeKind.INFO, NoticeKind.OK)

        /** The page's word for its waiting room. */
        private const val WAITING = "sala_espera"

        /** The page's word for being in the call. */
        private const val INSIDE = "dentro"

        /** Entry answers whose word is not the notice's own name. */
        private val ENTRY_WORDS = mapOf(
            "pide_cuenta" to RoomNotice.CUENTA,
            "solo_invitados" to RoomNotice.SOLO_INVITADOS_MEET,
            "no_compatible" to RoomNotice.VIEJO,
            "no_compatible_meet" to RoomNotice.VIEJO,
            "codigo_invalido" to RoomNotice.CODIGO_ENTRADA,
        )

        /** Entry answers named by the notice itself, lowercased. */
        private val ENTRY = setOf(
            RoomNotice.CAPTCHA, RoomNotice.SIN_ANFITRION, RoomNotice.RECHAZO, RoomNotice.NO_ADMITIDO,
            RoomNotice.AUTORIZADOS, RoomNotice.GOOGLE_BLOQUEADO, RoomNotice.SSO_BLOQUEADO,
            RoomNotice.LLENA, RoomNotice.CIFRADO, RoomNotice.CIFRADO_MEET, RoomNotice.NO_EMPIEZA,
            RoomNotice.NO_EXISTE, RoomNotice.CUENTA,
        )

        /** Entry answers the person settles on the page itself. */
        private val PERSON = setOf(
            RoomNotice.CAPTCHA, RoomNotice.CUENTA, RoomNotice.AUTORIZADOS, RoomNotice.SOLO_INVITADOS_MEET,
            RoomNotice.SSO_BLOQUEADO, RoomNotice.GOOGLE_BLOQUEADO, RoomNotice.CODIGO_ENTRADA,
        )

        /** Refusals that a page opened afresh may not meet again. */
        private val CLEANABLE = setOf(RoomNotice.RECHAZO, RoomNotice.GOOGLE_BLOQUEADO)

        /** Ends the page can name. */
        private val ENDS = RoomNotice.entries.filter { it.kind == NoticeKind.END }.toSet() -
            setOf(RoomNotice.NO_ENTRO_NADA, RoomNotice.DESDE_RECIENTES, RoomNotice.CONF_RECARGAR, RoomNotice.CONF_AUDIO)

        /** The entry notice for the page's word [code], or null when the word is no entry answer. */
        fun entryNotice(code: String): RoomNotice? =
            ENTRY_WORDS[code] ?: ENTRY.firstOrNull { it.name.lowercase(Locale.ROOT) == code }

        /** The end notice for the page's word [code], or null when the word names no end. */
        fun endNotice(code: String): RoomNotice? = ENDS.firstOrNull { it.name.lowercase(Locale.ROOT) == code }

        /** A level above this is a voice. */
        const val HEARD_DB = -50f

        /** A level at or below this is digital silence. */
        const val ZEROS_DB = -100f

        /** A page blank this long gives NO_CARGA, whose text says 30 seconds. */
        const val BLANK_MS = 30_000L

        const val RECENT_MS = 3_000L
        const val REOPEN_GAP_MS = 3_000L
        const val NAME_EVERY_MS = 3_000L
        const val NAME_SENDS = 3
        const val AUDIO_TAPS = 3
        const val AUDIO_TAP_EVERY_MS = 5_000L
        const val CLEAN_RETRIES = 1
        const val TAPS_UNANSWERED = 2
        const val MIC_GRACE_MS = 10_000L
        const val RETRY_CHECK_MS = 10_000L
        const val NO_AUDIO_MS = 60_000L
        const val LOST_MS = 10_000L
        const val SILENT_PAGE_MS = 30_000L
        const val LONG_WAIT_MS = 20 * 60_000L
        const val STILL_THERE_MS = 15 * 60_000L
    }
}
