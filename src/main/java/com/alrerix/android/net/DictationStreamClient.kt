/*
 * Runs dictations over one shared WebSocket. begin() returns a Handle whose calls, like the socket
 * listener's events, are posted through post() to the executor, where all mutable state lives. A
 * new dictation replaces an active one that is still recording, but queues behind one that is
 * committed or closing; its start and later actions then wait in its pending list until end()
 * promotes it. Server messages, a per-dictation watchdog and timers lead each dictation to end()
 * with text, a cancel reply or a fallback. retryAt, replaced, waitingNetwork and token renewal
 * decide when a socket may open and when available() refuses new dictations.
 */
package com.alrerix.android.net

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Streams dictations over one WebSocket, one at a time; later ones queue
 * until the active one ends.
 */
class DictationStreamClient(
    private val http: OkHttpClient,
    private val url: String,
    private val token: () -> String?,
    private val freshToken: () -> String?,
    private val ownerOf: (String) -> String,
    private val hello: () -> JSONObject,
    private val executor: ScheduledExecutorService,
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: () -> Double = { Math.random() },
    private val resultTimeoutMs: Long = RESULT_TIMEOUT_MS,
    private val lingerMs: Long = LINGER_MS,
    private val tokenExpiry: (String) -> Long? = { null },
    private val background: (() -> Unit) -> Unit = {
        Thread({ it() }, "alrerix-stream-auth").start()
    },
    private val stallMs: Long = STALL_MS,
    private val firstTextMs: Long = FIRST_TEXT_MS,
    private val prepareMs: Long = PREPARE_MS,
    private val closeWaitMs: Long = CLOSE_WAIT_MS,
    private val online: () -> Boolean = { true },
    private val report: (Timings) -> Unit = {},
) {
    // Sent in the start message: a null language goes out as JSON null, and a null destinationApp
    // leaves its key out.
    data class Options(
        val language: String? = null,
        val clean: Boolean = true,
        val mode: String = "ptt",
        val destinationApp: String? = null,
    )

    // Limits in seconds; the defaults hold until a ready message carries a limits object, and any
    // key missing from it keeps its default.
    data class Limits(val silenceSeconds: Long = 600, val unconfirmedAudioSeconds: Long = 1260)

    /** Where one dictation's wait for the cloud went. */
    data class Timings(
        val outcome: String,
        val connection: String,
        val ready: Long,
        val start: Long,
        val started: Long,
        val provider: Long,
        val voice: Long,
        val firstText: Long,
        val commit: Long,
        val end: Long,
        val frames: Int,
        val voicedFrames: Int,
    ) {
        /**
         * Ms from commit to end, or -1 when either is -1; commit=1200 and end=2000 give 800.
         */
        val commitToEnd: Long get() = if (commit >= 0 && end >= 0) end - commit else -1

        fun line(): String =
            "stream tiempos resultado=$outcome conexion=$connection lista=$ready start=$start " +
                    "started=$started proveedor=$provider voz=$voice primer_texto=$firstText " +
                    "commit=$commit fin=$end commit_a_fin=$commitToEnd " +
                    "paquetes=$frames con_voz=$voicedFrames"
    }

    // Called on the executor thread; a dictation gets at most one of text or fallback, and one
    // cancelled by the caller gets neither.
    interface Callback {
        fun partial(text: String) {}

        /** Final: the transcript, plus the account's credits when known. */
        fun text(text: String, credits: Double?)

        /**
         * The reason is a local label such as connect, send, replaced, connection, stalled or
         * timeout, or a server error code.
         */
        fun fallback(reason: String)
    }

    /** One dictation's frames. Safe to call from the caller's thread. */
    interface Handle {
        /**
         * The index is sent as a 4-byte big-endian prefix before the PCM. Voiced frames set the
         * first-voice time the watchdog uses. Frames after commit or during closing are dropped.
         */
        fun frame(index: Int, pcm: ByteArray, voiced: Boolean = true)

        /**
         * Commits up to lastFrame once leaving() agrees; a refusal leaves the
         * dictation uncommitted.
         */
        fun commit(lastFrame: Int, leaving: () -> Boolean = { true })

        /**
         * With upload, the cancel message asks for an upload fallback; neither text nor fallback
         * follows, and a queued dictation is simply dropped.
         */
        fun cancel(upload: Boolean = false)

        /** Asks the server to keep the dictation going. */
        fun keepGoing()
    }

    // Replaced on the executor when a ready message arrives and readable from any thread.
    @Volatile
    var limits: Limits = Limits()
        private set

    // The listener ignores events from any socket that is no longer this one, so clearing it
    // silences the old socket.
    private var socket: WebSocket? = null
    // Derived from the token the socket opened with; begin() closes the socket for a dictation of
    // another owner.
    private var socketOwner: String? = null
    // Compared with fresh tokens, and set to null after a 401 so the next renewal result is
    // treated as new.
    private var socketToken: String? = null
    // When the ready message arrived; 0 while the socket is still opening.
    private var socketReadyAt = 0L
    // Consecutive failures, reset by a ready message or returning network; it drives backoff and
    // allows only the first quick retry after a 401.
    private var failures = 0
    // Start of the socket's current idle period; prewarm recycles an idle socket after RECYCLE_MS.
    private var idleSince = 0L
    private val queue = ArrayDeque<Dictation>()
    private var active: Dictation? = null

    // Touched only on the executor; the @Volatile fields below are also read
    // from other threads.
    private var ping: ScheduledFuture<*>? = null
    // Only one delayed connect is pending, because each scheduleReconnect cancels the last.
    private var reconnect: ScheduledFuture<*>? = null
    private var linger: ScheduledFuture<*>? = null
    // When socketToken was set; used only when the token's expiry is unknown.
    private var tokenAt = 0L
    // No renewal starts before this time.
    private var renewAfter = 0L
    // True while freshToken runs, so only one fetch runs at a time.
    private var renewing = false

    @Volatile
    private var shown = false

    // Set by a CONNECTION_REPLACED error; blocks available() and reconnects until visible(true)
    // clears it.
    @Volatile
    private var replaced = false

    // No connect and no new dictation before this time; raised by backoff, server refusals, stalls
    // and draining.
    @Volatile
    private var retryAt = 0L

    // Set when the socket drops while offline; cleared by resume() or by showing while online.
    @Volatile
    private var waitingNetwork = false

    // While hidden, dictations may still begin until this time.
    @Volatile
    private var lingerUntil = 0L

    // Reads only volatile fields, so it can run on the caller's thread, though the answer may
    // change before begin() posts its work. When shown but waiting for network, it also posts a
    // check that reopens once online().
    fun available(): Boolean {
        val open = (shown || clock() < lingerUntil) && !replaced && !waitingNetwork && clock() >= retryAt
        if (shown && waitingNetwork) post { if (online()) resume() }
        return open
    }

    // The flags change at once so available() sees them immediately; the socket work then runs on
    // the executor.
    fun visible(value: Boolean) {
        shown = value
        lingerUntil = if (value) 0L else clock() + lingerMs
        post {
            linger?.cancel(false)
            linger = null
            if (value) {
                replaced = false
                if (waitingNetwork && online()) {
                    waitingNetwork = false
                    failures = 0
                }
                // When retryAt is still ahead but no renewal is running, open() schedules the
                // connect for retryAt.
                if (socket == null && !waitingNetwork && (clock() >= retryAt || !renewing)) {
                    open()
                }
            } else {
                linger = executor.schedule(
                    Runnable { post { closeIfUnused() } },
                    lingerMs,
                    TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    // Has an effect only after dropped() set waitingNetwork.
    fun networkAvailable() = post { resume() }

    // Resetting failures makes the next backoff start at 1 s.
    private fun resume() {
        if (!waitingNetwork) return
        waitingNetwork = false
        failures = 0
        if (shown && !replaced && socket == null) open()
    }

    /**
     * Connects ahead of work while shown or lingering; a socket left idle for
     * RECYCLE_MS is replaced by a fresh one.
     */
    fun prewarm() = post {
        // Nothing to do when hidden past the linger window, replaced, offline or backing off.
        if (!shown && clock() >= lingerUntil) return@post
        if (replaced || waitingNetwork || clock() < retryAt) return@post
        // Recycles only a socket with no active or queued dictation; close() clears socket, so
        // connect() below opens a fresh one in the same step.
        if (socket != null && active == null && queue.isEmpty() && clock() - idleSince >= RECYCLE_MS) {
            log("stream renovar tras=${clock() - idleSince}ms sin uso")
            close(1000, "recycle")
        }
        if (socket == null) connect()
    }

    // Connects now, or at retryAt when that is still ahead.
    private fun open() {
        if (clock() >= retryAt) connect() else scheduleReconnect()
    }

    // Returns the handle before setup runs on the executor; its later calls are posted after this
    // setup. A handle whose setup fell back never becomes active, and its calls are dropped.
    fun begin(id: String, owner: String, options: Options, callback: Callback): Handle? {
        if (!available()) return null
        val dictation = Dictation(id, callback)
        post {
            // A socket opened for another account cannot carry this dictation.
            if (socket != null && socketOwner != owner) close(1000, "account")
            if (socket != null) {
                // A socket opened just below leaves the label as nueva.
                dictation.connection = if (socketReadyAt > 0) "lista" else "abriendo"
            }
            if (socket == null) connect()
            // connect() opens nothing without a token, and the caller's owner must match the one
            // derived from the token; otherwise the caller gets a connect fallback.
            if (socket == null || socketOwner != owner) {
                callback.fallback("connect")
                return@post
            }
            dictation.readyAt = socketReadyAt.takeIf { it > 0 } ?: 0L
            // Renewal runs in the background and does not delay the start.
            if (renewDue()) renew()
            val start = JSONObject()
                .put("type", "start")
                .put("dictation_id", id)
                .put("clean", options.clean)
                .put("mode", options.mode)
                .put("language", options.language ?: JSONObject.NULL)
                .apply { options.destinationApp?.let { put("destination_app", it) } }
            // A refused send fails the dictation, which is active by the time send runs.
            val send = {
                if (sendJson(start)) dictation.startAt = clock()
                else fail(dictation, "send")
            }
            val busy = active
            // A committed or closing dictation is only waiting for its result, so the new one
            // queues; one still recording is failed as replaced and the new one starts now.
            if (busy?.committed == true || busy?.closing == true) {
                queue.addLast(dictation)
                dictation.pending += send
            } else {
                busy?.let { fail(it, "replaced") }
                active = dictation
                send()
            }
        }
        return dictation
    }

    // Opens a socket only when none exists and a token is available. The listener forwards each
    // event to the executor and acts on it only while created is still the current socket.
    private fun connect() {
        if (socket != null) return
        val current = token() ?: return
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $current")
            .build()
        lateinit var created: WebSocket
        created = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = post {
                if (socket === created) message(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake; the onClosed that follows reports the
                // drop.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post {
                if (socket === created) dropped(code, null, null)
            }

            // A failure carries the HTTP status when there was a response, else -1.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                post { if (socket === created) dropped(null, response?.code ?: -1, t) }
        })
        // State is set before the handshake finishes, so a start can be sent on an opening socket;
        // OkHttp queues sends until the socket opens.
        socket = created
        socketReadyAt = 0L
        idleSince = clock()
        socketOwner = ownerOf(current)
        socketToken = current
        tokenAt = clock()
        // The hello is sent first, so it precedes any start on this socket.
        sendJson(hello().put("type", "hello"))
        ping?.cancel(false)
        // Each tick sends a ping and checks token renewal.
        ping = executor.scheduleWithFixedDelay(
            Runnable { post { tick() } },
            PING_MS,
            PING_MS,
            TimeUnit.MILLISECONDS,
        )
        log("stream conectar")
        if (renewDue()) renew()
    }

    private fun tick() {
        if (socket == null) return
        if (renewDue()) renew()
        sendJson(JSONObject().put("type", "ping"))
    }

    // With a known expiry, renewal is due 10 minutes before it, so a token lasting 60 minutes is
    // renewed after 50; without one it is due 50 minutes after the token was set.
    private fun renewDue(): Boolean {
        val exp = socketToken?.let(tokenExpiry)
        return if (exp != null) clock() > exp - TOKEN_SKEW_MS
        else clock() - tokenAt > TOKEN_RENEW_MS
    }

    // Fetches off the executor and applies the result back on it. No token or an unchanged one
    // waits RENEW_RETRY_MS. A missing socket gets a reconnect, a token for another owner closes
    // the socket, and a new token is sent as an auth message and kept only if that send succeeds.
    private fun renew() {
        if (renewing || clock() < renewAfter) return
        renewing = true
        background {
            val fresh = try {
                freshToken()
            } catch (error: Exception) {
                log("stream token ${error.message}")
                null
            }
            post {
                renewing = false
                if (fresh == null || fresh == socketToken) renewAfter = clock() + RENEW_RETRY_MS
                if (fresh == null) return@post
                // The reconnect opens with whatever token() returns then.
                if (socket == null) {
                    if (shown && !replaced) scheduleReconnect()
                    return@post
                }
                if (ownerOf(fresh) != socketOwner) {
                    close(1000, "account")
                    return@post
                }
                if (fresh == socketToken) return@post
                if (sendJson(JSONObject().put("type", "auth").put("token", fresh))) {
                    socketToken = fresh
                    tokenAt = clock()
                }
            }
        }
    }

    // Only messages whose dictation_id matches the active dictation affect it.
    private fun message(text: String) {
        val message = try {
            JSONObject(text)
        } catch (error: Exception) {
            log("stream mensaje ilegible")
            return
        }
        val current = active
        val currentMessage = current != null && message.optString("dictation_id") == current.id
        when (message.optString("type")) {
            "ready" -> {
                failures = 0
                socketReadyAt = clock()
                // Dictations begun while the socket was opening get the ready time now.
                listOfNotNull(active).plus(queue).forEach {
                    if (it.readyAt == 0L) it.readyAt = socketReadyAt
                }
                message.optJSONObject("limits")?.let {
                    limits = Limits(
                        it.optLong("dictation_silence_seconds", Limits().silenceSeconds),
                        it.optLong(
                            "unconfirmed_audio_seconds",
                            Limits().unconfirmedAudioSeconds,
                        ),
                    )
                }
            }
            "started" -> if (currentMessage) {
                val dictation = current ?: error("Required value was null.")
                // Any server word about the dictation restarts its stall clock.
                dictation.heard(null)
                if (dictation.startedAt == 0L) dictation.startedAt = clock()
                // Keeps the first provider-ready time, which relaxes the stall limit and starts
                // the no-text limit.
                if (message.optString("provider") == "ready" && !dictation.providerReady) {
                    dictation.providerAt = clock()
                }
            }
            "partial" -> if (currentMessage && !current.closing) {
                val partial = message.optString("text")
                current.heard(partial)
                current.callback.partial(partial)
            }
            "continued", "ack" -> if (currentMessage) current.heard(null)
            "result" -> when {
                // Once the upload has taken over, a late result only ends the dictation.
                currentMessage && current.closing -> {
                    log("stream resultado tardío, ya va por archivo")
                    end(current, current.closingOutcome)
                }
                currentMessage -> {
                    val dictation = current ?: error("Required value was null.")
                    // end() runs before the text callback, so the next queued start is already
                    // sent when the caller gets text.
                    end(dictation, "texto")
                    log(
                        "stream resultado=${
                            if (dictation.committedAt > 0) clock() - dictation.committedAt else -1
                        }ms " +
                                "motivo=${message.optString("reason")} " +
                                "faltan=${message.optInt("missing_frames")}",
                    )
                    // JSON null gives null credits; a missing value makes optDouble return NaN,
                    // which also becomes null.
                    val credits =
                        if (message.isNull("credits")) null
                        else message.optDouble("credits").takeUnless(Double::isNaN)
                    dictation.callback.text(message.optString("text").trim(), credits)
                }
            }
            "cancelled" -> if (currentMessage && current.closing) end(current, current.closingOutcome)
            "error" -> {
                val code = message.optString("code")
                log("stream error=$code dictado=${message.optString("dictation_id")}")
                // An expired token triggers renewal whatever else the error does.
                if (code == "AUTH_EXPIRED") renew()
                when {
                    currentMessage -> fail(current ?: error("Required value was null."), code)
                    // Errors about another dictation are ignored; the codes below concern the
                    // connection.
                    message.has("dictation_id") -> Unit
                    code == "LIVE_DISABLED" -> retryAt = clock() + REFUSED_WAIT_MS
                    code == "CONNECTION_REPLACED" -> replaced = true
                    code == "TOO_MANY_CONNECTIONS" -> retryAt = clock() + RENEW_RETRY_MS
                }
            }
            "draining" -> {
                // retry_after_ms defaults to 1000; the reconnect waits until retryAt.
                retryAt = clock() + message.optLong("retry_after_ms", 1000)
                active?.let { fail(it, "draining") }
                close(1000, "draining")
                scheduleReconnect()
            }
        }
    }

    // Runs when the current socket closes or fails. A first 401 clears the token, renews and
    // retries after 1 s. Other drops while online back off and reconnect, a drop while offline
    // waits for the network, and a clean 1000 close schedules no reconnect. Each path fails the
    // active dictation.
    private fun dropped(code: Int?, status: Int?, error: Throwable?) {
        socket = null
        ping?.cancel(false)
        log("stream cerrado codigo=${code ?: status} ${error?.javaClass?.simpleName ?: ""}")
        // Only the first 401 in a row takes this path; a repeated 401 gets the 5-minute 4xx
        // backoff below.
        if (status == 401 && failures == 0) {
            failures++
            retryAt = clock() + 1000L
            active?.let { fail(it, "connection") }
            socketToken = null
            renew()
            return
        }
        if (code == 1000 || online()) {
            if (code != 1000) {
                // Backoff is 5 minutes after an HTTP 4xx. Otherwise it is 1 s doubled per failure
                // up to 60 s: failures 1, 2 and 3 give 1, 2 and 4 s, and the seventh gives 64 s,
                // capped at 60. Jitter keeps half to all of the step, and an existing later
                // retryAt is kept.
                failures++
                val step = if (status in 400..499) 300_000L
                else minOf(60_000L, 1000L shl minOf(failures - 1, 6))
                retryAt = max(retryAt, clock() + (step * (0.5 + random() / 2)).toLong())
                if (status == 401) {
                    socketToken = null
                    renew()
                }
            }
            active?.let { fail(it, "connection") }
            if (code != 1000) scheduleReconnect()
        } else {
            // No reconnect is scheduled; resume() reopens once the network is back.
            waitingNetwork = true
            log("stream sin red, espera la red")
            active?.let { fail(it, "connection") }
        }
    }

    // Fires at retryAt and connects only if still shown, not replaced, online and without a
    // socket, so a hidden lingering client is not reconnected.
    private fun scheduleReconnect() {
        reconnect?.cancel(false)
        reconnect = executor.schedule(
            Runnable { post { if (shown && !replaced && !waitingNetwork && socket == null) connect() } },
            (retryAt - clock()).coerceAtLeast(0L),
            TimeUnit.MILLISECONDS,
        )
    }

    // A client shown again keeps its socket; an active dictation delays the close by another
    // lingerMs.
    private fun closeIfUnused() {
        if (shown) return
        if (active != null) {
            linger = executor.schedule(
                Runnable { post { closeIfUnused() } }, lingerMs, TimeUnit.MILLISECONDS,
            )
        } else {
            close(1000, null)
        }
    }

    // Clearing socket first makes the listener ignore this socket's close events, so dropped()
    // never runs for it and no reconnect follows.
    private fun close(code: Int, reason: String?) {
        val current = socket ?: return
        socket = null
        ping?.cancel(false)
        active?.let { fail(it, reason ?: "closed") }
        current.close(code, reason)
    }

    // A closing dictation already chose its outcome, so it ends without a second callback.
    private fun fail(dictation: Dictation, reason: String) {
        if (active !== dictation) return
        if (dictation.closing) {
            end(dictation, dictation.closingOutcome)
            return
        }
        end(dictation, reason)
        log("stream respaldo motivo=$reason")
        dictation.callback.fallback(reason)
    }

    /** Marks the dictation as closing and ends it after closeWaitMs unless the server answers first. */
    private fun letGo(dictation: Dictation, outcome: String, fallback: String?) {
        // While closing, the dictation stays active, so queued dictations wait until a result, a
        // cancelled reply or the closeWait timer calls end().
        if (active !== dictation || dictation.closing) return
        dictation.closing = true
        dictation.closingOutcome = outcome
        dictation.timeout?.cancel(false)
        dictation.watchdog?.cancel(false)
        dictation.closeWait = executor.schedule(
            Runnable {
                post {
                    if (active === dictation) end(dictation, outcome)
                }
            },
            closeWaitMs,
            TimeUnit.MILLISECONDS,
        )
        if (fallback != null) {
            log("stream respaldo motivo=$fallback")
            dictation.callback.fallback(fallback)
        }
    }

    /** The dictation is truly over: only now may the next one send its start. */
    private fun end(dictation: Dictation, outcome: String) {
        // Timers are cancelled even for a dictation no longer active, so stale ones cannot fire
        // later.
        dictation.timeout?.cancel(false)
        dictation.watchdog?.cancel(false)
        dictation.closeWait?.cancel(false)
        if (active !== dictation) return
        val timings = dictation.timings(outcome)
        log(timings.line())
        // A failed report must never stall the line it only describes.
        try {
            report(timings)
        } catch (error: Exception) {
            log("stream tiempos sin reportar ${error.javaClass.simpleName}")
        }
        idleSince = clock()
        // The next queued dictation becomes active and runs its deferred actions in order, its
        // start first; the list is copied and cleared before running.
        val next = queue.removeFirstOrNull()
        active = next
        next?.pending?.toList()?.also { next.pending.clear() }?.forEach { it() }
    }

    // Runs the action now for the active dictation, defers it for a queued one, and drops it for
    // one that has ended or never started.
    private fun current(dictation: Dictation, action: () -> Unit) {
        when {
            active === dictation -> action()
            queue.contains(dictation) -> dictation.pending += action
        }
    }

    // False when there is no socket or OkHttp refuses the message.
    private fun sendJson(json: JSONObject): Boolean =
        socket?.send(json.toString()) == true

    // Touched only on the executor; a timestamp of 0 means that step has not happened.
    private inner class Dictation(
        val id: String,
        val callback: Callback,
    ) : Handle {
        val begunAt = clock()
        var connection = "nueva"
        var readyAt = 0L
        var startAt = 0L
        var startedAt = 0L
        var providerAt = 0L
        var firstVoiceAt = 0L
        var firstTextAt = 0L
        var committedAt = 0L
        var firstFrameAt = 0L
        var committed = false
        var closing = false
        var closingOutcome = ""
        var frames = 0
        var voicedFrames = 0
        val pending = mutableListOf<() -> Unit>()
        var timeout: ScheduledFuture<*>? = null
        var watchdog: ScheduledFuture<*>? = null
        var closeWait: ScheduledFuture<*>? = null
        /**
         * Time of the first frame sent since the server last spoke about this dictation; 0 while
         * none is unanswered.
         */
        var unheardSince = 0L
        val providerReady get() = providerAt > 0
        val texted get() = firstTextAt > 0

        fun heard(text: String?) {
            unheardSince = 0
            if (text != null && text.isNotBlank() && firstTextAt == 0L) firstTextAt = clock()
        }

        /** Ms since begin, or -1 when the step never happened. */
        private fun since(time: Long) = if (time > 0) time - begunAt else -1L

        /**
         * ready is clamped at 0 because the socket is often ready before begin: one ready 3 s
         * earlier gives 0, not -3000.
         */
        fun timings(outcome: String) = Timings(
            outcome = outcome,
            connection = connection,
            ready = if (readyAt > 0) max(0L, readyAt - begunAt) else -1L,
            start = since(startAt),
            started = since(startedAt),
            provider = since(providerAt),
            voice = since(firstVoiceAt),
            firstText = since(firstTextAt),
            commit = since(committedAt),
            end = clock() - begunAt,
            frames = frames,
            voicedFrames = voicedFrames,
        )

        /**
         * Polls every 250 ms from the first frame until commit or the end. stalled means frames
         * unanswered past stallMs, or past stallMs plus prepareMs before the provider is ready (3
         * s or 8 s by default). no_text means voice was sent and the provider is ready, but no
         * text came within firstTextMs of the later of the two: voice at 1000 and provider at 1500
         * trip it after 5500.
         */
        fun watch() {
            if (active !== this || committed) return
            val now = clock()
            val cause = when {
                unheardSince > 0 && now - unheardSince >
                    if (providerReady) stallMs else stallMs + prepareMs -> "stalled"
                !texted && providerReady && firstVoiceAt > 0 &&
                    now - max(firstVoiceAt, providerAt) > firstTextMs -> "no_text"
                else -> null
            } ?: run {
                watchdog = executor.schedule(
                    Runnable { post { watch() } }, 250, TimeUnit.MILLISECONDS,
                )
                return
            }
            log("stream sin respuesta motivo=$cause tras=${now - firstFrameAt}ms")
            // No text: cancel with an upload fallback but keep the socket.
            if (cause == "no_text") {
                sendJson(
                    JSONObject()
                        .put("type", "cancel")
                        .put("dictation_id", id)
                        .put("fallback", "upload"),
                )
                letGo(this, cause, cause)
                return
            }
            // A stall drops the socket: close() fails the active dictation with stalled, and the
            // reconnect waits stallMs.
            retryAt = now + stallMs
            close(1000, cause)
            scheduleReconnect()
        }

        override fun frame(index: Int, pcm: ByteArray, voiced: Boolean) = post {
            current(this) {
                if (committed || closing) return@current
                // Frame 258 goes out as bytes 00 00 01 02 and then the PCM.
                val packet = ByteArray(4 + pcm.size)
                packet[0] = (index ushr 24).toByte()
                packet[1] = (index ushr 16).toByte()
                packet[2] = (index ushr 8).toByte()
                packet[3] = index.toByte()
                pcm.copyInto(packet, 4)
                val sent = socket?.send(ByteString.of(*packet)) == true
                if (!sent) {
                    fail(this@Dictation, "send")
                    return@current
                }
                val now = clock()
                frames++
                if (voiced) {
                    voicedFrames++
                    if (firstVoiceAt == 0L) firstVoiceAt = now
                }
                // Starts the stall clock at the first frame after the server last spoke.
                if (unheardSince == 0L) unheardSince = now
                if (firstFrameAt == 0L) {
                    firstFrameAt = now
                    watchdog = executor.schedule(
                        Runnable { post { watch() } }, 250, TimeUnit.MILLISECONDS,
                    )
                }
            }
        }

        /**
         * leaving() is evaluated on the executor. Once committed, frames are dropped and the
         * watchdog stops. resultTimeoutMs later the dictation is let go with a timeout fallback,
         * unless a result ended it first.
         */
        override fun commit(lastFrame: Int, leaving: () -> Boolean) = post {
            current(this) {
                if (committed || closing || !leaving()) return@current
                committed = true
                committedAt = clock()
                if (!sendJson(
                        JSONObject()
                            .put("type", "commit")
                            .put("dictation_id", id)
                            .put("last_frame", lastFrame),
                    )
                ) {
                    fail(this@Dictation, "send")
                    return@current
                }
                timeout = executor.schedule(
                    Runnable { post { letGo(this, "timeout", "timeout") } },
                    resultTimeoutMs,
                    TimeUnit.MILLISECONDS,
                )
            }
        }

        override fun keepGoing() = post {
            current(this) {
                // Sent even after commit; only closing stops it.
                if (!closing) sendJson(JSONObject().put("type", "continue").put("dictation_id", id))
            }
        }

        /**
         * An active dictation sends cancel and stays closing until the server replies or closeWait
         * expires; a closing or ended one is left alone.
         */
        override fun cancel(upload: Boolean) = post {
            when {
                queue.remove(this) -> pending.clear()
                active === this && !closing -> {
                    sendJson(JSONObject().put("type", "cancel").put("dictation_id", id).apply {
                        if (upload) put("fallback", "upload")
                    })
                    letGo(this, if (upload) "archivo" else "cancelada", null)
                }
            }
        }
    }

    // Exceptions, including the error() calls in message(), are logged and not rethrown.
    private fun post(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (error: Exception) {
                log("stream fallo interno ${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    companion object {
        /**
         * Default wait from commit to result before a timeout fallback.
         */
        const val RESULT_TIMEOUT_MS = 15_000L
        const val LINGER_MS = 10_000L
        /**
         * Token age that makes renewal due when its expiry is unknown.
         */
        const val TOKEN_RENEW_MS = 50 * 60_000L
        /**
         * Renewal margin before a known expiry.
         */
        const val TOKEN_SKEW_MS = 10 * 60_000L
        /**
         * Pause after a renewal with no new token, and after TOO_MANY_CONNECTIONS.
         */
        const val RENEW_RETRY_MS = 60_000L
        /**
         * Interval of the ping that also checks token renewal.
         */
        const val PING_MS = 25_000L
        /** An idle socket older than this is replaced on prewarm. */
        const val RECYCLE_MS = 100_000L
        const val MAX_BACKOFF_MS = 60_000L
        const val WATCH_TICK_MS = 250L
        /** From expecting speech to saying it is not coming. */
        const val STALL_MS = 3_000L
        /** From speech reaching the provider to a result that never comes. */
        const val FIRST_TEXT_MS = 4_000L
        /** Extra stall allowance while the provider is not ready yet. */
        const val PREPARE_MS = 5_000L
        /** How long a closing dictation waits for the server before it is ended. */
        const val CLOSE_WAIT_MS = 10_000L
        /** Wait after the server refuses live dictation. */
        const val REFUSED_WAIT_MS = 5 * 60_000L
        const val TIMEOUT = "timeout"
    }
}
