/*
 * Renders one task-history row in a lazy list from a (time, title, subtitle) triple: a
 * medium-weight title, an optional grey subtitle, a date label and a divider underneath. Colours
 * come from the palette, and now is fixed when the object is built.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class TaskHistoryItemContent(
  private val items: List<Triple<Long, String, String>>,
  private val palette: NotesPalette,
  private val now: Long,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val (time, title, subtitle) = items[index]
    Column(
      Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      NText(title, size = 14, weight = FontWeight.Medium)
      // A blank or whitespace-only subtitle is skipped entirely, so no empty line is reserved; a
      // long one is cut at three lines.
      if (subtitle.isNotBlank()) NText(subtitle, 13, palette.sec, lines = 3)
      // The label is computed against the now captured at construction, not the clock at
      // recomposition.
      NText(flowAgo(time, now), 12, palette.ter)
    }
    HorizontalDivider(color = palette.alt)
  }
}
