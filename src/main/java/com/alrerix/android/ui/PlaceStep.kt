/*
 * Pairs a motion kind with an Animatable progress from 0 to 1 and the bitmap of the outgoing
 * frame. run drives progress to 1, and finish drops the bitmap, passing it to recycle only when
 * the step owns it.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap

/** One animating Place: the frame it leaves and the progress driving it. */
internal class PlaceStep(
    val kind: PlaceMotion,
    outgoing: ImageBitmap?,
    private val owns: Boolean,
    val direction: Float,
    val origin: Rect?,
    val corner: Float,
    val fromBack: Float,
    val edge: Int,
) {
    var outgoing: ImageBitmap? = outgoing
        private set
    /**
     * None starts at 1, so running is false and run returns at once.
     */
    val progress = Animatable(if (kind == PlaceMotion.None) 1f else 0f)

    val running: Boolean get() = kind != PlaceMotion.None && progress.value < 1f

    /** Animates progress to 1 and releases the outgoing frame once it has settled. */
    suspend fun run() {
        if (kind == PlaceMotion.None) return
        try {
            val spec = if (kind == PlaceMotion.BackCommit) Motion.effects<Float>() else Motion.spatial()
            progress.animateTo(1f, animationSpec = spec)
        } finally {
            // Only a settled transition releases its outgoing frame; an interrupted one keeps it.
            if (progress.value >= 1f) finish()
        }
    }

    fun finish() {
        // Clears outgoing before recycling, so a second finish call does nothing.
        val bitmap = outgoing ?: return
        outgoing = null
        if (owns) recycle(bitmap)
    }
}
