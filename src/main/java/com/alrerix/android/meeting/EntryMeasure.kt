/*
 * Tracks one meeting-entry attempt per instance, from the first view of a meeting until it is
 * joined, closed or stopped for the mic. Each look() call moves the attempt forward and records
 * why it stalled, and it saves the attempt as JSON in the Store only when that snapshot would
 * change. end() clears the store before turning the attempt into variant names passed to count.
 * Before a new attempt starts, recover() counts any attempt an earlier process left in the store
 * as LEFT, unless some attempt is live in this process. Public calls go through safely, so an
 * Exception reaches warn instead of the caller.
 */
package com.alrerix.android.meeting

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.UsageEvents
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Measures how far a person gets from opening a meeting to being inside it,
 * and how that attempt ends. The open attempt is persisted so that an attempt
 * cut short by a process death can still be counted on the next open.
 */
class EntryMeasure(
    private val platform: MeetingPlatform,
    private val store: Store,
    private val now: () -> Long = System::currentTimeMillis,
    private val count: (String) -> Unit = UsageEvents::meetingEntry,
    private val warn: (String, Throwable) -> Unit = { what, e ->
        TechLog.w("usage", "meeting entry measure failed at $what", e)
    },
) {
    // Null between attempts. look() creates an attempt lazily, and end() clears it.
    private var open: Try? = null

    private fun start(): Try {
        // Runs before this attempt becomes live, so a leftover stored attempt is counted and
        // removed before keep() overwrites it. If another instance's attempt is live, recover()
        // leaves the store alone and keep() replaces its contents.
        recover(store, now, count)
        return Try(now()).also {
            open = it
            live = it // recover() skips while this process has an attempt open
            keep(it)
        }
    }

    /**
     * Moves the open attempt to the furthest step the current view shows,
     * records a refusal or failure cause, and persists only when the stored
     * snapshot would change.
     */
    fun look(stage: MeetingStage, step: EntryStep?, notices: Collection<RoomNotice>, hears: Boolean) = safely("look") {
        // ENDED is ignored: it neither starts nor ends an attempt.
        if (stage == MeetingStage.ENDED) return@safely
        // Zoom only counts as joined once audio is heard; other platforms join on INSIDE.
        val audio = hears || (platform != MeetingPlatform.ZOOM)
        // With no open attempt, end() returns without counting, so a view that is already joined
        // when first seen counts nothing.
        if (stage == MeetingStage.INSIDE && audio) return@safely end(End.JOINED)
        val current = open ?: start()
        // Examples: LOBBY gives WAIT; ENTRY with a null step gives ASK; any other stage with a
        // null step gives OPEN. INSIDE without audio, which only Zoom can reach, gives AUDIO.
        val achieved = when (stage) {
            MeetingStage.INSIDE -> Step.AUDIO
            MeetingStage.LOBBY -> Step.WAIT
            else -> when (step) {
                EntryStep.ADMIT -> Step.WAIT
                EntryStep.ASK, EntryStep.FAILED -> Step.ASK
                else -> if (step == null && stage == MeetingStage.ENTRY) Step.ASK else Step.OPEN
            }
        }
        // Steps compare by declaration order, so an attempt never moves back. An attempt at WAIT
        // stays at WAIT when a later view shows OPEN.
        val furthest = maxOf(current.at, achieved)
        // A FAILED entry step counts as a refusal. When refusal and failure notices both appear,
        // the refusal wins.
        val ended = when (step) {
            EntryStep.FAILED -> End.REFUSED
            else -> when {
                notices.any { it in REFUSALS } -> End.REFUSED
                notices.any { it in FAILURES } -> End.FAILED
                // A refusal stays recorded while the attempt has not moved on.
                current.cause == End.REFUSED && furthest == current.at -> End.REFUSED
                else -> null
            }
        }
        // The elapsed time is compared by range so that every tick doesn't rewrite the store.
        val range = Range.of(now() - current.started)
        // current.last is the time of the last save, not of the last look. Example: started at 0,
        // saved at 14_000 (UNDER_15S), now 20_000 (TO_30S), so the store is rewritten.
        val unchanged = furthest == current.at
            && ended == current.cause
            && range == Range.of(current.last - current.started)
        current.at = furthest
        current.cause = ended
        if (!unchanged) keep(current)
    }

    // Without an open attempt this does nothing and does not start one.
    fun retried() = safely("retry") {
        val tried = open ?: return@safely
        tried.retries += 1
        keep(tried)
    }

    fun reopened() = safely("reopen") {
        val tried = open ?: return@safely
        // Clearing the cause makes a later closed() count LEFT, unless a newer look() records a
        // cause again.
        tried.cause = null
        keep(tried)
    }

    fun mic() = safely("mic") { end(End.MIC) }

    // Only Exception is caught; an Error still propagates.
    private inline fun safely(step: String, block: () -> Unit) = try {
        block()
    } catch (t: Exception) {
        warn(step, t)
    }

    /** A closed view ends the attempt with its recorded cause, else as LEFT. */
    fun closed() = safely("close") { open?.let { end(it.cause ?: End.LEFT) } }

    private fun end(how: End) {
        val tried = open ?: return
        // The store is cleared before counting, so a failing count cannot leave the attempt behind
        // to be recovered and counted twice. Each name is counted on its own, so one failure does
        // not stop the rest.
        open = null
        // Identity check: the live attempt of another instance is left in place.
        if (live === tried) live = null
        tried.last = now()
        store.write(null)
        counts(platform, tried.started, tried.last, tried.at, tried.retries, how).forEach {
            try {
                count(it)
            } catch (t: Exception) {
                warn("count", t)
            }
        }
    }

    private fun keep(tried: Try) {
        // recover() reads this stamp back as the end of an interrupted attempt when it works out
        // the wait range.
        tried.last = now()
        store.write(tried.json())
    }

    // Declaration order is the progress order that maxOf and >= rely on.
    enum class Step(val key: String) {
        OPEN("open"),
        ASK("ask"),
        WAIT("wait"),
        AUDIO("audio");

        companion object {
            /** The steps an attempt can reach on the given platform; only Zoom has the audio step. */
            fun of(platform: MeetingPlatform): List<Step> =
                if (platform == MeetingPlatform.ZOOM) entries else entries - AUDIO
        }
    }

    enum class End(val key: String) {
        JOINED("joined"),
        LEFT("left"),
        REFUSED("refused"),
        FAILED("failed"),
        MIC("mic");
    }

    /** Wait time buckets; each covers durations below [below] milliseconds. */
    enum class Range(val key: String, val below: Long) {
        UNDER_15S("lt15s", 15_000),
        TO_30S("15_30s", 30_000),
        TO_1M("30s_1m", 60_000),
        TO_2M("1_2m", 120_000),
        TO_5M("2_5m", 300_000),
        OVER_5M("gt5m", Long.MAX_VALUE);

        companion object {
            /**
             * A negative duration is coerced to 0, so it falls in UNDER_15S. OVER_5M's bound makes
             * first() always match. The bound is exclusive, so 60_000 gives TO_2M.
             */
            fun of(ms: Long): Range = entries.first { ms.coerceAtLeast(0L) < it.below }
        }
    }

    // Holds at most one serialized attempt; write(null) removes it.
    interface Store {
        fun read(): String?
        fun write(value: String?)
    }

    private inner class Try(val started: Long) {
        var cause: End? = null
        var retries = 0
        var last = started
        var at = Step.OPEN

        /**
         * Steps are stored by enum name, not key. recover() never reads "c", so a stored cause is
         * not counted.
         */
        fun json(): String = JSONObject().put("p", platform.name).put("s", started).put("l", last).put("a", at.name).put("n", retries)
            .apply {
                cause?.let { put("c", it.name) }
            }.toString()
    }

    companion object {
        private const val PREFS = "alrerix-meeting-entry"
        private const val KEY = "open"

        /** The attempt currently open in this process, if any. */
        @Volatile private var live: Any? = null

        internal fun forgetLiveForTest() { live = null }

        fun store(context: Context): Store = object : Store {
            // Created on first read or write. apply() commits the edit asynchronously.
            private val prefs by lazy {
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }
            override fun read(): String? = prefs.getString(KEY, null)
            override fun write(value: String?) = prefs.edit().let {
                if (value == null) it.remove(KEY) else it.putString(KEY, value)
            }.apply()
        }

        /** Every variant name this measure can count, for each platform. */
        internal fun variants(): List<String> = MeetingPlatform.entries.flatMap { platform ->
            val p = platform.name.lowercase(Locale.ROOT)
            // Mirrors what counts() can emit. drop(1) skips OPEN because no reached_open name
            // exists, and non-Zoom platforms have no audio step.
            listOf("${p}_started") +
                Step.of(platform).drop(1).map { "${p}_reached_${it.key}" } +
                End.entries.map { "${p}_end_${it.key}" } +
                listOf(End.LEFT, End.FAILED).flatMap { end -> Step.of(platform).map { step -> "${p}_${end.key}_at_${step.key}" } } +
                End.entries.flatMap { end -> Range.entries.map { "${p}_${end.key}_wait_${it.key}" } } +
                listOf("0", "1", "2_3", "4plus").map { "${p}_retries_$it" }
        }

        /**
         * Counts an attempt left in the store by an earlier process as LEFT.
         * The stored attempt is consumed first so a malformed entry is never read twice.
         */
        fun recover(
            store: Store,
            now: () -> Long = System::currentTimeMillis,
            count: (String) -> Unit = UsageEvents::meetingEntry,
        ) {
            // While an attempt is live here, the stored entry is left untouched.
            if (live != null) return
            val broken = store.read() ?: return
            store.write(null)
            val obj = try {
                JSONObject(broken)
            } catch (_: JSONException) {
                return
            }
            // A missing or unknown platform, or a start time that is not positive, drops the entry
            // without counting.
            val platform = MeetingPlatform.entries.firstOrNull { it.name == obj.optString("p") } ?: return
            val started = obj.optLong("s", -1L).takeIf { it > 0L } ?: return
            // Example: started 1000, stored last 500, so it becomes 1000 and the wait range is
            // UNDER_15S. A last time in the future is clamped to now.
            val lastSeen = obj.optLong("l", started).coerceIn(started, maxOf(started, now()))
            // A step the platform lacks, such as AUDIO outside Zoom, falls back to OPEN.
            val persistedAt = Step.of(platform).firstOrNull { it.name == obj.optString("a") } ?: Step.OPEN

            val at = persistedAt
            val exited = End.LEFT

            // A missing or negative retry count becomes 0.
            for (name in counts(platform, started, lastSeen, at, obj.optInt("n").coerceAtLeast(0), exited)) {
                count(name)
            }
        }

        private fun counts(platform: MeetingPlatform, started: Long, last: Long, at: Step, retries: Int, exited: End): List<String> {
            // Example: Zoom, at WAIT, LEFT after 40s, 2 retries. This gives zoom_started,
            // zoom_reached_ask, zoom_reached_wait, zoom_end_left, zoom_left_at_wait,
            // zoom_left_wait_30s_1m and zoom_retries_2_3.
            val p = platform.name.lowercase(Locale.ROOT)
            return buildList {
                add("${p}_started")
                // JOINED counts every reached step, whatever the recorded step.
                if (at >= Step.ASK || exited == End.JOINED) add("${p}_reached_ask")
                if (at >= Step.WAIT || exited == End.JOINED) add("${p}_reached_wait")
                if (Step.of(platform).contains(Step.AUDIO) && (at >= Step.AUDIO || exited == End.JOINED)) add("${p}_reached_audio")
                add("${p}_end_${exited.key}")
                // Only LEFT and FAILED record where the attempt stopped, as listed in variants().
                if (exited == End.LEFT || exited == End.FAILED) add("${p}_${exited.key}_at_${at.key}")
                add("${p}_${exited.key}_wait_${Range.of(last - started).key}")
                add("${p}_retries_${EntryMeasure.retries(retries)}")
            }
        }

        /**
         * look() checks these before FAILURES.
         */
        private val REFUSALS = setOf(
            RoomNotice.RECHAZO,
            RoomNotice.SIN_ANFITRION,
            RoomNotice.NO_ADMITIDO,
            RoomNotice.LLENA,
            RoomNotice.CUENTA,
            RoomNotice.AUTORIZADOS,
            RoomNotice.SOLO_INVITADOS_MEET,
            RoomNotice.SSO_BLOQUEADO,
        )

        internal val FAILURES = setOf(
            RoomNotice.NO_CARGA,
            RoomNotice.SIN_INTERNET,
            RoomNotice.RED_BLOQUEA,
            RoomNotice.NO_EXISTE,
            RoomNotice.MOTOR_FALLA,
            RoomNotice.PAUSADA,
            RoomNotice.CIFRADO,
            RoomNotice.CIFRADO_MEET,
            RoomNotice.VIEJO,
            RoomNotice.WEBVIEW_VIEJO,
            RoomNotice.SIN_MOTOR,
            RoomNotice.GOOGLE_BLOQUEADO,
        )

        /** Buckets a retry count into a variant suffix. */
        fun retries(n: Int): String = when {
            // Examples: a negative count gives "0", 3 gives "2_3" and 5 gives "4plus".
            n <= 0 -> "0"
            n == 1 -> "1"
            n <= 3 -> "2_3"
            else -> "4plus"
        }
    }
}
