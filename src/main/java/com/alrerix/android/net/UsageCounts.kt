/*
 * Counts app usage events per signed-in account in memory, mirrors unsent counts to shared
 * preferences, and reports them to the server in batches of at most KEYS_PER_REPORT keys. Every
 * entry point funnels into track(context, ...), which switches the batch to the current account,
 * adds the count, writes it to disk and arms one delayed send. send and heartbeat drain the batch
 * under the object's lock and post outside it. They put counts back only when the failure shows
 * the server cannot have stored them. The object lock guards owner, batch, timer and dayLoaded,
 * lastOnce has its own lock, and reporting keeps device reports from overlapping.
 */
package com.alrerix.android.net

import android.content.Context
import android.os.Build
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/** Counts usage events per account and reports them in batches. */
internal object UsageCounts {
    /**
     * The preferences file holds pending counts per account, first-use marks, the cap day and
     * count, the install id and heartbeat stamps.
     */
    const val PREFS = "alrerix-usage"
    internal var GEO_URL = "https://geo.example/api/geo"

    // At most this many keys go into one report.
    internal const val KEYS_PER_REPORT = 40

    /**
     * Prefixes are followed by the account id, so each account has its own pending map and
     * first-use set; forget removes every key with the PENDING prefix.
     */
    private const val PENDING = "pending:"
    private const val FIRST_USE = "firstUse:"
    private const val CAP_DAY = "capDay"
    private const val CAP_COUNT = "capCount"

    /** Master switch for tracking; turning it off forgets every pending count. */
    var enabled: Boolean = true
        set(value) {
            field = value
            // Clearing happens only once install has run; before that there is no context and
            // nothing on disk is touched here.
            if (!value) app?.let(::forget)
        }

    /**
     * Matches what installId mints: a UUID with its dashes removed, which is 32 lowercase hex
     * characters.
     */
    private val INSTALL_ID = Regex("^[a-f0-9]{32}$")

    /**
     * Volatile so a context set by install on one thread is seen by counters running on other
     * threads.
     */
    @Volatile
    private var app: Context? = null

    fun install(context: Context) {
        // The application context is kept, so the object holds no activity.
        app = context.applicationContext
    }

    /** Read on every call so a toggle changed mid-session takes effect at once. */
    private fun allowed(context: Context) =
        enabled && context.getSharedPreferences("alrerix-settings", Context.MODE_PRIVATE)
            .getBoolean("shareUsageStats", true)

    /** Counts not yet handed to the server are kept here per account, so they outlive the process. */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Onboarding steps share one event name; `variant` is the step. */
    fun step(context: Context, variant: String) = track(context, "onboarding_step", variant)

    /** Counts one event for the signed-in account. Never throws, so callers need no guard. */
    fun track(name: String, variant: String? = null) {
        // Before install these calls are dropped silently.
        val context = app ?: return
        track(context, name, variant)
    }

    /**
     * counting is inline, so the bare returns below leave track itself, and any exception is
     * logged instead of thrown.
     */
    fun track(context: Context, name: String, variant: String? = null): Unit = counting {
        if (!allowed(context)) return
        val account = CaptureRuntime.owner(context) ?: return
        // The object lock serializes owner, batch, dayLoaded and timer with send, heartbeat and
        // putBack.
        synchronized(this) {
            // Recover the places today's count already used before adding to it.
            if (!dayLoaded) {
                // Set before reading, so a missing or unparsable capDay is not retried for the
                // rest of the process.
                dayLoaded = true
                val stored = prefs(context)
                stored.getString(CAP_DAY, null)
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?.let { batch.resume(it, stored.getInt(CAP_COUNT, 0)) }
            }
            use(context, account)
            // The key joins name and variant: name "onboarding_step" with variant "2" gives
            // "onboarding_step:2", and without a variant it is the name alone. Only when count
            // returns true is the batch written to disk and a send armed.
            if (batch.count(variant?.let { "$name:$it" } ?: name)) {
                keep(context)
                schedule(context)
            }
        }
    }

    /**
     * Reset only by restartForTest.
     */
    private var dayLoaded = false

    /** Counts an event at most once per `windowMs` for each name and scope. */
    fun trackOnce(
        scope: String,
        name: String,
        variant: String? = null,
        now: Long = System.currentTimeMillis(),
        windowMs: Long = ONCE_WINDOW_MS,
    ): Unit = counting {
        val context = app ?: return
        if (!allowed(context)) return
        val key = "$name|$scope"
        synchronized(lastOnce) {
            val previous = lastOnce[key]
            // With the default window, a call 599_999 ms after the last accepted one is dropped
            // and one 600_000 ms after it counts. The stamp is taken even if track then drops the
            // event.
            if (previous != null && now - previous < windowMs) return
            lastOnce[key] = now
            // mutableMapOf keeps insertion order, so the entry removed is the one inserted first,
            // and the map stays at 500 keys or fewer.
            if (lastOnce.size > 500) lastOnce.remove(lastOnce.keys.first())
        }
        track(context, name, variant)
    }

