/*
 * Renders the report sheet body inside the caller's Column. The tab row writes the chosen index
 * into the caller-owned MutableIntState, which recomposes the list built by reportLines for that
 * index. Below the list sits an action row with an optional note button and a confirm button that
 * calls onDone.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.PillTabs
import com.alrerix.android.ui.Symbol

/**
 * Body of the report half-sheet: section tabs, the lines of the selected
 * section in a scrollable column, and the action row.
 */
@Composable
private fun ColumnScope.ReportSheetContent(
  selectedTab: MutableIntState,
  view: DocView,
  canCreateNote: Boolean,
  onCreateNote: () -> Unit,
  palette: NotesPalette,
  onDone: () -> Unit,
) {
  // The selection lives in the caller's state, not here, so it outlasts this composable for as
  // long as the caller keeps that state.
  PillTabs(
    listOf(tr("Formato", "Format"), tr("Seguridad", "Security"), tr("Cómo guardar", "How to save")),
    selectedTab.intValue,
  ) { selectedTab.intValue = it }
  // Weight with fill = false is measured after the action row: short lists shrink to fit, long
  // ones scroll, and the buttons stay on the sheet.
  Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
    Column(Modifier.padding(horizontal = 20.dp)) {
      // Each recomposition fetches the lines again for the current tab index, 0 to 2.
      for (line in reportLines(view, selectedTab.intValue)) {
        Row(
          Modifier.padding(vertical = 5.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Symbol(line.icon, 17, line.color)
          NText(line.text, 14, lineHeight = 19f)
        }
      }
    }
  }
  Row(
    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Both buttons take weight 1f, so they split the row evenly. Without the note button, the
    // confirm button spans the whole row.
    if (canCreateNote) {
      OutlineButton(tr("Crear nota nativa", "Create native note"), Modifier.weight(1f), onCreateNote)
    }
    Box(
      Modifier.weight(1f)
        .height(48.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(palette.primary)
        .clickable(onClick = onDone),
      contentAlignment = Alignment.Center,
    ) {
      NText(tr("Entendido", "Got it"), 14, palette.onPrimary, FontWeight.SemiBold)
    }
  }
}
