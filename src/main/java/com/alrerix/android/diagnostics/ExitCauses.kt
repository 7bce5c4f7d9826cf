/*
 * Sorts process exits recorded by ActivityManager into an ExitCause, and logs them. `of` reads up
 * to 16 exit records, adds the app's own last crash time and lets the pure `decide` function
 * choose the verdict. `logSinceLastLaunch` separately logs exits newer than a timestamp kept in
 * its own SharedPreferences file, with filtered trace lines for native crashes and ANRs.
 * `describe` and `traceLines` only format those log lines.
 */
package com.alrerix.android.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.alrerix.android.ui.AppSettings

/**
 * Determines what cut off a recording together with the application: the app's own failure,
 * Android, or the person.
 */
object ExitCauses {

    /**
     * This SharedPreferences file is used only by logSinceLastLaunch.
     */
    private const val PREFS = "alrerix-exits"
    /**
     * This key holds the timestamp of the newest exit already logged, and exits at or before it
     * are skipped.
     */
    private const val SEEN = "seenUntil"
    /**
     * A crash recorded up to 2000 ms after the system's exit timestamp is still treated as the
     * same exit.
     */
    private const val SAME_EXIT_MS = 2_000L

    /** ApplicationExitInfo.REASON_FREEZER, which the SDK only offers from API 33. */
    private const val FREEZER = 14

