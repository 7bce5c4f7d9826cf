/*
 * Draws a round brand button that runs a callback on tap and, while the shared capture-pulse flag
 * is on, draws a ring around itself. AlrerixButton takes CapturePulse.on as its default and
 * passes it to pulseRing. On tap it clears the flag before calling onOpen. pulseRing sits before
 * clip in the modifier chain, so its ring is drawn outside the circle that trims the gradient
 * fill.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Round brand button. Tapping it stops the capture pulse before opening.
 */
@Composable
fun AlrerixButton(
    onOpen: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    pulse: Boolean = CapturePulse.on,
    size: Dp = 52.dp,
) {
    val palette = LocalNotesPalette.current
    Box(
        modifier = modifier
            .size(size)
            .pulseRing(pulse, palette.primary, CircleShape)
            .waElevation(WaTokens.Elevation.menu, CircleShape, palette.dark)
            .clip(CircleShape)
            .background(Brush.linearGradient(BrandInk.gradient))
            .clickable(role = Role.Button, onClick = { CapturePulse.stop(); onOpen() })
            .semantics { contentDescription = label }
            .testTag("alrerix-button"),
        contentAlignment = Alignment.Center,
    ) {
        // A size under 52 dp gets symbol size 20; the 52 dp default and anything larger get 26.
        BrandSymbol(if (size < 52.dp) 20 else 26, BrandInk.white)
    }
}

/**
 * Draws a ring behind the element while [on] is set. With reduced motion the ring is a
 * static outline; otherwise it grows and fades out in a loop.
 */
@Composable
fun Modifier.pulseRing(on: Boolean, color: Color, shape: androidx.compose.ui.graphics.Shape): Modifier {
    // When off, the receiver is returned unchanged, so no transition or draw lambda is created.
    if (!on) return this
    val reduce = LocalReducedMotion.current
    // With reduced motion there is no transition and pulse stays null; otherwise t runs from 0 to
    // 1 on the Motion.capturePulse spec, repeating forever.
    val pulse = if (reduce) null else rememberInfiniteTransition(label = "capture-pulse").animateFloat(0f, 1f, infiniteRepeatable(Motion.capturePulse()), label = "capture-pulse-ring")
    // The lambda reads pulse.value at draw time, so each animation frame only redraws; it is
    // rebuilt only when pulse, shape or color change.
    val draw = androidx.compose.runtime.remember(pulse, shape, color) {
        { scope: androidx.compose.ui.graphics.drawscope.DrawScope ->
            val t = pulse?.value ?: 0.25f
            val outline = shape.createOutline(scope.size, scope.layoutDirection, scope)
            // t=0 gives scale 1 and t=1 gives 1.5; the static ring uses t=0.25, so scale 1.125.
            val scale = 1f + t * 0.50f
            scope.withTransform({ scale(scale, pivot = scope.center) }) {
                // The static stroke is divided by scale so it still draws 2 dp wide after the
                // transform; the animated fill fades from alpha 0.45 at t=0 to 0 at t=1.
                if (pulse == null) drawOutline(outline, color.copy(alpha = 0.90f), style = Stroke(2.dp.toPx() / scale))
                else drawOutline(outline, color.copy(alpha = 0.45f * (1f - t)))
            }
        }
    }
    return drawBehind(draw)
}
