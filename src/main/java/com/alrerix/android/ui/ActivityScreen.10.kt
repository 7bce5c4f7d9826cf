/*
 * Builds the trash list row for the activity screen: a subtitle string from a trash entry's type,
 * minutes, deletion day and context, and a row that wires restore, preview and purge actions.
 * listOfNotNull drops missing parts, so a note with 0 minutes, no day and a blank context shows
 * only its type label. The row shares ActivityState with the rest of the screen, writing the entry
 * to purge and then switching sheet to Trash.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Subtitle of a trash entry: type, minutes, deletion day and context, joined with " · ".
 */
@Composable
fun trashSubtitle(entry: TrashEntry, now: Long): String =
    listOfNotNull(
        when (entry.type) {
            TrashType.NOTE -> et("Nota", "Note")
            TrashType.TASK -> et("Tarea", "Task")
            TrashType.CARD -> et("Tarjeta", "Card")
            TrashType.FLOW -> et("Flujo con {0} tarjetas", "Flow with {0} cards", entry.count)
            TrashType.FOLDER -> et("Carpeta con {0} notas", "Folder with {0} notes", entry.count)
            TrashType.RECORDING -> et("Grabación", "Recording")
        },
        if (entry.minutes > 0) "${entry.minutes} min" else null,
        // Notes deleted "hoy" or "ayer" get the verb in front of the day.
        entry.at?.let { day ->
            val line = activityDay(day, now)
            // The check compares against the exact strings activityDay returns. Any other day
            // text, and every non-note type, keeps the bare day.
            if (line in setOf("hoy", "ayer") && entry.type == TrashType.NOTE) et("borrada {0}", "deleted {0}", line) else line
        },
        entry.context?.takeIf { it.isNotBlank() }?.let { if (entry.type == TrashType.NOTE) et("de {0}", "from {0}", it) else it },
    ).joinToString(" · ")

@Composable
private fun TrashRow(
    entry: TrashEntry,
    modifier: Modifier,
    now: Long,
    actions: ActivityActions,
    state: ActivityState,
) {
    val palette = LocalNotesPalette.current
    // Only notes can be previewed.
    val isNote = entry.type == TrashType.NOTE
    // Keyed on state and entry, so the same lambda survives recomposition and is rebuilt only when
    // either changes; it serves both tap and long press.
    val onPurge = remember(state, entry) {
        {
            // The purge target is set before the sheet opens, so the Trash sheet is opened with
            // this entry already stored in state.
            state.purge = entry
            state.sheet = ActivitySheet.Trash
        }
    }
    EntityRow(
        title = entry.title.ifBlank { et("Sin título", "Untitled") },
        modifier = modifier.testTag("trash-${entry.type}-${entry.id}"),
        leading = { Symbol(entry.type.icon, sizeSp = 22, color = palette.sec) },
        subtitle = { NText(trashSubtitle(entry, now), sizeSp = 13, colorHex = palette.ter, maxLines = 1, lineHeightSp = 18f) },
        banner = entry.refused?.let { reason ->
            {
                // The banner exists only when refused is non-null, and it shows that reason text.
                NText(
                    text = et(
                        "No se pudo eliminar definitivamente: {0}",
                        "It could not be deleted permanently: {0}",
                        reason,
                    ),
                    sizeSp = 13,
                    colorHex = palette.err,
                    lineHeightSp = 18f,
                )
            }
        },
        action = EntityAction(et("Restaurar", "Restore")) { actions.restore(entry) },
        // Tapping a note previews it; other entries open the purge sheet.
        onClick = if (isNote) ({ actions.preview(entry) }) else onPurge,
        onLongClick = onPurge,
    )
}
