/*
 * Draws the row at index as a DestinationRow showing the pair's second string. A click runs
 * NoteMoveAction with the pair's first string, the folder the note moves to.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.Pair

class NoteStepSheetLambda3ItemContent(
    private val items: List<Pair<String, String>>,
    private val onAction: Function3<Any?, Any?, Any?, Unit>,
    private val close: Function0<Unit>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
      val (destination, title) = items[index]
      // Remembered with these three keys, so recomposition reuses one click handler until any of
      // them changes.
      val onClick = remember(onAction, destination, close) {
          NoteMoveAction(onAction, destination, close)
      }
      DestinationRow(
          title = title, onClick = onClick)
    }
}
