/*
 * Renders one graph node as a tappable list row with a kind-colored dot, a title and trailing
 * text, then a thin divider, and maps a node to a localized kind label. Colors come from
 * LocalNotesPalette, and each label passes a Spanish and an English string to tr.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphNode

/**
 * The divider Box is emitted after the Row as a sibling, so stacked rows each get a line beneath
 * them.
 */
@Composable
fun GraphNodeRow(node: GraphNode, trailing: String, onClick: () -> Unit) {
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp)
            // Merge the row's children into a single accessibility node.
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(10.dp)
                .background(graphColor(node.kind, palette), CircleShape),
        )
        // Only tag nodes get a "#" prefix, and a blank title falls back to the untitled label.
        val tagPrefix = if (node.kind == GraphKind.Tag) "#" else ""
        NText(
            tagPrefix + node.title.ifBlank { tr("Sin título", "Untitled") },
            14,
            palette.text,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        NText(
            trailing,
            12,
            palette.ter,
            maxLines = 1,
        )
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(palette.alt))
}

/**
 * Kind checks run first, so reference decides only for other kinds, and any unmatched reference
 * falls to Folder.
 */
fun graphKindLabel(node: GraphNode): String = when {
    node.kind == GraphKind.Note -> tr("Nota", "Note")
    node.kind == GraphKind.Transcription -> tr("Transcripción", "Transcription")
    node.kind == GraphKind.Task -> tr("Tarea", "Task")
    node.kind == GraphKind.Card -> tr("Tarjeta", "Card")
    node.kind == GraphKind.Tag -> tr("Etiqueta", "Tag")
    node.reference == "task-project" -> tr("Proyecto", "Project")
    node.reference == "flow" -> tr("Flujo", "Flow")
    else -> tr("Carpeta", "Folder")
}
