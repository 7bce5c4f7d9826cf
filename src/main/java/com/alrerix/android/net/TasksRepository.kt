/*
 * Shared constants: the known task type names and sentinel project selections.
 */
package com.alrerix.android.net

val TASK_TYPES = listOf("task", "recurring", "habit", "vice")

/** Sentinel project selections. */
const val TASK_PROJECT_ALL = "__all__"
const val TASK_PROJECT_INBOX = "__inbox__"
