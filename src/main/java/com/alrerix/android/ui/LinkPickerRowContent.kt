/*
 * Renders one link-picker row whose click adds the indexed EntityLink to the task and then
 * dismisses the picker.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alrerix.android.net.TaskItem

internal class LinkPickerRowContent(
  private val items: List<EntityLink>,
  private val action: (TaskAction) -> Unit,
  private val task: TaskItem,
  private val dismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val target = items[index]
    // The remember call is keyed on all four inputs, so one LinkAddAction is reused until any of
    // them changes. A blank title shows as a dash, and types other than note or task use the card
    // label.
    OptionRow(
      LibraryAction(
      linkIcon(target.type), L.More, action = remember(action, task, target, dismiss) { LinkAddAction(action, task, target, dismiss) }, label = target.title
    .ifBlank { "—" },
      ),
      tx(when (target.type) { "note" -> TT.Note; "task" -> TT.Task; else -> TT.Card }),
    )
  }
}
