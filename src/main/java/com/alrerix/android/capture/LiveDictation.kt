/*
 * Streams live dictation takes through one lazily built, process-wide DictationStreamClient and
 * publishes the newest partial text as a StateFlow. client() builds that client once, wiring auth,
 * device identity, network watching and latency logging into it. Holders register through hold,
 * and LiveHolders decides when the client must hear about it. take hands each LiveTake the shared
 * owned set, the guard timer and the partial callback, and awaitSettled polls that same set.
 */
package com.alrerix.android.capture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.Connectivity
import com.alrerix.android.net.DictationStreamClient
import com.alrerix.android.net.SessionManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Live dictation: the chunks of a take are streamed over one shared socket, and
 * the words heard so far are published for the bubble to show.
 *
 * [client] is shared by everything in the process.
 */
internal object LiveDictation {
  internal var STREAM_URL = "https://api.dictation.example/v1/dictate/stream"
  /**
   * Pairs the text with the session id read when that text arrived.
   */
  data class Partial(val sessionId: String, val text: String)

  /**
   * The same set is handed to every LiveTake; owns and awaitSettled here only read it.
   */
  private val owned: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val holders = LiveHolders()

  // Runs the delayed guard checks of live takes.
  private val timer =
      Executors.newSingleThreadScheduledExecutor { Thread(it, "alrerix-stream-guard").apply { isDaemon = true } }

  /** Words heard live so far for the bubble to show. */
  val partial: StateFlow<Partial?> get() = mutablePartial
  /**
   * Null until the first partial; heard overwrites it, so collectors see only the newest text.
   */
  private val mutablePartial = MutableStateFlow<Partial?>(null)

  /** Whether this chunk is the live route's to settle. */
  fun owns(chunkId: String): Boolean = owned.contains(chunkId)

  // One client for the process, built on first use.
  @Volatile private var client: DictationStreamClient? = null

  /**
   * The volatile read skips the lock once the client is built, and the second read inside
   * synchronized keeps two racing callers from building two clients.
   */
  fun client(context: Context): DictationStreamClient =
      client
          ?: synchronized(this) {
            client
                ?: run {
                      val app = context.applicationContext
                      TechLog.init(app)
                      // When network changes can be watched, the client redials only
                      // while the OS reports the device online.
                      val networkWatched = watchNetwork(app)
                      // Expiry seconds become milliseconds (1,000 s gives 1,000,000 ms) and an
                      // unreadable token stays null; when watching failed, isOnline is always
                      // true.
                      DictationStreamClient(
                              http =
                                  ApiClient.http
                                      .newBuilder()
                                      // Pings keep the socket alive and expose a dead link
                                      // even while no audio is being sent.
                                      .pingInterval(10, TimeUnit.SECONDS)
                                      .build(),
                              url = STREAM_URL,
                              token = { AuthStore.token(app) },
                              freshToken = {
                                SessionManager.ensureFreshOnOpen(app, 600L)
                                AuthStore.token(app)
                              },
                              ownerOf = { CaptureRuntime.ownerFromToken(it).orEmpty() },
                              hello = {
                                JSONObject()
                                    .put("protocol", 1)
                                    .put("client", "android")
                                    .put("device_id", deviceId(app))
                                    .put("app_version", "0.364.0")
                                    .put("encoding", "pcm_s16le")
                                    .put("sample_rate", 16_000)
                                    .put("channels", 1)
                              },
                              executor =
                                  Executors.newSingleThreadScheduledExecutor {
                                    Thread(it, "alrerix-stream")
                                  },
                              log = { TechLog.i("dictlat", it) },
                              tokenExpiry = { token ->
                                AuthClient.expiryEpochSeconds(token)?.times(1000L)
                              },
                              online = { !networkWatched || Connectivity.online(app) },
                          )
                          .also { client = it }
                    }
          }

