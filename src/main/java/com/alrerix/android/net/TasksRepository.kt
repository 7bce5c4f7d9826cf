/*
 * Shared constants: the known task type names and sentinel project selections. TasksRepository
 * turns stored task and project JSON into TaskItem and TaskProject values and holds the date,
 * selection and habit/vice arithmetic the task store and the task screens share.
 */
package com.alrerix.android.net

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

val TASK_TYPES = listOf("task", "recurring", "habit", "vice")

/** Sentinel project selections. */
const val TASK_PROJECT_ALL = "__all__"
const val TASK_PROJECT_INBOX = "__inbox__"

object TasksRepository {
    /**
     * Device-local task keys: a server copy never carries them, so acceptTask keeps the local
     * values when the server copy lacks them.
     */
    val LOCAL_KEYS = setOf("androidReminderAt", "_waReminderOff", "_waPinned", "_waSessions", "_waPurged", "_waOrigin")

    private fun JSONObject.longOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key).takeIf { it > 0L } else null

    private fun JSONObject.textOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    /**
     * Reads a task as stored: the shared fields plus this device's alarm time (androidReminderAt,
     * else the shared remindAt), pin flag, sessions and origin label. The reminder counts as
     * enabled while a shared remindAt is set and it was not switched off here; a fired stamp the
     * off marker already covers is dropped.
     */
    fun parseTask(json: JSONObject): TaskItem {
        val off = if (json.has("_waReminderOff")) json.optLong("_waReminderOff") else null
        return TaskItem(
            id = json.getString("_id"),
            title = json.optString("title"),
            body = json.optString("body"),
            status = json.optString("status", "inbox"),
            taskType = json.optString("taskType", "task"),
            priority = json.textOrNull("priority") ?: "",
            projectId = json.textOrNull("projectId"),
            dueAt = json.longOrNull("dueAt"),
            leadId = json.textOrNull("leadId"),
            completedAt = json.longOrNull("completedAt"),
            orderIndex = json.optDouble("orderIndex", 0.0).takeUnless { it.isNaN() } ?: 0.0,
            metadataJson = json.optJSONObject("metadata")?.toString() ?: "{}",
            archived = json.has("archivedAt") && !json.isNull("archivedAt") && json.optLong("archivedAt") != 0L,
            reminderAt = json.longOrNull("androidReminderAt") ?: json.longOrNull("remindAt"),
            reminderEnabled = json.longOrNull("remindAt") != null && off == null,
            reminderFiredAt = json.longOrNull("reminderFiredAt")?.takeUnless { off != null && it <= off },
            pinned = json.optBoolean("_waPinned"),
            originLabel = json.textOrNull("_waOrigin"),
            sessionsJson = (json.optJSONArray("_waSessions") ?: json.optJSONArray("sessions") ?: JSONArray()).toString(),
            customFieldsJson = (json.optJSONArray("customFields") ?: JSONArray()).toString(),
        )
    }

    /** Reads a project as stored; its whole JSON serves as the config a mirror reads. */
    fun parseProject(json: JSONObject): TaskProject = TaskProject(
        id = json.getString("_id"),
        name = json.optString("name"),
        orderIndex = json.optInt("orderIndex"),
        isSystemMirror = json.optBoolean("isSystemMirror"),
        taskTypesEnabled = json.optJSONArray("taskTypesEnabled")?.let { types ->
            (0 until types.length()).map { types.getString(it) }
        },
        configJson = json.toString(),
        pinned = json.optBoolean("pinned"),
    )

    /** Local midnight, in epoch milliseconds, of the day holding [at]. */
    fun startOfDay(at: Long): Long =
        Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Tasks of one project selection: every task for TASK_PROJECT_ALL, tasks outside any known
     * project for TASK_PROJECT_INBOX, otherwise the tasks of that project.
     */
    fun tasksForSelection(tasks: List<TaskItem>, projects: List<TaskProject>, selection: String): List<TaskItem> {
        val known = projects.map { it.id }.toSet()
        return when (selection) {
            TASK_PROJECT_ALL -> tasks
            TASK_PROJECT_INBOX -> tasks.filter { it.projectId == null || it.projectId !in known }
            else -> tasks.filter { it.projectId == selection }
        }
    }

    /**
     * Fixes the day of month a monthly recurring task repeats on from its due date. The same
     * object comes back when there is nothing to change: not monthly, no due date, or the day is
     * already recorded.
     */
    fun withMonthlyAnchor(metadata: JSONObject, dueAt: Long?): JSONObject {
        if (metadata.optString("recurrence") != "monthly" || dueAt == null) return metadata
        val day = Instant.ofEpochMilli(dueAt).atZone(ZoneId.systemDefault()).dayOfMonth
        if (metadata.optInt("anchorDay", -1) == day) return metadata
        return JSONObject(metadata.toString()).put("anchorDay", day)
    }

    /** Whole days clean at [at], counted from the last relapse or else from when the user stopped. */
    fun viceCleanDays(metadata: JSONObject, at: Long): Long {
        val since = metadata.longOrNull("lastRelapseAt") ?: metadata.longOrNull("viceStartedAt") ?: return 0L
        return ChronoUnit.DAYS.between(Instant.ofEpochMilli(since).atZone(ZoneId.systemDefault()).toLocalDate(), Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()).coerceAtLeast(0L)
    }

    /**
     * Counts a habit check-in at [at] into the streak of consecutive days: a second check-in the
     * same day keeps it, one on the next day extends it, a later one starts again at 1. record
     * keeps the longest streak.
     */
    fun accrueHabitCheckin(metadata: JSONObject, at: Long): JSONObject {
        val result = JSONObject(metadata.toString())
        val last = metadata.longOrNull("lastCheckinAt")
        val days = last?.let { ChronoUnit.DAYS.between(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate(), Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()) }
        val streak = when (days) {
            0L -> metadata.optLong("streak").coerceAtLeast(1L)
            1L -> metadata.optLong("streak") + 1L
            else -> 1L
        }
        return result.put("streak", streak)
            .put("record", maxOf(metadata.optLong("record"), streak))
            .put("lastCheckinAt", at)
    }
}
