/*
 * Supplies the pieces a guide practice screen is built from: saved progress for a scene, a
 * highlight ring drawn over the control being taught, and a scrolling layout for the step text and
 * its live stage. rememberPractice keeps the progress count in saveable state and reports upward
 * once when a scene first becomes done. Modifier.cue draws the ring over content already drawn.
 * PracticeLayout measures its children against the height left after padding, not against the
 * scroll's unbounded height.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp

// Practice state for a guide scene. The count survives recreation and starts
// full when the scene is already done.
@Composable
fun rememberPractice(
    scene: GuideScene,
    count: Int,
    done: Boolean,
    practiced: (GuideScene) -> Unit,
): Practice {
    // Keyed on scene, so moving to another scene starts a fresh count; a scene already done starts
    // at count, e.g. 3 of 3.
    val state = rememberSaveable(scene) { mutableIntStateOf(if (done) count else 0) }
    // The count lives in the saveable state, so rebuilding Practice when count changes keeps the
    // progress made so far.
    val practice = remember(scene.ordinal, count) { Practice(count, state) }
    // Only the transition to done reports upward, so a step completed on a
    // previous visit is not re-marked.
    LaunchedEffect(practice.done) {
        if (practice.done && !done) practiced(scene)
    }
    return practice
}

private val MinStage = 280.dp

/**
 * The ring a practice screen draws around the control it points at.
 * Static under reduced motion; otherwise it pulses.
 */
@Composable
fun Modifier.cue(on: Boolean, shape: Shape = Radius.row): Modifier {
    // Calling this with on false skips the transition, so each time the ring reappears its pulse
    // starts again from 0.35.
    if (!on) return this
    val c = LocalNotesPalette.current
    val moving = !LocalReducedMotion.current
    // Kept as a State and read only inside the draw block, so each animation frame redraws without
    // recomposing. Each leg takes 900 ms and the reverse mode returns, so one full pulse lasts 1.8
    // s.
    val alpha: State<Float> = if (moving) {
        rememberInfiniteTransition(label = "cue").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "cue-ring",
        )
    } else {
        // A constant full alpha behind the same State type lets the drawing code take one path in
        // both modes.
        remember { mutableFloatStateOf(1f) }
    }
    return drawWithContent {
        // Drawing after the content puts the ring on top of the control.
        drawContent()
        // At density 2.5 this is 5 px, so the inset below is 2.5 px on each side.
        val width = 2.dp.toPx()
        // A stroke is centered on the outline: inset by half so it sits
        // fully inside the frame of the control it points at.
        inset(width / 2, width / 2) {
            drawOutline(
                outline = shape.createOutline(size, layoutDirection, this),
                color = c.primary.copy(alpha = alpha.value),
                style = Stroke(width = width),
            )
        }
    }
}

/**
 * Lays out a practice step and its live stage in one vertically
 * scrolling subcompose layout, measured against the available height.
 */
@Composable
fun PracticeLayout(
    title: String,
    body: String,
    steps: List<String>,
    practice: Practice,
    done: String,
    where: String,
    stage: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val c = LocalNotesPalette.current
    // The padding applies outside the constraints scope, so maxHeight is the height left after the
    // 8 dp top and bottom padding.
    BoxWithConstraints(Modifier.fillMaxSize().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 8.dp)) {
        // verticalScroll gives its content unbounded height, so the bounded maxHeight from the
        // enclosing box is passed in for measuring.
        SubcomposeLayout(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) { outer ->
            practiceLayoutMeasure(maxHeight, steps, practice, done, where, title, body, c, stage, this, outer)
        }
    }
}
