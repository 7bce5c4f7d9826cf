/*
 * Decides at each start whether the app runs in safe mode, using a crash count and a forced flag
 * kept in shared preferences, and holds back other work while a recovery check runs, a recovery is
 * shown or the intro is up. onLaunch runs once per process: it shows recoveries saved earlier, may
 * start a background recovery check, and schedules settle, which clears the crash count and
 * captures a new recovery point. Held recoveries are stored as JSON; update rewrites them under a
 * lock, then republishes them and calls release on the main thread. whenFree queues work that
 * release runs once holding turns false.
 */
package com.alrerix.android.diagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.RecoveryPoints
import com.alrerix.android.net.NotesRepository
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SafeMode {
    private const val PREFS = "alrerix-startup"
    /**
     * Delay after launch before settle runs; a crash after this point no longer raises the crash
     * count.
     */
    private const val SETTLE_MS = 10_000L

    enum class Reason { CRASHES, REQUESTED }

    /** Whether safe mode is on. */
    var active by mutableStateOf(false)
        private set

    /** Why this start opened in safe mode, until the intro is dismissed. */
    var intro by mutableStateOf<Reason?>(null)
        private set

    /** Recoveries waiting for the user. */
    private var repairs by mutableStateOf<List<RecoveryPoints.Repair>>(emptyList())

    /** The recovery shown now, if any. */
    val repair: RecoveryPoints.Repair? get() = repairs.firstOrNull()

    /** Set once a held recovery has replaced a database. */
    var repaired by mutableStateOf(false)
        private set

    /** The start-up recovery check is running. */
    var checking by mutableStateOf(false)
        private set

    /**
     * Work held back until nothing is holding. One release decides, every time,
     * so they can never fight.
     */
    private val waiting = mutableListOf<() -> Unit>()

    /** Whether the app is holding anything back. */
    val holding: Boolean get() = checking || repair != null || intro != null

    /**
     * Makes a second onLaunch in the same process do nothing; only resetForTest clears it.
     */
    private var launched = false

    /**
     * Set once this start has been running long enough to settle. After that a
     * crash no longer counts against this start.
     */
    @Volatile private var settled = false

    /** Whether any store is open, asked when it matters rather than counted at launch. */
    internal var openStores: () -> Boolean = {
        NotesRepository.opened() || FlowsRepository.opened() ||
            AssistantRepository.opened() || CaptureUiRepository.opened()
    }

    /** The session stores, asked when it matters rather than counted at launch. */
    fun storesOpen(): Boolean = openStores()

    /** The account key, or null when there is none. */
    fun account(context: Context): String? = NotesRepository.account(context)?.key()

    /** Call at every app start, before any store opens. */
    fun onLaunch(context: Context, storesOpen: Boolean) {
        if (launched) return
        launched = true
        val prefs = prefs(context)
        val unstable = prefs.getInt("unstable", 0)
        val forced = prefs.getBoolean("forced", false)
        // Two or more unstable starts open safe mode. With unstable = 1 and forced false, active
        // stays false, but the recovery check below still runs. Crashes take precedence over a
        // request when choosing the intro reason.
        active = forced || unstable >= 2
        intro = when {
            unstable >= 2 -> Reason.CRASHES
            forced -> Reason.REQUESTED
            else -> null
        }

        // The worker thread hands its results to this main-thread handler, so state and queued
        // work are only touched on the main thread.
        val main = Handler(Looper.getMainLooper())
        val account = account(context)

        // What a recovery already found stays until dismissed.
        saved(context).let { show(it) }

        // Unstable starts or a marked swap ask for a check while nothing is open.
        val suspect = prefs.getBoolean("suspect", false)
        // The check needs an account and no open store. When it is skipped, the suspect marker is
        // not removed and the next start asks again.
        if ((unstable > 0 || suspect) && !storesOpen && account != null) {
            // Set before the thread starts, so holding is already true and whenFree queues work
            // until the check finishes.
            checking = true
            Thread(
                {
                    // Stale copies first; a failure here does not stop the recovery.
                    try {
                        RecoveryPoints.cleanChecks()
                    } catch (e: Exception) {
                        TechLog.w("recovery", "old check copies not removed", e)
                    }
                    // Partial copies from an interrupted capture.
                    try {
                        RecoveryPoints.cleanPartials(context)
                    } catch (e: Exception) {
                        TechLog.w("recovery", "partial copies not removed", e)
                    }
                    // A failed repair becomes null, so the check still finishes and releases held
                    // work.
                    val repair =
                        try {
                            // Stops going on once a store has opened.
                            RecoveryPoints.repair(context, account) { !storesOpen() }
                        } catch (e: Exception) {
                            TechLog.e("recovery", "repair at start failed", e)
                            null
                        }
                    // Runs even when both clean-ups and the repair failed, so checking is always
                    // cleared once the thread finishes.
                    main.post {
                        // Cleared first, so a later throw cannot leave the marker set.
                        prefs.edit().remove("suspect").apply()
                        // add persists through update; on the main thread that updates repairs and
                        // calls release at once.
                        if (repair != null) add(context, repair)
                        checking = false
                        release()
                    }
                },
                "recovery-check",
            ).start()
        }

        // Scheduled whether or not a check ran, and independent of how the check ends.
        main.postDelayed({ settle(context) }, SETTLE_MS)
    }

    /**
     * Record a crash of this start. Ignored once the start has settled, because
     * by then the start is not what failed.
     */
    fun crashed(context: Context) {
        // settled is volatile because it is set on the main thread but read here on whichever
        // thread is crashing.
        if (settled) return
        val prefs = prefs(context)
        // Synchronous on purpose: this runs on the crashing thread and must hold
        // before its process is killed.
        prefs.edit().putInt("unstable", prefs.getInt("unstable", 0) + 1).commit()
    }

    private fun settle(context: Context) {
        settled = true
        // The next start then begins from zero unstable starts.
        prefs(context).edit().putInt("unstable", 0).apply()
        // Without an account, no recovery point is captured.
        val account = account(context) ?: return
        // Directories a recovery has set aside are left out of the new point.
        val suspect = repairs.map { it.aside }.toSet()
        Thread(
            {
                try {
                    RecoveryPoints.capture(context, account, pending = suspect)
                } catch (e: Exception) {
                    TechLog.e("recovery", "recovery point failed", e)
                }
            },
            "recovery-point",
        ).start()
    }

    /** Run [block] when nothing is holding, at once if nothing is. */
    fun whenFree(block: () -> Unit) {
        // When nothing holds, the block runs on the caller's thread before whenFree returns.
        if (!holding) {
            block()
        } else {
            waiting.add(block)
        }
    }

    /** Run whatever waited, once nothing is holding. Every clearing path calls this. */
    private fun release() {
        if (holding) return
        // The queue is copied and cleared before anything runs, so a block that queues more work
        // adds to the fresh list and is not lost.
        val ready = waiting.toList()
        waiting.clear()
        ready.forEach { it() }
    }

    /** Turn safe mode on or off now. Either way the crash count is cleared. */
    fun set(context: Context, on: Boolean) {
        // Turning safe mode off also removes the REQUESTED intro. Either way the crash count
        // restarts at zero.
        prefs(context).edit().putBoolean("forced", on).putInt("unstable", 0).apply()
        active = on
        intro = if (on) Reason.REQUESTED else null
        release()
    }

    /** Dismiss the intro; safe mode stays as it is. */
    fun continueSafe() {
        intro = null
        release()
    }

    /** Drop the shown recovery. */
    fun closeRepair(context: Context) = update(context) { it.drop(1) }

    /** Store the latest state of a recovery, replacing the one for the same moment or adding it. */
    fun reported(context: Context, found: RecoveryPoints.Repair) =
        update(context) { list ->
            when {
                // A recovery is identified by its aside directory together with its at value.
                list.any { it.aside == found.aside && it.at == found.at } ->
                    list.map { if (it.aside == found.aside && it.at == found.at) found else it }
                else -> list + found
            }
        }

    /** Put [next] in place of the shown recovery, or just drop the shown one when there is none. */
    fun replaceRepair(context: Context, next: RecoveryPoints.Repair?) =
        update(context) { listOfNotNull(next) + it.drop(1) }

    /**
     * Forget a recovery once its directory is empty or gone; while files remain
     * it stays listed.
     */
    fun forget(context: Context, gone: RecoveryPoints.Repair) {
        // listFiles returns null for a missing directory, which counts as empty, so the entry is
        // forgotten.
        if (gone.aside.listFiles()?.isNotEmpty() == true) return
        update(context) { list ->
            list.filterNot { it.aside == gone.aside && it.at == gone.at }
        }
    }

    /**
     * Restore [point] and update the held recoveries. Returns whether the restore
     * left files set aside.
     */
    fun choose(
        context: Context,
        account: String,
        point: RecoveryPoints.Point,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val shown = repair
        // Each intermediate state that restore reports is persisted through reported before
        // restore returns.
        val repaired = RecoveryPoints.restore(context, account, point, now) { reported(context, it) }
        forget(context, repaired)
        // When nothing is left aside, the entry was already removed by forget above.
        if (repaired.aside.listFiles()?.isNotEmpty() != true) return false
        // When the point failed, the restored recovery moves to the front;
        // otherwise the shown one is dropped.
        val same = { r: RecoveryPoints.Repair -> r.aside == repaired.aside && r.at == repaired.at }
        update(context) { list ->
            when {
                // A failed point moves the matching recoveries to the front, so repair shows them
                // next.
                repaired.pointFailed -> list.filter(same) + list.filterNot(same)
                // The recovery shown before the restore started is removed, even if a different
                // one is now first.
                shown != null -> list.filterNot { it.aside == shown.aside && it.at == shown.at }
                else -> list
            }
        }
        return true
    }

    /** Mark a completed swap so the next start checks it. */
    fun suspect(context: Context) {
        // commit rather than apply, so the marker is written before the call returns.
        prefs(context).edit().putBoolean("suspect", true).commit()
    }

    private fun add(context: Context, found: RecoveryPoints.Repair) =
        update(context) { it + found }

    /**
     * Change what is held, and make the new state known before anything waiting
     * on it runs. Writers arrive on other threads and may call together; the
     * read-modify-write is held under one lock so neither can overwrite the
     * other with a snapshot of an instant earlier.
     */
    private fun update(
        context: Context,
        change: (List<RecoveryPoints.Repair>) -> List<RecoveryPoints.Repair>,
    ) {
        // The list is read inside the lock, so change always applies to the latest stored list.
        // After the lock, the stored list is read again to publish it.
        synchronized(this) { save(context, change(saved(context))) }
        val apply = {
            show(saved(context))
            release()
        }
        // Off the main thread, showing and releasing are posted there, so waiting work runs only
        // after the new list is visible.
        if (Looper.myLooper() == Looper.getMainLooper()) apply()
        else Handler(Looper.getMainLooper()).post(apply)
    }

    private fun show(next: List<RecoveryPoints.Repair>) {
        repairs = next
        // repaired is never set back to false here; only resetForTest clears it.
        if (next.isEmpty()) return
        // Only a recovery that replaced a database counts.
        if (next.any { it.databases.isNotEmpty() }) repaired = true
    }

    /** Persists the held recoveries; an empty list removes the record. */
    private fun save(context: Context, value: List<RecoveryPoints.Repair>) {
        val array = JSONArray(
            value.map {
                // A missing point is stored as -1, and saved turns any negative value back into
                // null.
                JSONObject()
                    .put("at", it.at)
                    .put("point", it.point ?: -1L)
                    .put("aside", it.aside.path)
                    .put("databases", JSONArray(it.databases))
                    .put("doubtful", JSONArray(it.doubtful))
                    .put("renamed", it.renamed)
                    .put("pointFailed", it.pointFailed)
                    .put("chosen", it.chosen)
            },
        )
        val store = prefs(context).edit()
        // An empty list removes the key instead of storing an empty array.
        if (value.isEmpty()) store.remove("repairs") else store.putString("repairs", array.toString())
        // Synchronous, so a read right after sees it.
        store.commit()
    }

    /**
     * Any malformed entry makes the whole list unreadable, so every held recovery is dropped and
     * an empty list is returned.
     */
    private fun saved(context: Context): List<RecoveryPoints.Repair> = try {
        val array = JSONArray(prefs(context).getString("repairs", null) ?: "[]")
        List(array.length()) {
            val item = array.getJSONObject(it)
            // Example: a stored point of 1700 becomes 1700, and -1 becomes null. Booleans that are
            // missing read as false.
            RecoveryPoints.Repair(
                at = item.getLong("at"),
                point = if (item.getLong("point") >= 0) item.getLong("point") else null,
                aside = File(item.getString("aside")),
                databases = item.strings("databases"),
                doubtful = item.strings("doubtful"),
                renamed = item.optBoolean("renamed"),
                pointFailed = item.optBoolean("pointFailed"),
                chosen = item.optBoolean("chosen"),
            )
        }
    } catch (e: Exception) {
        TechLog.e("recovery", "saved repairs unreadable", e)
        emptyList()
    }

    private fun JSONObject.strings(key: String): List<String> {
        // A missing or non-array key gives an empty list rather than failing the whole read.
        val array = optJSONArray(key) ?: return emptyList()
        return List(array.length()) { array.getString(it) }
    }

    /** Test-only: one launch per process in production, several in tests. */
    internal fun resetForTest() {
        launched = false
        settled = false
        active = false
        intro = null
        repairs = emptyList()
        repaired = false
        checking = false
        waiting.clear()
    }

    /**
     * Every value here lives in one private preferences file named by PREFS.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
