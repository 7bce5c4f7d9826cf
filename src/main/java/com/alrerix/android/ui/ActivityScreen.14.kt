/*
 * Shows a full-screen trash preview with a fixed header row above a scrolling column that holds
 * the note body and then one block per kept copy. The caller owns all state: a null body means
 * still loading, a blank body means the content is absent, and close and restore only call back.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Read-only preview of a note in the trash: a header with back and restore,
// the note body, and any kept copies of its changes.
@Composable
fun TrashPreview(
    entry: TrashEntry,
    body: String?,
    close: () -> Unit,
    kept: List<Pair<String, String>> = emptyList(),
    restore: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // Sends the system back gesture to close while this preview is shown, so it behaves like the
    // back icon.
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(p.raised).testTag("trash-preview")) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(start = 4.dp, top = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TouchIcon("arrow_back", et("Volver a la Papelera", "Back to the trash"), onClick = close, tint = p.text, size = 24)
            // The weight of 1 gives the label the leftover width, which pushes the restore button
            // to the end of the row.
            NText(et("En la Papelera · solo lectura", "In the trash · read only"), 13, p.ter, modifier = Modifier.weight(1f))
            PrimaryButton(et("Restaurar", "Restore"), onClick = restore, height = 40)
        }
        // The weight of 1 limits this column to the height left below the 56dp header, which gives
        // verticalScroll a bounded viewport.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NText(entry.title.ifBlank { et("Sin título", "Untitled") }, 24, weight = FontWeight.SemiBold, lineHeight = 30f)
            // Null is checked first, so the isBlank branch only runs on a non-null string, and a
            // loading state is never shown as missing content.
            when {
                body == null -> NText(et("Cargando…", "Loading…"), 14, p.ter)
                body.isBlank() -> NText(et("El contenido de esta nota no está en este teléfono.", "The content of this note is not on this phone."), 14, p.ter)
                else -> MarkdownText(body)
            }
            // Each kept copy of the note's changes, read-only.
            kept.forEach { (title, content) ->
                Column(Modifier.fillMaxWidth().testTag("trash-kept").padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A blank kept title falls back to the same untitled label that the note title
                    // uses.
                    NText(et("Tus cambios guardados · «{0}»", "Your kept changes · “{0}”", title.ifBlank { et("Sin título", "Untitled") }), 13, p.ter, weight = FontWeight.Medium)
                    if (content.isBlank()) NText(et("Solo cambió el título.", "Only the title changed."), 14, p.sec)
                    else MarkdownText(content)
                }
            }
        }
    }
}
