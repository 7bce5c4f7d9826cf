/*
 * Adapts a key function that takes both index and task into an index-only lookup over items.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TaskItem

private class TaskListKeyFunction(
  private val key: (Int, TaskItem) -> Any,
  private val items: List<TaskItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
