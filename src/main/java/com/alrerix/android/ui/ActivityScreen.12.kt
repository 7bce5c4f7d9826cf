/*
 * Renders the body of a sheet asking the user to confirm a permanent delete, taking its colors
 * from the given palette and reporting the choice only through the caller's callbacks; being a
 * ColumnScope extension, it must be called inside a Column.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the purge confirmation sheet: a title and message over a row of cancel and
// delete-forever buttons.
@Composable internal fun ColumnScope.PurgeConfirmContent(
  palette: NotesPalette, title: String, message: String,
  onCancel: () -> Unit, onPurge: () -> Unit, onDismiss: () -> Unit,
) {
  // The 20dp side padding is wider than the button row's 16dp, so the text sits slightly inset
  // from the buttons.
  Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Symbol("delete_forever", 30, tint = palette.err)
    NText(title, 20, fontWeight = FontWeight.SemiBold)
    NText(message, 14, color = palette.sec, lineHeight = 21.7f)
  }
  Row(
    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
  ) {
    // One shape is shared by clip and border so the outline follows the same rounded corners as
    // the clipped fill and touch ripple.
    val shape = Radius.control
    // Both buttons use weight(1f), so they split the row's width evenly; clip comes before
    // background and clickable so the fill and ripple stay inside the shape.
    Box(
      Modifier.weight(1f).height(48.dp).clip(shape).border(1.dp, palette.edge, shape)
        .background(palette.raised).clickable(onClick = onCancel)
        .semantics { role = Role.Button },
      contentAlignment = Alignment.Center,
    ) { NText(et("Cancelar", "Cancel"), 14) }
    // Delete runs onPurge and then onDismiss, while Cancel above runs only onCancel; the test tag
    // lets UI tests find this button.
    Box(
      Modifier.weight(1f).height(48.dp).clip(shape).background(palette.err)
        .clickable { onPurge(); onDismiss() }.semantics { role = Role.Button }
        .testTag("purge-confirm"),
      contentAlignment = Alignment.Center,
    ) { NText(et("Eliminar para siempre", "Delete forever"), 14, fontWeight = FontWeight.SemiBold, color = palette.onAccent) }
  }
}