    /**
     * Counts only the FIRST time this install of this account uses `feature`. The mark outlives
     * the process, so after a restart the key is not counted over again.
     */
    fun firstUse(feature: String): Unit = counting {
        val context = app ?: return
        if (!allowed(context)) return
        val account = CaptureRuntime.owner(context) ?: return
        synchronized(this) {
            // Marks live under "firstUse:" plus the account, so each account on this install has
            // its own set.
            val known = prefs(context).getStringSet("$FIRST_USE$account", emptySet()) ?: emptySet()
            if (feature in known) return
            // The mark is written before the event is counted, so a repeated call never counts the
            // same feature twice.
            prefs(context).edit().putStringSet("$FIRST_USE$account", known + feature).apply()
        }
        track(context, "feature_first_use", feature)
    }

    /** Every entry point into counting must come out silent: a counter may never take its caller down. */
    private inline fun counting(action: () -> Unit) {
        // Only Exception is caught; Errors still propagate to the caller.
        try {
            action()
        } catch (ex: Exception) {
            TechLog.w("usage", "event not counted: ${ex.message}")
        }
    }

    /** Switches the batch to `account`, loading its kept counts, only when the account changes. */
    private fun use(context: Context, account: String) {
        // For the same account the batch already holds its counts, so nothing is reloaded.
        if (owner == account) return
        batch.clear() // what is here belongs to another account
        // Whatever the previous account had in memory is dropped here; only what keep already
        // wrote under its key survives.
        batch.restore(kept(context, account))
        owner = account
    }

    private fun kept(context: Context, account: String): Map<String, Int> =
        try {
            prefs(context).getString("$PENDING$account", null)?.let { raw ->
                val json = JSONObject(raw)
                // optInt gives 0 for a non-numeric value, so together with the filter
                // {"a":3,"b":"x","c":0} reads as {"a":3}.
                json.keys().asSequence().associateWith { key -> json.optInt(key) }
            }.orEmpty().filterValues { it > 0 }
        } catch (_: JSONException) {
            // Unreadable counts are read as nothing.
            emptyMap()
        }

    /**
     * Writes the whole current batch over the account's stored map, so disk mirrors memory after
     * each change; an empty batch removes the key instead.
     */
    private fun keep(context: Context) {
        val account = owner ?: return
        val coalesced = batch.snapshot()

        prefs(context).edit().apply {
            if (coalesced.isEmpty()) remove("$PENDING$account") else putString("$PENDING$account", JSONObject(coalesced).toString())
            // The cap day and count are shared across accounts and written only when the batch has
            // a current day.
            batch.currentDay()?.let { (day, count) -> putString(CAP_DAY, day.toString()).putInt(CAP_COUNT, count) }
        }.apply()
    }

    /**
     * The account whose counts batch holds; null until the first use call.
     */
    private var owner: String? = null
    private val lastOnce = mutableMapOf<String, Long>()
    private val batch = CountBatch()

    /**
     * Robolectric reports its build fingerprint as "robolectric", so tests never start timers or
     * network sends.
     */
    private val onDevice: Boolean
        get() = Build.FINGERPRINT != "robolectric"

    /** One timer at a time; later events wait for it instead of sending more often. */
    private var timer: Job? = null

