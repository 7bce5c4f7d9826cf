/*
 * Reads a card's history entry for the sheet that opens it: the collection its row belongs to, its
 * dates as the "YYYY-MM-DDTHH:MM" text the date fields take, split into day and time, and the draft
 * JSON that the task, event or log form starts from.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

/** The collection a row belongs to: tasks and activities are "tasks", events "events". */
internal val FlowRecord.collection: String
    get() = when (type) {
        "task", "activity" -> "tasks"
        "event" -> "events"
        else -> "${type}s"
    }

/**
 * [value] as the local "YYYY-MM-DDTHH:MM" text of the date fields: epoch milliseconds, an instant,
 * an offset date-time, a local date-time or a bare day are read; anything else gives "".
 */
internal fun dateInputSafe(value: String): String {
    val text = value.trim()
    if (text.isEmpty()) return ""
    val zone = ZoneId.systemDefault()
    val local = text.toLongOrNull()?.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
        ?: runCatching { Instant.parse(text).atZone(zone).toLocalDateTime() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text) }.getOrNull()
        ?: runCatching { LocalDate.parse(text.take(10)).atStartOfDay() }.getOrNull()
        ?: return ""
    return local.withSecond(0).withNano(0).toString().take(16)
}

/** The day part of a "YYYY-MM-DDTHH:MM" text. */
internal fun String.dateText(): String = substringBefore('T')

/** The time part of a "YYYY-MM-DDTHH:MM" text, or "" when it has none. */
internal fun String.timeText(): String = substringAfter('T', "").take(5)

/**
 * The draft the [kind] form starts from: a "Note" holds the entry's text; a "Task" or "Event" its
 * title, due text and activity type, as the schedule and edit forms read them.
 */
internal fun FlowRecord.toDraft(kind: String): String {
    if (kind == "Note") return JSONObject().put("note", text("note", name)).toString()
    val due = dateInputSafe(text("dueAt").ifBlank { text("startAt") })
    return JSONObject()
        .put("title", name)
        .put("due", due)
        .put("type", text("activityType", text("type", "todo")))
        .toString()
}
