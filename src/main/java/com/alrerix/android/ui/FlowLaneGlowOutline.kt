/*
 * Draws the card content, then a 2 dp outline with 16 dp corners whose opacity follows the arrival
 * glow animation.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the arrival outline over the card content at the glow's value.
internal class FlowLaneGlowOutline(
    private val glow: Animatable<Float, AnimationVector1D>,
    private val palette: NotesPalette,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawScope: ContentDrawScope) {
        // Content is drawn first so the outline sits on top of it.
        drawScope.drawContent()
        val alpha = glow.value
        // At zero no outline is drawn, so an idle glow leaves only the content.
        if (alpha > 0f) {
            with(drawScope) {
                drawRoundRect(
                    color = palette.primary.copy(alpha = alpha),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
    }
}