    // Its own scope, not tied to any lifecycle.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun schedule(context: Context) {
        if (!onDevice) return // no timers under Robolectric
        // An armed timer covers later events too, because its send drains whatever the batch holds
        // when it fires.
        if (timer?.isActive == true) return
        val application = context.applicationContext
        timer =
            scope.launch {
                delay(FLUSH_DELAY_MS)
                // Failures in the delayed send are logged by counting, and SupervisorJob keeps one
                // failed job from cancelling the scope.
                counting { send(application) }
            }
    }

    /**
     * Cancels any armed timer and sends at once on the IO scope; it returns before the send
     * finishes.
     */
    fun flush(context: Context) {
        if (!onDevice) return // same reason as `schedule`
        val application = context.applicationContext
        synchronized(this) {
            timer?.cancel()
            timer = null
        }
        scope.launch { counting { send(application) } }
    }

    /**
     * Used only with tryLock, so a heartbeat that finds it held returns false instead of waiting.
     */
    private val reporting = ReentrantLock()
    private val geo: OkHttpClient by lazy {
        // callTimeout bounds the whole country lookup, from connect to body, by GEO_TIMEOUT_MS.
        OkHttpClient.Builder().callTimeout(GEO_TIMEOUT_MS, TimeUnit.MILLISECONDS).build()
    }

    /** Called on app start: sends the daily device report, or resumes pending counts. */
    fun started(context: Context) {
        if (!onDevice) return
        // A heartbeat returning true already posted pending counts and scheduled any rest;
        // otherwise resume loads and schedules them.
        counting { if (!heartbeat(context)) resume(context) }
    }

    /** Loads the signed-in account's pending counts and schedules a send if any wait. */
    internal fun resume(context: Context) {
        if (!allowed(context)) return
        val account = CaptureRuntime.owner(context) ?: return
        synchronized(this) {
            use(context, account)
            // No send is armed for an empty batch.
            if (!batch.isEmpty()) schedule(context)
        }
    }

    /**
     * post is a parameter so the network call can be replaced; its AtomicBoolean tells
     * mayHaveArrived whether a failure came before or after the request could reach the server.
     */
    internal fun send(
        context: Context,
        post: (JSONObject, String, AtomicBoolean) -> Unit = { body, owner, attempted ->
            ConvexClient.mutationObject(context, "analytics:report", body, owner, attempted)
        },
    ) {
        while (true) {
            val (account, drained) =
                synchronized(this) {
                    // Cleared first so events arriving during the post can arm a new timer.
                    timer = null
                    val account = owner ?: return
                    if (!allowed(context)) return
                    // Up to KEYS_PER_REPORT keys are taken out of the batch.
                    val drained = batch.drain(KEYS_PER_REPORT)
                    if (drained.isEmpty()) return
                    // Drained keys leave disk before the post, so a process death mid-post loses
                    // them instead of sending them twice.
                    keep(context)
                    account to drained
                }
            // Set by the client once the request may have reached the server.
            val attempted = AtomicBoolean(false)
            try {
                // A drain of 40 keys loops for the next batch, 39 or fewer ends the loop, and each
                // turn re-checks owner and allowed.
                post(JSONObject().put("counts", JSONObject(drained)), account, attempted)
                // A full batch means the rest is waiting: report it now instead of waiting for the timer.
                if (drained.size >= KEYS_PER_REPORT) continue
            } catch (ex: Exception) {
                // A timeout after attempted was set returns true and the counts are dropped; the
                // same error before the request went out returns false and they are put back.
                if (mayHaveArrived(ex, attempted.get())) {
                    // It may have been counted: these amounts are never sent again.
                    TechLog.w("usage", "counts not confirmed, not sent again: ${ex.message}")
                } else {
                    // Counts return to the account they were drained from, even if another account
                    // signed in meanwhile.
                    putBack(context, account, drained)
                    // Not being signed in is expected and is not logged.
                    if (ex !is ConvexClient.NotSignedInException) {
                        TechLog.w("usage", "counts kept for later: ${ex.message}")
                    }
                }
            }
            return
        }
    }

    /**
     * False for errors that show the server did not store the body; otherwise whether the
     * request was attempted.
     */
    internal fun mayHaveArrived(ex: Exception, attempted: Boolean): Boolean = when (ex) {
        is ConvexClient.ConvexException -> false
        is ConvexClient.NotSignedInException -> false
        is SessionManager.SessionExpiredException -> false
        is SessionManager.SessionUnreachableException -> false
        is IllegalArgumentException -> false
        else -> attempted
    }

    /** Back into this account's map, from whatever account is current NOW. */
    private fun putBack(context: Context, account: String, counts: Map<String, Int>): Unit = synchronized(this) {
        // Re-checked so counts are not written back after sharing was turned off.
        if (!allowed(context)) return
        if (owner == account) {
            batch.restore(counts)
            keep(context)
        } else {
            val merged = kept(context, account).toMutableMap()
            // Amounts add up: stored {"a":2} and returned {"a":3,"b":1} give {"a":5,"b":1}.
            counts.forEach { (key, count) -> merged[key] = (merged[key] ?: 0) + count }
            prefs(context).edit().putString("$PENDING$account", JSONObject(merged).toString()).apply()
        }
    }

    /** Turning this off must take counts with it, in memory AND on disk, for every account. */
    private fun forget(context: Context) = synchronized(this) {
        timer?.cancel()
        timer = null
        batch.clear()
        synchronized(lastOnce) { lastOnce.clear() }
        val stored = prefs(context)
        // Removes the pending maps of every account, not only the current one; first-use marks,
        // the install id, the cap day and count and heartbeat stamps stay.
        stored.edit().apply { stored.all.keys.filter { it.startsWith(PENDING) }.forEach(::remove) }.apply()
    }

    internal fun pending(): Map<String, Int> = batch.snapshot()

    /**
     * Brings in-memory state back to that of a fresh process, so the next track reloads the cap
     * day and the account's counts from disk.
     */
    internal fun restartForTest() = synchronized(this) {
        timer?.cancel()
        timer = null
        batch.clear()
        batch.forgetDay()
        dayLoaded = false
        owner = null
        synchronized(lastOnce) { lastOnce.clear() }
    }

    /** The device report a reporting call adds to its counts, or alone. */
    @Throws(JSONException::class)
    internal fun device(context: Context) =
        JSONObject()
            .put("installId", installId(context))
            .put("surface", "android")
            .put("os", "android")
            .put("appVersion", "0.364.0")

    /** Minted on first use and kept. */
    private fun installId(context: Context): String {
        val stored = prefs(context)
        // A missing or malformed stored id is replaced, and the new id is saved before it is
        // returned.
        stored.getString("installId", null)?.takeIf { INSTALL_ID.matches(it) }?.let { return it }
        val fresh = UUID.randomUUID().toString().replace("-", "")
        return fresh.also { stored.edit().putString("installId", it).apply() }
    }

    /** Counts, device and locale in one report body. */
    @Throws(JSONException::class)
    internal fun report(
        counts: Map<String, Int>,
        device: JSONObject,
        locale: Locale,
        country: String? = null,
    ) = JSONObject()
        .put("device", device)
        .put("counts", JSONObject(counts))
        .put("locale", JSONObject().put("language", locale.toLanguageTag()).apply {
            // Country is added only when known; the language is a BCP 47 tag, so Locale.US gives
            // "en-US".
            country?.let { put("country", it) }
        })

    /** The country the server sees this device in, or null. */
    internal fun country(): String? =
        try {
            geo.newCall(
                Request.Builder().url(GEO_URL).header("Cache-Control", "no-store").build(),
            ).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body becomes an empty string, which throws and yields null below; a
                // blank or absent country also gives null.
                JSONObject(response.body?.string() ?: "").optString("country").takeIf { it.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }

    /** One device report per account, day and app version; pending counts ride along. */
    fun heartbeat(
        context: Context,
        owner: String? = CaptureRuntime.owner(context),
        today: LocalDate = LocalDate.now(),
        place: () -> String? = { country() },
        version: String = "0.364.0",
        post: (JSONObject, AtomicBoolean) -> Unit = { body, attempted ->
            ConvexClient.mutationObject(context, "analytics:report", body, owner, attempted)
        },
    ): Boolean {
        // Returns false whenever no report went out, which sends started on to resume.
        if (owner == null || !allowed(context)) return false
        // Only one report at a time.
        if (!reporting.tryLock()) return false
        // finally releases the lock on every path, including the early stamp check.
        try {
            val stored = prefs(context)
            // Per app version as well as per day, so a same-day update reports again.
            val key = "heartbeatDay:$owner"
            val stamp = "$today $version"
            // The stamp is day plus version, so a new version on the same day differs and reports
            // again, while the same pair returns false.
            if (stored.getString(key, null) == stamp) return false
            // The country lookup runs before the object lock is taken, so its network wait never
            // blocks counting.
            val place = place()
            val counts =
                synchronized(this) {
                    use(context, owner)
                    // Up to KEYS_PER_REPORT keys ride along; the rest stay in the batch and on
                    // disk.
                    batch.drain(KEYS_PER_REPORT).also { keep(context) }
                }
            val attempted = AtomicBoolean(false)
            return try {
                post(report(counts, device(context).put("appVersion", version), Locale.getDefault(), place), attempted)
                // The stamp is written only after a successful post, so a failed report is tried
                // again on the next start.
                stored.edit().putString(key, stamp).apply()
                synchronized(this) {
                    if (!batch.isEmpty()) schedule(context)
                }
                true
            } catch (ex: Exception) {
                // Same rule as send: counts go back only when the server cannot have stored them.
                if (!mayHaveArrived(ex, attempted.get())) putBack(context, owner, counts)
                if (ex !is ConvexClient.NotSignedInException) TechLog.w("usage", "device report not sent: ${ex.message}")
                false
            }
        } finally {
            reporting.unlock()
        }
    }

    /** Delay before pending counts are sent. */
    const val FLUSH_DELAY_MS = 60_000L

    /** Timeout of the country lookup. */
    const val GEO_TIMEOUT_MS = 1_500L

    /** Ten minutes: the default window of `trackOnce`. */
    const val ONCE_WINDOW_MS = 600_000L
}
