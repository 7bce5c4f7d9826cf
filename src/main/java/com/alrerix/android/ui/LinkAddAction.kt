/*
 * Click handler that sends a linkAdd action for this one task, with the target link passed through
 * json.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TaskItem
import kotlin.collections.setOf

internal class LinkAddAction(
  private val action: (TaskAction) -> Unit,
  private val task: TaskItem,
  private val target: EntityLink,
  private val dismiss: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    action(TaskAction("linkAdd", setOf(task.id), json(target)))
    // Dismiss runs only after the action has been dispatched.
    dismiss()
  }
}
