/*
 * Renders each task as a lazy-list button that runs the state's task action.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.alrerix.android.net.TaskItem

internal fun LazyListScope.tasksSurfaceItemContent(
    items: List<TaskItem>,
    state: TasksState,
    dismiss: () -> Unit,
) {
    items(items = items) { task ->
        val complete: () -> Unit = remember(state, task, dismiss) { { state.taskAction(task, dismiss) } }
        TaskButton(task.title, confirm = complete)
    }
}
