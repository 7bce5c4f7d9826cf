/*
 * Immutable pairing of a task list with its projects, compared by value.
 */
package com.alrerix.android.net

data class TasksSnapshot(val tasks: List<TaskItem>, val projects: List<TaskProject>)
