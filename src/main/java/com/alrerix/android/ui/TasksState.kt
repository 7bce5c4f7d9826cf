/*
 * Sorts tasks into due groups, counts habit check-ins for the current period, and converts epoch
 * milliseconds to and from local date-time text in the system zone. All the time-tracking helpers
 * build on taskSessions, which merges sessionsJson with legacy metadata keys into one list of JSON
 * session objects.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TasksRepository
import org.json.JSONArray
import org.json.JSONObject

const val UNDO_NOTICE_MILLIS = 8000L

val TASK_DUE_GROUPS = listOf(
    TT.Overdue,
    TT.Today,
    TT.Tomorrow,
    TT.ThisWeek,
    TT.Later,
    TT.NoDate,
)

fun taskDueGroup(task: TaskItem, now: Long): TT {
    val dueAt = task.dueAt
    val today = TasksRepository.startOfDay(now)
    // 36 hours past today's start lands inside the next day even on a 23- or 25-hour
    // daylight-saving day, so its day start is tomorrow's.
    val tomorrow = TasksRepository.startOfDay(today + 36L * 60L * 60L * 1000L)
    val nextWeek = now + 7L * 24L * 60L * 60L * 1000L
    // Order matters: trackers are always Today, and a done task with a past date falls under
    // Today, not Overdue.
    return when {
        task.isTracker -> TT.Today
        dueAt == null -> TT.NoDate
        TasksRepository.startOfDay(dueAt) < today ->
            if (task.done) TT.Today else TT.Overdue
        TasksRepository.startOfDay(dueAt) == today -> TT.Today
        TasksRepository.startOfDay(dueAt) == tomorrow -> TT.Tomorrow
        dueAt < nextWeek -> TT.ThisWeek
        else -> TT.Later
    }
}

fun habitPeriodCheckins(task: TaskItem, now: Long): Int {
    val checkins = task.metadata().optJSONArray("checkins") ?: return 0
    val today = java.time.Instant.ofEpochMilli(now)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDate()
    // A month period counts from the 1st and any other period from Monday of this week, from local
    // midnight up to now inclusive.
    val periodStart = if (task.metadata().optString("period") == "month") {
        today.withDayOfMonth(1)
    } else {
        today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
    }.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
    var count = 0
    for (index in 0 until checkins.length()) {
        val at = checkins.optLong(index)
        if (at >= periodStart && at <= now) count += 1
    }
    return count
}

/**
 * toString drops the zero seconds, giving yyyy-MM-ddTHH:mm, the form parseTaskDate reads back.
 */
fun taskDateInput(ms: Long): String {
    return java.time.Instant.ofEpochMilli(ms)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDateTime()
        .withSecond(0)
        .withNano(0)
        .toString()
}

fun parseTaskDate(text: String): Long? {
    if (text.isBlank()) return null
    // A 10-character date-only value gets 09:00; unparseable text throws rather than returning
    // null.
    val iso = if (text.length == 10) "${text}T09:00" else text
    return java.time.LocalDateTime.parse(iso)
        .atZone(java.time.ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
}

fun taskSessions(task: TaskItem): List<JSONObject> {
    val result = mutableListOf<JSONObject>()
    val modern = JSONArray(task.sessionsJson)
    for (index in 0 until modern.length()) result.add(modern.getJSONObject(index))
    val native = task.metadata()
    val sessions = native.optJSONArray("androidTimeSessions")
    if (sessions != null) {
        for (index in 0 until sessions.length()) {
            val legacy = sessions.getJSONObject(index)
            result.add(
                JSONObject()
                    .put("status", "completed")
                    .put("startedAt", legacy.optLong("startedAt"))
                    .put("endedAt", legacy.optLong("endedAt"))
                    .put("accumulatedSeconds", legacy.optLong("durationMs") / 1000L),
            )
        }
    }
    val running = native.optLong("androidTimerStartedAt").takeIf { it > 0L }
    if (running != null) {
        result.add(
            JSONObject()
                .put("status", "running")
                .put("startedAt", running)
                .put("lastStartedAt", running),
        )
    }
    return result
}

fun taskSessionRunning(task: TaskItem): JSONObject? =
    taskSessions(task).firstOrNull { it.optString("status") == "running" }

fun taskShowsTime(task: TaskItem): Boolean =
    task.metadata().optBoolean("trackTime") || taskSessionRunning(task) != null

fun taskContextLinks(links: List<EntityLink>): List<EntityLink> {
    val seen = mutableSetOf<Pair<String, String>>()
    // Keeps the first link for each type and id pair, then orders by type, then id.
    return links.filter { seen.add(it.type to it.id) }.sortedWith(compareBy<EntityLink>({ it.type }, { it.id }))
}

fun sessionMillis(session: JSONObject, now: Long): Long {
    var total = session.optLong("accumulatedSeconds") * 1000L
    if (session.optString("status") == "running") {
        val started = session.optLong("lastStartedAt").takeIf { it > 0L } ?: session.optLong("startedAt")
        // A start after now adds nothing; e.g. 60 accumulated seconds with a run started 30 s ago
        // gives 90000.
        if (started > 0L) total += (now - started).coerceAtLeast(0L)
    }
    return total
}

fun sessionAt(session: JSONObject): Long =
    session.optLong("lastStartedAt").takeIf { it > 0L } ?: session.optLong("startedAt")

fun taskDuration(task: TaskItem, now: Long): Long =
    taskSessions(task).sumOf { sessionMillis(it, now) }

fun durationLabel(ms: Long): String {
    // Negative input shows 0:00:00 and hours are uncapped; 3725000 ms gives 1:02:05.
    val total = (ms / 1000L).coerceAtLeast(0L)
    val h = total / 3600L
    val m = total / 60L % 60L
    val s = total % 60L
    return "%d:%02d:%02d".format(h, m, s)
}

fun plainNumber(value: Double): String {
    // 3.0 gives 3; other values use BigDecimal's plain form without trailing zeros or exponent, so
    // 1.0E-4 gives 0.0001.
    return if (value % 1.0 == 0.0) value.toLong().toString() else java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
