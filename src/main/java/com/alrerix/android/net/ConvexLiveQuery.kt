/*
 * Keeps one server query subscribed over a WebSocket and hands each new result to onValue until it
 * is stopped or gives up through onUnavailable. start posts open(), which builds a socket whose
 * listener callbacks are reposted to the scheduler and ignored unless they come from the current
 * socket. On open it sends Connect, Authenticate and the subscription in that order. Incoming text
 * goes through receive, which feeds transition or chunk reassembly and refreshes the token on an
 * auth error. lost schedules reconnects with growing delays and a capped failure count, while
 * heard re-arms a silence watchdog.
 */
package com.alrerix.android.net

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Convex live query over the Convex sync WebSocket (`wss://…/api/1.39.1/sync`).
 * Nothing is polled. Registers query id 0 only.
 *
 * Each Connect is stamped with the close reason that provoked it, and a failure is
 * scored by what happened to the connection. All state lives on [scheduler].
 */
class ConvexLiveQuery(
    private val path: String,
    private val args: JSONObject,
    private val token: () -> String?,
    /** Called with the credential the server rejected. Returns a fresh token, or
     *  null when there is none, which ends the subscription. */
    private val refresh: (String) -> String?,
    private val onValue: (Any?) -> Unit,
    private val onUnavailable: (String) -> Unit,
    private val baseUrl: String = ConvexClient.CONVEX_URL,
    private val http: OkHttpClient = defaultHttp,
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    /** Reconnect delays in seconds, one entry per attempt; the last entry repeats.
     *  Injectable so tests need not wait out the real schedule. */
    private val retrySeconds: LongArray = RETRY_SECONDS,
) {
    /**
     * Fixed for the object's life, so every reconnect's Connect carries the same id while
     * connectionCount grows.
     */
    private val sessionId = UUID.randomUUID().toString()
    private var socket: WebSocket? = null
    /**
     * Starts true so only start() opens a socket; open and lost return early while it is true.
     */
    private var stopped = true
    /**
     * Connections lost since the last Transition; it indexes retrySeconds, and reaching
     * MAX_FAILURES ends the query.
     */
    private var failures = 0
    private var connections = 0
    /**
     * Reason sent in the next Connect; set by lost and cleared to null once a Connect has gone
     * out.
     */
    private var lastClose: String? = "InitialConnect"
    /**
     * Null when no chunked transition is in progress, otherwise the chunk strings received so far,
     * in order.
     */
    private var chunks: MutableList<String>? = null
    private var reconnect: ScheduledFuture<*>? = null
    private var silence: ScheduledFuture<*>? = null

    /** Fields are touched from the caller's and OkHttp's threads, so all state is
     *  confined to the scheduler thread rather than guarded by a lock. */
    fun start() = post { if (stopped) { stopped = false; open() } }

    /** Does not block: the socket is closed on the scheduler rather than on the
     *  caller. The scheduler is left running so the query can be started again. */
    fun stop() = post {
        stopped = true
        reconnect?.cancel(false)
        silence?.cancel(false)
        // Nulling socket at once makes this socket's later onClosed fail the webSocket == socket
        // check, so no reconnect is scheduled for it.
        socket?.close(1000, "stopped")
        socket = null
    }

    /** Permanent shutdown; the reason is handed to [onUnavailable]. */
    private fun unavailable(reason: String) {
        stopped = true
        // cancel drops the connection at once, unlike the orderly close in stop; a pending
        // reconnect finds stopped set and open() returns.
        socket?.cancel()
        socket = null
        silence?.cancel(false)
        onUnavailable(reason)
    }

    // Stops the query and shuts the scheduler down for good.
    fun close() {
        // stop only posts its work, and shutdown still runs tasks already queued, so the posted
        // stop runs before the thread ends.
        stop()
        scheduler.shutdown()
    }

    private fun post(work: () -> Unit) {
        if (!scheduler.isShutdown) {
            // After shutdown, or in the race between the check and execute, the work is dropped
            // without error.
            try { scheduler.execute(work) } catch (_: RejectedExecutionException) {}
        }
    }

    private fun open() {
        if (stopped) return
        // With no token the query ends as signed_out without spending a failure or scheduling a
        // retry.
        val current = token() ?: return unavailable("signed_out")
        // The listener captures current, so this socket authenticates with the token read here and
        // an AuthError refreshes that same value.
        val ws = http.newWebSocket(
            Request.Builder().url(ConvexSyncProtocol.url(baseUrl)).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    post {
                        // Callbacks from a socket that was replaced or dropped are ignored; socket
                        // is only read and written on the scheduler thread.
                        if (webSocket != socket) return@post
                        // connections is read before the increment, so the first Connect carries
                        // 0, the first reconnect 1, and so on.
                        webSocket.send(ConvexSyncProtocol.connect(sessionId, connections, lastClose).toString())
                        webSocket.send(ConvexSyncProtocol.authenticate(current).toString())
                        webSocket.send(ConvexSyncProtocol.subscribe(path, args).toString())
                        connections++
                        lastClose = null
                        heard()
                    }
                }
                override fun onMessage(webSocket: WebSocket, text: String) =
                    post { if (webSocket == socket) receive(webSocket, current, text) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    post { if (webSocket == socket) lost(reason.ifBlank { "closed with code $code" }) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    post { if (webSocket == socket) lost(t.message ?: "failure") }
            },
        )
        // Assigned in the same scheduler task that created the socket, so onOpen, which is posted
        // later, always sees it as current.
        socket = ws
    }

    private fun receive(webSocket: WebSocket, current: String, text: String) {
        // Any message from the server counts as a sign of life for the watchdog.
        heard()
        // Text that is not JSON is dropped, though it has already reset the watchdog.
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (message.optString("type")) {
            "AuthError" -> {
                webSocket.close(1000, "auth")
                // Clearing socket first makes this socket's close callback be ignored and lets
                // open() create a new one.
                socket = null
                // The server rejected the token; ask the session for a fresh one.
                val fresh = try {
                    refresh(current)
                } catch (_: SessionManager.SessionUnreachableException) {
                    // The session could not be reached; retry within the reconnect budget.
                    lost("auth_unreachable")
                    return
                } catch (_: Exception) {
                    null
                }
                // Reconnecting with the token that was just rejected cannot help.
                if (fresh != null && fresh != current) open() else unavailable("auth")
            }
            "Transition" -> transition(message)
            "TransitionChunk" -> {
                val parts = chunks ?: mutableListOf<String>().also { chunks = it }
                // Chunks must arrive numbered from 0 upward: the first must be 0, the next 1; any
                // gap or repeat discards the partial list and reconnects.
                if (message.optInt("partNumber") != parts.size) {
                    chunks = null
                    lost("chunk_out_of_order")
                    return
                }
                parts += message.getString("chunk")
                // With totalParts 3, the third chunk completes the list and the joined text is
                // parsed and handled as a whole Transition.
                if (parts.size == message.optInt("totalParts")) {
                    chunks = null
                    transition(JSONObject(parts.joinToString("")))
                }
            }
            "FatalError" -> lost(message.optString("error", "fatal")) // spends a failure, unlike a sign-out
        }
    }

    private fun transition(message: JSONObject) {
        // A transition means the connection works, so the retry budget is reset.
        failures = 0
        val modifications = message.optJSONArray("modifications") ?: return
        for (i in 0 until modifications.length()) {
            val item = modifications.optJSONObject(i) ?: continue
            // Only query id 0 is registered; other ids, and items with no queryId (read as -1),
            // are skipped.
            if (item.optInt("queryId", -1) != 0) continue
            when (item.optString("type")) {
                "QueryUpdated" -> onValue(item.opt("value"))
                "QueryFailed" -> {
                    // A missing function is the one failure no reconnect can fix;
                    // other query failures are ignored.
                    if (item.optString("errorMessage").contains("Could not find public function"))
                        unavailable("missing")
                }
            }
        }
    }

    // Watchdog: drops the connection when the server stays silent for SILENCE_SECONDS.
    private fun heard() {
        silence?.cancel(false)
        // The task acts only if a socket still exists, so after stop or unavailable it does
        // nothing.
        silence = scheduler.schedule({ socket?.let { it.cancel(); lost("server_inactivity") } }, SILENCE_SECONDS, TimeUnit.SECONDS)
    }

    private fun lost(reason: String) {
        socket?.cancel()
        socket = null
        chunks = null
        silence?.cancel(false)
        // stop and unavailable still get the socket and watchdog torn down here, but no reconnect
        // is scheduled.
        if (stopped) return
        lastClose = reason
        // With MAX_FAILURES 5 and no Transition in between, five reconnects are scheduled and the
        // sixth lost call gives up as unreachable.
        if (failures >= MAX_FAILURES) return unavailable("unreachable")
        // Default delays run 1, 2, 4, 8, 16 seconds; a shorter injected array repeats its last
        // entry, so [1, 3] gives 1, 3, 3, 3, 3.
        val delay = retrySeconds[failures.coerceAtMost(retrySeconds.lastIndex)]
        failures++
        reconnect?.cancel(false)
        // The socket == null check keeps the timer from opening a second socket if one was opened
        // meanwhile, such as by an auth refresh.
        reconnect = scheduler.schedule({ if (socket == null) open() }, delay, TimeUnit.SECONDS)
    }

    companion object {
        const val MAX_FAILURES = 5
        const val SILENCE_SECONDS = 70L
        private val RETRY_SECONDS = longArrayOf(1, 2, 4, 8, 16)

        // OkHttp's own pings are disabled; liveness is judged by the silence
        // watchdog instead. Shared by every subscription in the process.
        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder().pingInterval(0, TimeUnit.SECONDS).build()
        }
    }
}
