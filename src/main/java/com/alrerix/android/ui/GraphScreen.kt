/*
 * Helpers for the graph screen that turn node kinds and tag colors into palette inks, draw a tag's
 * rhombus mark on a Compose canvas, build markdown links that point to graph nodes, and format
 * counts. Each function stands alone and shares no state.
 */
package com.alrerix.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.toArgb
import com.alrerix.android.graph.GraphInk
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphNode
import com.alrerix.android.graph.GraphViewFormat
import java.text.NumberFormat
import kotlin.math.sqrt

private const val DIM = 0.18f
private const val FADE_MS = 200f

private const val STEP_MS = 30f

// Icon-font code points keyed by glyph name.
private val GraphGlyphs = mapOf(
    "drag_pan" to 0xF71E,
    "pinch_zoom_in" to 0xF1FA,
    "pan_tool" to 0xE925,
    "route" to 0xEACD,
)

fun graphColor(kind: GraphKind, p: NotesPalette): Color = when (kind) {
    GraphKind.Note -> p.primary
    GraphKind.Task -> p.ok
    GraphKind.Card -> p.flowProposal
    GraphKind.Transcription -> p.accent2
    GraphKind.Folder -> p.accent3
    GraphKind.Tag -> p.edge2
}

fun graphTagInk(color: String?, p: NotesPalette): GraphTagInk {
    val fill = GraphInk.tagFill(
        graphTagColor(color).toArgb(),
        p.dark,
        BrandInk.white.toArgb(),
    )
    // The label ink is chosen against the resolved fill, so tagFill has to run first.
    val label = GraphInk.tagName(fill, p.text.toArgb(), p.canvas.toArgb())
    return GraphTagInk(Color(fill), Color(label))
}

/** A rotated rounded rhombus, the tag's identity mark. */
fun DrawScope.graphTagRhombus(
    color: Color,
    center: Offset,
    radius: Float,
    alpha: Float,
    style: DrawStyle = Fill,
    pad: Float = 0f,
) {
    // The square's half side is radius/√2, so after the 45° turn its corners sit at radius from
    // the center. For example, radius 10 gives half ≈ 7.07, and pad then widens it.
    val half = radius / sqrt(2f) + pad
    val t = drawContext
    val previousSize = t.size
    // The rotation applies to the whole canvas. The finally block restores the canvas and the
    // size, so later draws are not rotated, even if drawing throws.
    t.canvas.save()
    try {
        t.transform.rotate(degrees = 45f, pivot = center)
        drawRoundRect(
            color = color,
            topLeft = Offset(center.x - half, center.y - half),
            size = Size(half * 2, half * 2),
            cornerRadius = CornerRadius(half * 2 * 0.1923077f),
            style = style,
            alpha = alpha,
        )
    } finally {
        t.canvas.restore()
        t.size = previousSize
    }
}

fun graphLinkMarkdown(node: GraphNode): String = graphReferenceMarkdown(
    label = node.title,
    kind = node.reference.orEmpty(),
    id = node.rawId,
)

fun graphReferenceMarkdown(label: String, kind: String, id: String): String {
    // Backslashes are escaped before brackets so that the added escapes are not doubled. For
    // example, "a[b]" becomes "a\[b\]". Line breaks become spaces, which keeps the link on one
    // line.
    val safeLabel = label
        .replace(Regex("[\r\n]+"), " ")
        .replace("\\", "\\\\")
        .replace("[", "\\[")
        .replace("]", "\\]")
    // Only the id is encoded. The kind goes into the path as given.
    val safeId = GraphViewFormat.encodeComponent(id)
    return "[$safeLabel](alrerix://ref/v1/$kind/$safeId)"
}

/**
 * The output uses the default locale's grouping, so 1234 shows as "1,234" in a US locale.
 */
fun graphCount(value: Int): String = NumberFormat.getIntegerInstance().format(value)