    /** Crashes, ANRs and failed starts: failures of the app's own code or native libs. */
    private val OURS = setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
    )

    /** Everything that Android has done to the process. */
    private val ANDROID = setOf(
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_PERMISSION_CHANGE,
        ApplicationExitInfo.REASON_DEPENDENCY_DIED,
        FREEZER,
    )

    /** Exits the person asked for. */
    private val PERSON = setOf(
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_USER_STOPPED,
    )

    /**
     * Judges the earliest exit at or after [since]; older exits are not relevant to the current recording.
     *
     * If the crash log recorded an exception at or after [since] and no later than two seconds after
     * that exit (or there is no such exit), the app's own crash wins over the system's exit reason.
     */
    fun decide(exits: List<Pair<Int, Long>>, crashAt: Long?, since: Long): ExitCause {
        // The earliest exit after the start is the one that cut the recording. For example, with
        // exits (CRASH, 1000) and (LOW_MEMORY, 5000) and since = 3000, the result is (LOW_MEMORY,
        // 5000).
        val relevant = exits
            .filter { (_, ts) -> ts >= since }
            .minByOrNull { (_, ts) -> ts }
        // Continuing the example, crashAt = 6500 is within 5000 + 2000, so the result is OURS even
        // though the system said low memory. With crashAt = 7500 it falls through to ANDROID, and
        // a crashAt before since is ignored.
        if (crashAt != null && crashAt >= since
            && (relevant == null || crashAt <= relevant.second + SAME_EXIT_MS)
        ) return ExitCause.OURS
        // Only the reason is taken from the pair. With no exit at or after since and no qualifying
        // crash, the result is UNKNOWN.
        val (reason) = relevant ?: return ExitCause.UNKNOWN
        return when (reason) {
            in OURS -> ExitCause.OURS
            in ANDROID -> ExitCause.ANDROID
            in PERSON -> ExitCause.PERSON
            else -> ExitCause.UNKNOWN
        }
    }

    /** The cause of the exit that cut a recording started at [since] (wall clock time). */
    fun of(context: Context, since: Long): ExitCause {
        // The system keeps exit reasons itself from Android R on; older devices have none.
        val exits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
            // Up to 16 records are read for all pids (0). Records from the package's other
            // processes are dropped by the process-name filter.
            context.getSystemService(ActivityManager::class.java)!!
                .getHistoricalProcessExitReasons(context.packageName, 0, 16)
                .filter { it.processName == context.packageName }
                .map { it.reason to it.timestamp }
        } catch (e: Exception) {
            // Any failure to read leaves the list empty, so decide rests on the crash log alone.
            TechLog.w("crash", "exit reasons not read", e); emptyList()
        } else emptyList()

        // Time of the last crash recorded by the app's own crash log.
        val crashAt = AppSettings.lastCrash(context)?.first
        val cause = decide(exits, crashAt, since)
        // The raw reason codes are logged next to the verdict so the verdict can be checked later.
        TechLog.w("crash", "a recording was cut by the end of the app: $cause, reasons ${exits.joinToString { it.first.toString() }}")
        return cause
    }

    /** One line describing an exit, with memory sizes in MB and the description cut to 160 characters. */
    fun describe(reason: Int, status: Int, description: String?, importance: Int, pssKb: Long, rssKb: Long): String {
        val m = 1024L
        // Integer division truncates, so 1500 kB is logged as 1MB.
        return "last exit: reason=$reason status=$status importance=$importance pss=${pssKb / m}MB rss=${rssKb / m}MB" +
            (description?.let { " (${it.take(160)})" } ?: "")
    }

    /**
     * Logs the exits of this app's process that were not logged yet, with trace lines for native
     * crashes and ANRs, and remembers the newest one logged.
     */
    fun logSinceLastLaunch(context: Context) {
        // getHistoricalProcessExitReasons exists only from Android R, so older devices log
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // On first run the default of 0 lets every retained exit qualify.
            val seenUntil = prefs.getLong(SEEN, 0L)
            // Only the 8 newest records are requested, so if more exits happened since the last
            // launch, the older ones are never logged.
            val exits = context.getSystemService(ActivityManager::class.java)!!
                .getHistoricalProcessExitReasons(context.packageName, 0, 8)
                .filter { it.processName == context.packageName && it.timestamp > seenUntil }
                .sortedBy { it.timestamp }
            // Exits are sorted by ascending timestamp so the log reads in the order they happened.
            for (exit in exits) {
                TechLog.w("crash", describe(exit.reason, exit.status, exit.description, exit.importance, exit.pss, exit.rss))
                // Native crashes and ANRs come with a trace file.
                if (exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    exit.reason == ApplicationExitInfo.REASON_ANR
                ) exit.traceInputStream?.bufferedReader()?.use { reader ->
                    traceLines(reader.lineSequence().take(TRACE_READ))
                        .forEach { TechLog.w("crash", it) }
                }
            }
            // The marker moves only when something was logged. If an exception is thrown before
            // this line, the same exits are logged again on the next launch.
            exits.maxOfOrNull { it.timestamp }?.let { prefs.edit().putLong(SEEN, it).apply() }
        } catch (e: Exception) {
            // This also catches IO failures while reading trace files, which leaves the seen
            // marker where it was.
            TechLog.w("crash", "exit reasons not read", e)
        }
    }

    /** Only the head of a trace is read, and only a few matching lines are kept. */
    private const val TRACE_READ = 400
    /**
     * At most 12 matching lines are kept, taken from the first 400 lines of the trace.
     */
    private const val TRACE_LINES = 12

    /** Keeps the signal, abort message, cause and top frame lines, with brackets and quotes flattened and app paths shortened. */
    fun traceLines(lines: Sequence<String>): List<String> {
        // The kept lines are those starting with "signal ", "Abort message", "Cause:", a native
        // frame #00 to #09, or a Java "at " frame. For example, "#00 pc 1234
        // /data/app/x/lib/arm64/a.so" becomes "trace: #00 pc 1234 …/lib/arm64/a.so".
        val signals = Regex("^\\s*(signal |Abort message|Cause:|#0[0-9] |at )")
        return lines
            .map { it.trim() }
            .filter { signals.containsMatchIn(it) }
            .take(TRACE_LINES)
            .map { line ->
                val flat = line.replace(Regex("[\\[\\]{}\"']"), " ")
                "trace: " + flat.replace(Regex("/data/app/\\S*?/lib/"), "…/lib/")
            }
            .toList()
    }
}
