/*
 * Draws a graph practice scene and moves it forward step by step. Points are stored as fractions
 * of the canvas, and the edge drawer scales them by width and height to get pixels. The two step
 * helpers write false to a state holder and then report a numbered step to Practice. GraphDot
 * places a labelled dot on a pixel position.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private fun graphPracticeReadOffset(state: MutableState<Offset>) = state.value

private fun graphPracticeWriteOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun graphPracticeDrawEdges(
    w: Float,
    h: Float,
    seeds: List<Offset>,
    seedState: MutableState<Offset>,
    p: NotesPalette,
    d: DrawScope,
) {
    val seed = graphPracticeReadOffset(seedState)
    // Scales the fractional seed to pixels. For example, seed (0.5, 0.25) on a 400×200 canvas
    // gives (200, 50).
    val seedPx = Offset(seed.x * w, seed.y * h)
    // Draws one edge from the seed to each entry in seeds, so an empty list draws nothing.
    seeds.forEach { s ->
        d.drawLine(
            color = p.edge2,
            start = seedPx,
            end = Offset(s.x * w, s.y * h),
            strokeWidth = with(d) { 2.dp.toPx() },
        )
    }
}

private fun graphPracticeStepOne(practice: Practice, state: MutableState<Boolean>) {
    // The state is written before pass(1) is called, so the flag is already false when the step is
    // recorded.
    graphPracticeWriteShown1(state, false)
    practice.pass(1)
}

private fun graphPracticeStepTwo(practice: Practice, state: MutableState<Boolean>) {
    graphPracticeWriteShown2(state, false)
    practice.pass(2)
}

@Composable
private fun GraphDot(s: String, at: Offset, color: Color) {
    // The density is read here because the offset lambda has to convert dp values to whole pixels.
    val d = LocalDensity.current
    Column(
        Modifier
            // Centres the 96dp column horizontally on the point, with the dot's middle on it vertically.
            .offset { IntOffset((at.x - d.run { 48.dp.toPx() }).roundToInt(), (at.y - d.run { 8.dp.toPx() }).roundToInt()) }
            .width(96.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The dot is 16dp, so the 8dp vertical shift above puts its centre on the point.
        Box(Modifier.size(16.dp).clip(CircleShape).background(color))
        NText(s, 11, LocalNotesPalette.current.sec, maxLines = 2, align = TextAlign.Center)
    }
}
