/*
 * Draws a translucent circle over an element's content to show press and focus, clipped to the
 * shape that touchShape picks for the element's size. onAttach collects interactions from the
 * source and drives two animated values plus the origin and focused fields. draw reads those
 * values on each frame to paint the overlay. Every animation step calls invalidateDraw, so a frame
 * is redrawn whenever these values change.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.launch
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a press/focus ripple clipped to the element's touch shape.
 */
private class ShapedRippleNode(
    private val source: InteractionSource,
) : Modifier.Node(), DrawModifierNode, CompositionLocalConsumerModifierNode {
    /**
     * Growth progress from 0 to 1; draw turns it into a radius running from 30% to 100% of the
     * distance to the farthest corner.
     */
    val grow = Animatable(0f)
    /**
     * Alpha of the overlay color; draw paints nothing while it is 0 or less.
     */
    val layer = Animatable(0f)
    /**
     * Press position in pixels; Unspecified makes draw grow the circle from the center.
     */
    var origin = Offset.Unspecified
    /**
     * Read when the last press ends, so the fade stops at focus alpha instead of vanishing.
     */
    var focused = false

    override fun onAttach() {
        coroutineScope.launch {
            // Holds the presses that are still down, so overlapping presses keep the overlay until
            // the last one ends.
            val presses = mutableListOf<PressInteraction.Press>()
            source.interactions.collect { interaction ->
                val reduced = AppSettings.reducedMotion(currentValueOf(LocalContext))
                when (interaction) {
                    is PressInteraction.Press -> {
                        presses += interaction
                        origin = interaction.pressPosition
                        launch {
                            layer.snapTo(0.12f)
                            invalidateDraw()
                        }
                        launch {
                            // With reduced motion the circle appears at full size and does not
                            // grow.
                            grow.snapTo(if (reduced) 1f else 0f)
                            if (!reduced) {
                                grow.animateTo(1f, Motion.rippleGrow()) { invalidateDraw() }
                            }
                        }
                    }
                    is PressInteraction.Release,
                    is PressInteraction.Cancel,
                    -> {
                        // Removes only the press this event ends; other presses that are still
                        // down stay tracked.
                        presses.removeAll {
                            it == (interaction as? PressInteraction.Release)?.press ||
                                it == (interaction as? PressInteraction.Cancel)?.press
                        }
                        if (presses.isEmpty()) {
                            launch {
                                if (!reduced) {
                                    // Finishes whatever growth is left (1 - grow.value) before the
                                    // fade begins, so an early release still reaches full size.
                                    grow.animateTo(1f, Motion.rippleGrow(1f - grow.value, true)) { invalidateDraw() }
                                }
                                layer.animateTo(
                                    if (focused) 0.1f else 0f,
                                    Motion.rippleFade(reduced),
                                ) { invalidateDraw() }
                            }
                        }
                    }
                    is FocusInteraction.Focus -> {
                        focused = true
                        // While a press is active, only the flag is set; the release branch then
                        // fades to focus alpha.
                        if (presses.isEmpty()) {
                            launch {
                                grow.snapTo(1f)
                                // Clears the last press point so the focus overlay is centred.
                                origin = Offset.Unspecified
                                layer.snapTo(0.1f)
                                invalidateDraw()
                            }
                        }
                    }
                    is FocusInteraction.Unfocus -> {
                        focused = false
                        if (presses.isEmpty()) {
                            launch {
                                layer.snapTo(0f)
                                invalidateDraw()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val alpha = layer.value
        // Skips building the clip path and doing radius math when the overlay is invisible.
        if (alpha <= 0f) return

        val metrics = currentValueOf(LocalDensity)
        // Window width in dp, given to touchShape together with the element's size in dp.
        val dp = with(metrics) { currentValueOf(LocalWindowInfo).containerSize.width.toDp() }.value
        val scale = metrics.density
        val color = currentValueOf(LocalNotesPalette).text.copy(alpha = alpha)
        val center = Offset(size.width / 2f, size.height / 2f)
        val clip = Path()

        // touchShape works in dp, so pixel sizes are divided by density and the returned radii are
        // multiplied back.
        when (val shape = touchShape(size.width / scale, size.height / scale, dp)) {
            is TouchShape.Circle -> clip.addOval(Rect(center, shape.radius * scale))
            is TouchShape.Rounded -> {
                // Caps the corner at half the height so the rounded rect never has overlapping
                // arcs.
                val corner = min(shape.radius * scale, size.height / 2f)
                clip.addRoundRect(
                    RoundRect(
                        left = 0f,
                        top = 0f,
                        right = size.width,
                        bottom = size.height,
                        cornerRadius = CornerRadius(corner, corner),
                    ),
                )
            }
            TouchShape.Rectangle -> clip.addRect(Rect(Offset.Zero, Size(size.width, size.height)))
        }

        // Ripple grows from the press point, or from the center for focus.
        val anchor = if (origin.isUnspecified) center else origin
        // Distance from the anchor to the farthest corner, so a full-grown circle covers the whole
        // element. Example: 100×40 px with the anchor at center (50,20) gives hypot(50,20)≈53.9,
        // so the radius goes from about 16.2 at grow 0 to 53.9 at grow 1.
        val maxRadius = max(
            max(
                hypot(anchor.x.toDouble(), anchor.y.toDouble()),
                hypot((size.width - anchor.x).toDouble(), anchor.y.toDouble()),
            ),
            max(
                hypot(anchor.x.toDouble(), (size.height - anchor.y).toDouble()),
                hypot((size.width - anchor.x).toDouble(), (size.height - anchor.y).toDouble()),
            ),
        ).toFloat()
        val originalSize = drawContext.size
        drawContext.canvas.save()
        try {
            // The clip is confined to this save/restore pair, so content drawn later is not
            // clipped.
            drawContext.transform.clipPath(clip, ClipOp.Intersect)
            drawCircle(color = color, radius = maxRadius * (0.3f + 0.7f * grow.value), center = anchor)
        } finally {
            drawContext.canvas.restore()
            // Puts back the size saved before clipping, so later drawing sees the same bounds.
            drawContext.size = originalSize
        }
    }
}

/**
 * The app's indication: every pressable element gets a [ShapedRippleNode] for its own
 * interactions. AlrerixTheme provides it as LocalIndication.
 */
object ShapedRipple : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        ShapedRippleNode(interactionSource)

    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = System.identityHashCode(this)
}
