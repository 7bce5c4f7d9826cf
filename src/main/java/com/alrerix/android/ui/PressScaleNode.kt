/*
 * Shrinks a composable while it is pressed and returns it to full size afterwards, by drawing its
 * content in a layer scaled by one Animatable. Pointer events drive two steps: begin starts a
 * press animation after a short hold, and end cancels that and animates back to 1. Both steps
 * share the down and shown flags and a single press job, so each call replaces whatever animation
 * is running. When reduced motion is on, begin does nothing, down stays false, and every later end
 * call returns at once.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PressScaleNode(var pressed: Float) : Modifier.Node(), PointerInputModifierNode,
    LayoutModifierNode, CompositionLocalConsumerModifierNode {
    val scale = Animatable(1f)
    private var press: Job? = null
    private var down = false
    private var shown = false

    private val reduced: Boolean get() = currentValueOf(LocalReducedMotion)

    private fun begin() {
        // Leaving down false here is what makes the later end calls no-ops.
        if (reduced) return
        down = true
        shown = false
        press?.cancel()
        press = coroutineScope.launch {
            // Short hold before showing the pressed state; quick taps are animated on release instead.
            delay(Motion.PressDelayMillis)
            shown = true
            scale.animateTo(pressed, Motion.spatialFast())
        }
    }
    private fun end(released: Boolean) {
        if (!down) return
        down = false
        // A tap under 64 ms never reached the pressed scale, so on release it first animates there
        // and then back, keeping quick taps visible.
        val pressVisible = shown
        press?.cancel()
        press = coroutineScope.launch {
            if (released && !pressVisible) scale.animateTo(pressed, Motion.effectsFast())
            scale.animateTo(1f, Motion.spatialFast())
        }
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        val change = pointerEvent.changes.firstOrNull() ?: return
        // Acting in the Initial pass starts the press before children can consume it, and only
        // single-pointer presses count.
        if (pass == PointerEventPass.Initial && pointerEvent.type == PointerEventType.Press && pointerEvent.changes.size == 1) {
            begin()
        } else if (pass == PointerEventPass.Final && down && change.changedToUp()) {
            end(true)
        } else if (pass == PointerEventPass.Final && down && change.isConsumed && change.pressed) {
            end(false)
        } else if (pass == PointerEventPass.Final && down && pointerEvent.type == PointerEventType.Exit) {
            end(false)
        }
    }

    override fun onCancelPointerInput() = end(false)
    override fun onDetach() { down = false }

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            // Scale is read inside the layer block, so animation frames update the layer without a
            // new measure.
            placeable.placeWithLayer(0, 0) {
                val value = scale.value
                scaleX = value
                scaleY = value
            }
        }
    }
}
