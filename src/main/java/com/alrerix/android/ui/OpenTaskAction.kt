/*
 * Click callback that sets the opened task id before calling dismiss.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TaskItem

/** Opens the task, then dismisses. */
private class OpenTaskAction(
    private val state: TasksState,
    private val task: TaskItem,
    private val dismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.opened = task.id
        dismiss()
    }
}

/** Opens [task] from a list of tasks, then runs [dismiss] to close that list. */
internal fun TasksState.taskAction(task: TaskItem, dismiss: () -> Unit) = OpenTaskAction(this, task, dismiss)()
