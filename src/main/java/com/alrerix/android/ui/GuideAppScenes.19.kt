/*
 * Draws one draggable graph hub: a 112dp column holding a 28dp primary-coloured circle, with a pin
 * symbol when pinned, above the name. Its anchor is a fraction of the graph's w by h area.
 * Long-press drags report new fractions through moved, and dropped fires when the drag ends.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/*
 * Graph hub card: a circle, optionally pinned, with its name below. A long-press drag
 * moves it within 0.1..0.9 of the graph's width and height; a tap calls [tapped].
 */
@Composable
private fun GraphHub(
    name: String,
    at: Offset,
    w: Float,
    h: Float,
    cue: Boolean,
    pinned: Boolean,
    moved: (Offset) -> Unit,
    dropped: () -> Unit,
    tapped: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    val density = LocalDensity.current
    // This is half the 112dp column width, so subtracting it centres the column horizontally on
    // the anchor.
    val half = with(density) { 56.dp.toPx() }
    // Re-read the anchor and handlers live so a running drag uses the hub's latest spot and callbacks.
    val current = rememberUpdatedState(at)
    val move = rememberUpdatedState(moved)
    val drop = rememberUpdatedState(dropped)
    // Converts the fractional anchor to pixels, with the circle's centre on the anchor. The 14dp
    // lift is half the 28dp circle. At density 2 with at.x 0.5 and w 1000, x is 500 − 112 = 388.
    val offsetAt: Density.() -> IntOffset = remember(at, w, half, h, density) {
        { IntOffset((at.x * w - half).roundToInt(), (at.y * h - with(density) { 14.dp.toPx() }).roundToInt()) }
    }
    Column(
        modifier = Modifier
            .offset(offsetAt)
            .width(112.dp)
            .pointerInput(w, h) {
                // Each drag delta is in pixels, so it is divided by w or h and added to the latest
                // anchor. The new value only builds up if moved feeds it back as at. With base.x
                // 0.85, drag.x 200 and w 1000, the result is 1.05, clamped to 0.9.
                detectDragGesturesAfterLongPress(
                    onDragEnd = { drop.value() },
                    onDrag = { change, drag ->
                        change.consume()
                        val base = current.value
                        move.value(Offset(
                            (base.x + drag.x / w).coerceIn(0.1f, 0.9f),
                            (base.y + drag.y / h).coerceIn(0.1f, 0.9f),
                        ))
                    },
                )
            }
            .clickable(onClick = tapped)
            .testTag("guide-graph-hub"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .cue(cue, CircleShape)
                .clip(CircleShape)
                .background(palette.primary),
            contentAlignment = Alignment.Center,
        ) {
            // The pin symbol is shown only when pinned; otherwise the circle is empty.
            if (pinned) Symbol("push_pin", 16, palette.onPrimary)
        }
        NText(
            name,
            12,
            weight = FontWeight.SemiBold,
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
    }
}
