/*
 * Builds the body text of a reminder notification from the task's due time, or from its reminder
 * time when no due time is set.
 */
@file:JvmName("TaskRemindersKt")

package com.alrerix.android.work

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.net.TaskItem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun reminderText(context: Context, task: TaskItem): String {
    // With neither time set, the plain reminder label is returned.
    val due = task.dueAt ?: task.reminderAt ?: return context.getString(R.string.tasks_reminder)
    val locale = context.resources.configuration.locales[0]
    val zone = ZoneId.systemDefault()
    val time = Instant.ofEpochMilli(due).atZone(zone)
    val today = LocalDate.now(zone)
    // Days are compared in the device zone. For example, 09:05 on tomorrow's date gives the
    // tomorrow label plus " 09:05", while other dates use a locale day and short month, and the
    // time is always 24-hour.
    val date = when (time.toLocalDate()) {
        today -> context.getString(R.string.tasks_today)
        today.plusDays(1) -> context.getString(R.string.tasks_tomorrow)
        else -> time.format(DateTimeFormatter.ofPattern("d MMM", locale))
    } + " " + time.format(DateTimeFormatter.ofPattern("HH:mm"))
    return context.getString(
        if (task.dueAt != null) R.string.tasks_due_at else R.string.tasks_reminder_at,
        date,
    )
}
