/*
 * Shared names and limits for the local task store.
 */
package com.alrerix.android.local

val TASK_SESSION_COMMANDS = setOf("sessionStart", "sessionStop")

/**
 * Session commands plus pin and purge.
 */
val TASK_SIDE_COMMANDS = TASK_SESSION_COMMANDS + setOf("pin", "purge")

const val FLOW_CARD_TASKS_ONLY = "flow_card_tasks_only"

/**
 * Fifteen seconds, in milliseconds.
 */
const val PROJECT_UNDO_MILLIS = 15_000L

internal val REFUSED_PURGE = LocalNotesStore.STOPPED + "needs_resolution"
