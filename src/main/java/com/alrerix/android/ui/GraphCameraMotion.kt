/*
 * Drives the graph camera, the scale and offset held in GraphState, through coroutine animations
 * launched in the given scope. Every motion first calls stop, so only one animation writes the
 * camera at a time. travel moves linearly between the world points under the screen centre and
 * changes the scale geometrically. zoomAround works out the offset that keeps one screen point
 * fixed and passes it to travel. fling decays the release speed along its direction. Under reduced
 * motion travel assigns the target at once and fling does nothing.
 */
package com.alrerix.android.ui

import androidx.compose.animation.SplineBasedFloatDecayAnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.pow

/**
 * Camera motion of the graph map: inertial pan (decay animation), travel to a
 * target camera (interpolated pan + log-interpolated zoom around the screen
 * center), zoom around a point. Under reduced motion the camera snaps instead.
 */
class GraphCameraMotion(
    private val state: GraphState,
    private val scope: CoroutineScope,
    private val density: Density,
    private val reduced: Boolean,
) {
    /**
     * The running animation, cancelled and replaced by each new motion.
     */
    private var job: Job? = null

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Smoothly travel to a target camera (pan + zoom toward it). */
    fun travel(
        scale: Float,
        offset: Offset,
        millis: Int = TRAVEL_MS,
    ) {
        stop()
        state.moved = true
        // A canvas with no width has no real screen centre to travel around, so the target is
        // assigned directly.
        if (reduced || state.canvas.width <= 0f) {
            state.scale = scale
            state.offset = offset
            return
        }
        val center = Offset(state.canvas.width / 2f, state.canvas.height / 2f)
        val startScale = state.scale
        // World points under the center at the start and at the target camera
        // are interpolated, while the scale is interpolated logarithmically.
        val fromWorld = (center - state.offset) / startScale
        val toWorld = (center - offset) / scale
        job = scope.launch {
            animate(0f, 1f, animationSpec = Motion.graphTravel(millis)) { t, _ ->
                val logS = startScale * (scale / startScale).pow(t)
                state.scale = logS
                val world = fromWorld + (toWorld - fromWorld) * t
                // Places the interpolated world point back under the centre. At t = 1 this gives
                // center - (center - offset) / scale * scale = offset, so the target is reached
                // exactly.
                state.offset = center - world * logS
            }
        }
    }

    /** Zoom by a factor around a screen point, keeping that point fixed. */
    fun zoomAround(factor: Float, point: Offset) {
        val target = (state.scale * factor).coerceIn(0.15f, 4f)
        // Keeps the world point under point fixed. With scale 1, offset (0,0), point (100,0) and
        // factor 2, the new offset is (-100,0), and world x 100 still maps to screen x 100.
        travel(target, point - (point - state.offset) * (target / state.scale))
    }

    /** Inertial pan, decayed on the platform's fling curve; slow releases are ignored. */
    fun fling(velocity: Offset) {
        stop()
        val speed = velocity.getDistance()
        // Releases slower than MIN_FLING end with the camera at rest, because stop has already
        // run.
        if (reduced || speed < MIN_FLING) return
        val direction = velocity / speed
        val startOffset = state.offset
        job = scope.launch {
            // Decay on the platform's spline fling curve, scaled back by the density.
            val decay = SplineBasedFloatDecayAnimationSpec(density)
            // The decayed distance is divided by density.density and applied along the unit
            // direction from the starting offset.
            animateDecay(0f, speed, decay) { value, _ ->
                state.offset = startOffset + direction * (value / density.density)
            }
        }
    }

    companion object {
        const val MIN_FLING = 200f // speed below which a release is no fling

        /** Default travel duration in milliseconds. */
        const val TRAVEL_MS = 360
    }
}
