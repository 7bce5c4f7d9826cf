/*
 * Draws the row at index as an OptionRow with a fixed kanban icon and the pair's second string as
 * label. A click runs NoteCardAction with the pair's first string, the flow the card goes to.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.Pair

class NoteStepSheetLambda4ItemContent(
    private val items: List<Pair<String, String>>,
    private val onAction: Function3<Any?, Any?, Any?, Unit>,
    private val state: EditorUiState,
    private val close: Function0<Unit>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
      val (action, title) = items[index]
      // Keyed on state as well, so a new editor state builds a fresh handler instead of reusing
      // one tied to the old state.
      val onClick = remember(onAction, action, state, close) {
          NoteCardAction(onAction, action, state, close)
      }
      OptionRow(
          LibraryAction(
              icon = "view_kanban",
              label = title,
              onClick = onClick,
          )
      )
    }
}
