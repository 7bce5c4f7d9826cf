/*
 * Draws a live audio meter as one row: an icon, an optional strip of rounded bars and an optional
 * label. A remembered list holds one level per bar, seeded from the fixed silhouette scaled by the
 * first level. Each change of level drops the oldest entry and appends the new one. The canvas
 * draws entry i at i×5dp, so the newest value appears on the right. Accessibility services see the
 * whole row as one description.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens

/** Fixed bar silhouette, scaled by the level, that seeds the history. */
private val SHAPE =
    floatArrayOf(0.25f, 0.9f, 0.55f, 1f, 0.4f, 0.75f, 0.3f, 0.95f, 0.6f, 0.45f, 0.85f, 0.35f, 0.7f, 0.5f)

/**
 * Live-audio meter. Bars scroll right→left to the right of an icon; [word] appends a level
 * label. When [flat] every bar idles at a fixed resting height. [bars] == 0 renders no bars.
 */
@Composable
fun VoiceMeter(
    icon: String,
    level: Float,
    color: Color,
    flat: Boolean,
    bars: Int,
    word: String?,
    description: String,
) {
    val palette = LocalNotesPalette.current
    // Per-bar level history; oldest dropped, newest (current level) enters at the end.
    val history = remember(bars) {
        mutableStateListOf<Float>().apply {
            repeat(bars) { add(SHAPE[it % SHAPE.size] * level) }
        }
    }
    // Also runs on first composition, so the seeded list shifts once at once. After that it reruns
    // only when level changes value, so a steady level does not scroll. The list length stays
    // equal to bars.
    LaunchedEffect(level, bars) {
        // With zero or negative bars the list is empty, and removeAt(0) would throw.
        if (history.isEmpty()) return@LaunchedEffect
        history.removeAt(0)
        history.add(level)
    }
    Row(
        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 17, tint = color, fill = true)
        if (bars > 0) {
            // Each 3dp bar sits on a 5dp pitch, and the last 2dp gap is dropped: 14 bars give
            // 68dp.
            Canvas(Modifier.size(width = (bars * 5 - 2).dp, height = 22.dp)) {
                val bw = 5.dp.toPx()
                val bar = 3.dp.toPx()
                val r = 2.dp.toPx()
                repeat(bars) { i ->
                    val lvl = if (flat) 0f else (history.getOrNull(i) ?: 0f).coerceIn(0f, 1f)
                    // Levels under 0.08 draw as a 3dp stub at half alpha, so silence stays
                    // visible. Other levels draw at level×22dp tall, centred vertically.
                    val h = if (lvl < 0.08f) bar else lvl * size.height
                    val c = if (lvl < 0.08f) color.copy(alpha = 0.5f) else color
                    drawRoundRect(
                        color = c,
                        topLeft = Offset(i * bw, (size.height - h) / 2f),
                        size = Size(bar, h),
                        cornerRadius = CornerRadius(r),
                    )
                }
            }
        }
        if (word != null) NText(word, 12, palette.sec, maxLines = 1)
    }
}
