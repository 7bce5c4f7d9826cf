/*
 * Lays out a practice guide screen in a single measure pass. First a head block (a title marked as
 * a heading, a subtitle and the step list) is subcomposed and measured. Its height then decides
 * how tall the caller's stage content can be in the card below it. The head must be measured first
 * because the stage size depends on it.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * This floor wins on short screens, so the whole layout grows taller than the given height instead
 * of shrinking the stage.
 */
private val MinStage = 280.dp

/**
 * Measures the head (title, subtitle and steps) at its natural height and gives the stage
 * the rest of [height] below it, but never less than [MinStage].
 */
private fun SubcomposeMeasureScope.measurePracticeLayout(
    height: Dp,
    list: List<String>,
    practice: Practice,
    s: String,
    s1: String,
    s2: String,
    s3: String,
    palette: NotesPalette,
    function: @Composable BoxWithConstraintsScope.() -> Unit,
    constraints: Constraints,
): MeasureResult {
    val headMeasurables =
        subcompose("head") {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    NText(
                        s2,
                        20,
                        weight = FontWeight.SemiBold,
                        mod = Modifier.semantics { heading() },
                    )
                    NText(s3, 14, color = palette.sec)
                }
                PracticeStep(list, practice, s, s1)
            }
        }
    val headPlaceables =
        headMeasurables.map {
            // An unbounded max height lets the head take its natural height whatever height limit
            // comes in.
            it.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
        }
    // If the head produces no placeables, its height is 0 and the stage starts right after the
    // gap.
    val headHeight = headPlaceables.maxOfOrNull(Placeable::height) ?: 0
    val gap = 12.dp.roundToPx()
    // For example, at density 1 with height 800dp, a 300px head and a 12px gap, the stage is
    // 488px; with a 600px head the result would be 188px, so it becomes 280px.
    val stageHeight = maxOf(MinStage.roundToPx(), height.roundToPx() - headHeight - gap)
    val stageMeasurables =
        subcompose("stage") {
            BoxWithConstraints(
                Modifier.fillMaxSize()
                    .clip(Radius.card)
                    .background(palette.surface)
                    .border(1.dp, palette.edge, Radius.card)
                    .testTag("guide-stage"),
                content = function,
            )
        }
    val stagePlaceables =
        stageMeasurables.map {
            // Fixed constraints make fillMaxSize fill exactly this box, and BoxWithConstraints
            // passes these bounds on to function.
            it.measure(Constraints.fixed(constraints.maxWidth, stageHeight))
        }
    // The width is always maxWidth, and the height can exceed height when MinStage applies.
    return layout(constraints.maxWidth, headHeight + gap + stageHeight) {
        headPlaceables.forEach { it.place(0, 0) }
        // The stage is placed below the head and the gap, at the same left edge.
        stagePlaceables.forEach { it.place(0, headHeight + gap) }
    }
}
