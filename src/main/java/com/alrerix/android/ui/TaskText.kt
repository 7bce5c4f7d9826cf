/*
 * Maps stored task codes (type, recurrence, history kind, status, sort) to display keys, each with
 * a fallback branch for unrecognised codes, and resolves a key's Spanish or English text for the
 * device's primary language.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.i18n.CodeText

/**
 * Every entry has its own branch in recurrenceText, and "daily" is also what any other value maps
 * to.
 */
internal val TASK_RECURRENCES = listOf("daily", "weekly", "workdays", "monthly")

// Picks the text for the current UI language.
@Composable
internal fun tx(key: TT): String {
    // Only the first configured locale's language counts, so a secondary locale never affects the
    // choice.
    val language = LocalConfiguration.current.locales[0].language
    return CodeText.pick(language, key.es, key.en, context = LocalContext.current)
}

internal fun typeText(type: String) = when (type) {
    "vice" -> TT.Quit
    "habit" -> TT.Maintain
    "recurring" -> TT.Repeat
    else -> TT.Do
}

internal fun recurrenceText(recurrence: String) = when (recurrence) {
    "weekly" -> TT.Weekly
    "workdays" -> TT.Workdays
    "monthly" -> TT.Monthly
    else -> TT.Daily
}

internal fun historyText(kind: String) = when (kind) {
    "status" -> TT.State
    "timer" -> TT.Timer
    "checkin" -> TT.Checkin
    "relapse" -> TT.Relapse
    else -> TT.Changed
}

internal fun statusText(status: String) = when (status) {
    "active" -> TT.Active
    "completed" -> TT.Done
    "blocked" -> TT.Blocked
    "today" -> TT.Today
    "waiting" -> TT.Review
    else -> TT.ToDo
}

/**
 * Any unlisted sort code, such as "due", shows as Due.
 */
internal fun sortText(sort: String) = when (sort) {
    "title" -> TT.Alphabetic
    "manual" -> TT.Manual
    "priority" -> TT.Priority
    else -> TT.Due
}