  /**
   * Tells the client when the OS reports a usable network. Registers for the
   * life of the process; returns false when changes cannot be observed.
   */
  private fun watchNetwork(app: Context): Boolean =
      try {
        // A failure to get the manager or to register lands in the catch, so the client stops
        // consulting Connectivity.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        manager.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
              // Both callbacks read the field rather than calling client(), so they never build a
              // client.
              override fun onAvailable(network: Network) {
                client?.networkAvailable()
              }

              // Only the change to unblocked counts as the network becoming usable.
              override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                if (!blocked) client?.networkAvailable()
              }
            })
        true
      } catch (error: Exception) {
        TechLog.w(
            "dictlat",
            "Network changes not observed, the live connection retries on a timer", error)
        false
      }

  /** Warms the client up ahead of a take when someone is signed in. */
  fun prewarm(context: Context) {
    // Without a signed-in owner nothing is built.
    if (CaptureRuntime.owner(context) == null) return
    client(context).prewarm()
  }

  /** The stream's limits as the client reports them. */
  fun limits(context: Context): DictationStreamClient.Limits = client(context).limits

  /** Whether a take can stream now. */
  fun available(context: Context): Boolean =
      CaptureRuntime.owner(context) != null && client(context).available()

  // Reports whether the bubble is shown.
  fun visible(context: Context, shown: Boolean) = hold(context, BUBBLE, shown)

  /**
   * Registers or releases a holder of the live connection; the client is told
   * only when that changes whether it is wanted.
   */
  @Synchronized
  fun hold(context: Context, holder: String, shown: Boolean) {
    // Joining without an owner is ignored, but leaving always goes through, so a holder can still
    // be dropped after sign-out.
    if (shown && CaptureRuntime.owner(context) == null) return
    // Passing client != null lets LiveHolders skip telling an unbuilt client that nobody wants it;
    // client(context) is reached only when there is news, and may build it then.
    holders.change(holder, shown, client != null)?.let { client(context).visible(it) }
  }

  /**
   * Held until none of [chunkIds] is owned by the live route any more, or
   * [timeoutMs] is spent.
   */
  fun awaitSettled(
      chunkIds: Collection<String>,
      timeoutMs: Long,
      owns: (String) -> Boolean = ::owns,
      clock: () -> Long = System::currentTimeMillis,
  ): Boolean {
    // Ownership is checked before the deadline: with timeoutMs 120 the checks fall near 0, 50, 100
    // and 150 ms, and the last returns false if chunks are still owned; an empty collection
    // returns true at once.
    val deadline = clock() + timeoutMs
    while (true) {
      if (chunkIds.none(owns)) return true
      if (clock() >= deadline) return false
      Thread.sleep(SETTLE_POLL_MS)
    }
  }

  private const val SETTLE_POLL_MS = 50L
  const val SETTLE_WAIT_MS: Long = 19_000

  fun take(
      context: Context,
      owner: String,
      session: () -> String,
      silenceDbfs: Double,
      heard: Boolean = false,
      idleAfterMs: Long? = null,
      shortChunks: Boolean = false,
      // The bubble's partial.
      showHeard: Boolean = true,
  ): LiveTake {
    val app = context.applicationContext
    // onPartial calls session() at every partial, so the text is tagged with the session reported
    // then; with showHeard false, partials never reach the flow.
    return LiveTake(
        store = CaptureRuntime.get(app).store,
        begin = client(app)::begin,
        owner = owner,
        session = session,
        owned = owned,
        upload = { sessionId, chunkId -> DirectDictation.sealed(app, sessionId, chunkId, owner) },
        silenceDbfs = silenceDbfs,
        log = { TechLog.i("dictlat", it) },
        later = { delayMs, run ->
          timer.schedule(
              {
                // Guards of all takes share the single daemon timer thread and run one at a time;
                // the catch logs a failure the unread scheduled future would otherwise keep.
                try {
                  run()
                } catch (error: Exception) {
                  TechLog.w("dictlat", "guard failed", error)
                }
              },
              delayMs,
              TimeUnit.MILLISECONDS)
        },
        onPartial = { text -> if (showHeard) heard(session(), text) },
        // The reason is shown to the user as a warning notice.
        notice = { reason ->
          Notices.init(app)
          Notices.add(Notices.Level.WARNING, reason)
        },
        heard = heard,
        idleAfterMs = idleAfterMs,
        shortChunks = shortChunks,
    )
  }

  const val BUBBLE = "bubble"
  const val CAPTURE = "capture"

  internal fun heard(sessionId: String, text: String) {
    // Every call replaces the value, even one from another session; StateFlow drops an update
    // equal to the current one.
    mutablePartial.value = Partial(sessionId, text)
  }

  /** Kept in preferences so every session reports the same id. */
  private fun deviceId(context: Context): String {
    // The first call saves a fresh UUID with apply, which writes asynchronously; later calls read
    // it back.
    val prefs = context.getSharedPreferences("alrerix-dictation-stream", Context.MODE_PRIVATE)
    return prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also {
          prefs.edit().putString("device_id", it).apply()
        }
  }
}
