/*
 * Composes one task row in a lazy list, passing on the shared state, the action callback and now,
 * together with that task's related links.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alrerix.android.net.TaskItem

private class TaskListRowContent(
  private val items: List<TaskItem>,
  private val state: TasksState,
  private val action: (TaskAction) -> Unit,
  private val now: Long,
  private val entrance: ListEntrance,
  private val entryIndex: Map<String, Int>,
  private val allItems: List<TaskItem>,
  private val rowLinks: Map<String, List<EntityLink>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val task = items[index]
    // A task missing from entryIndex gets Int.MAX_VALUE as its entrance position. The segment uses
    // allItems.size, not items.size, so position is measured against the full list. A task with no
    // rowLinks entry gets an empty list.
    TaskRowView(
      task = task,
      state = state,
      action = action,
      now = now,
      modifier = scope.itemMotion()
        .listEntrance(entrance, entryIndex[task.id] ?: Int.MAX_VALUE)
        .segment(index, allItems.size),
      relatedLinks = rowLinks[task.id].orEmpty(),
    )
  }
}
