/*
 * Draws two parts of the graph screen: a raised, bordered notice box and a wrapping legend that
 * pairs each node kind with a colored dot and a label, plus a dashed swatch labeled Tag. Both read
 * their colors from LocalNotesPalette.current, so they must run inside a composition that provides
 * that palette.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphKind

/**
 * Order of modifiers matters: the outer 12dp padding sits outside the shadow, background and
 * border, and the inner 14/12dp padding only insets the text. The polite live region lets screen
 * readers announce new text without interrupting current speech.
 */
@Composable
private fun GraphNotice(text: String, modifier: Modifier) {
    val palette = LocalNotesPalette.current
    Box(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .waElevation(WaTokens.Elevation.module, RoundedCornerShape(12.dp), palette.dark)
            .background(palette.raised, RoundedCornerShape(12.dp))
            .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        NText(text, size = 13)
    }
}

@Composable
fun GraphLegend(modifier: Modifier = Modifier) {
    val palette = LocalNotesPalette.current
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The pairs are drawn in this fixed order, and FlowRow wraps them onto extra lines when
        // the width runs out, spacing items 14dp apart and rows 6dp apart.
        listOf(
            GraphKind.Note to tr("Nota", "Note"),
            GraphKind.Task to tr("Tarea", "Task"),
            GraphKind.Card to tr("Tarjeta", "Card"),
            GraphKind.Transcription to tr("Transcripción", "Transcription"),
            GraphKind.Folder to tr("Carpeta", "Folder"),
        ).forEach { (kind, label) ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each dot is an 8dp circle filled with the color graphColor returns for that
                // kind.
                Box(Modifier.size(8.dp).background(graphColor(kind, palette), CircleShape))
                NText(label, size = 12, color = palette.sec)
            }
        }
        // tag legend swatch: a dashed segment
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // With 3dp dashes and 2dp gaps, the 16dp line shows three full dashes (3+2+3+2+3+2 =
            // 15dp) and then 1dp of a fourth.
            Canvas(Modifier.size(16.dp, 2.dp)) {
                drawLine(
                    color = palette.edge2,
                    start = Offset(0f, 1f),
                    end = Offset(size.width, 1f),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx())),
                )
            }
            NText(tr("Etiqueta", "Tag"), size = 12, color = palette.sec)
        }
    }
}
