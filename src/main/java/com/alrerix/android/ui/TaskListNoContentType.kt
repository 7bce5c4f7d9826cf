/*
 * Index-based content-type lookup over items that ignores the task it reads.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TaskItem

/** Default content type for task rows: none. */
private class TaskListNoContentType(
  private val items: List<TaskItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Indexing still throws for an out-of-range index before null is returned.
    items[index]; return null
  }
}
