/*
 * Tracks one open sheet's enter animation and scrim and, when Compose forgets it, passes its
 * layers and measures to a SheetGhost that plays the exit. Construction adds the entry to motion's
 * live list and takes its scrim start from motion, and enter then animates progress. onForgotten
 * removes the entry again and lets a newer live entry inherit the scrim before handing the ghost
 * to motion.leave. The layers are released here only when no ghost will take them.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * One open sheet: its enter progress, scrim start, graphics layers and
 * the measures its exit animation needs. When forgotten it hands these
 * over to a [SheetGhost] through [SheetMotion], unless motion is reduced
 * or no panel was measured.
 *
 * [layer] holds the sheet itself, [spot] the captured content behind it,
 * clipped to [spotRect].
 */
class SheetEntry(
    private val motion: SheetMotion?,
    private val graphics: GraphicsContext,
    private val reduced: Boolean,
) : RememberObserver {
    /**
     * Starting at 1 under reduced motion makes the sheet and scrimAlpha read fully open with no
     * animation.
     */
    val progress = Animatable(if (reduced) 1f else 0f)
    /**
     * Comes from motion's takeOverScrim, or 0 when there is no motion or that returns null, and is
     * raised later by a closing older entry.
     */
    var scrimFrom by mutableFloatStateOf(
        if (reduced) 1f else motion?.takeOverScrim() ?: 0f
    )
    val layer: GraphicsLayer = graphics.createGraphicsLayer()
    val spot: GraphicsLayer = graphics.createGraphicsLayer()
    var spotRect = Rect.Zero

    // The entry's place in the opening order.
    private val serial = motion?.nextSerial() ?: 0L

    var color = Color.Transparent
    var area = Rect.Zero
    /**
     * Stays Rect.Zero until a panel is measured, and onForgotten treats that as nothing to
     * animate.
     */
    var panel = Rect.Zero

    init {
        motion?.live?.add(this)
    }

    /** The scrim alpha at the current progress. */
    fun scrimAlpha(): Float = scrimFrom + (1f - scrimFrom) * progress.value

    /**
     * Snaps to open when motion is reduced; otherwise waits until the
     * sheet has been drawn, then animates in.
     */
    suspend fun enter() {
        if (reduced) {
            progress.snapTo(1f)
            return
        }
        awaitDrawn()
        // Runs for 240 ms and slows toward the end.
        progress.animateTo(1f, tween(240, easing = LinearOutSlowInEasing))
    }

    // Closing: hand the measures and the layers over to a ghost that
    // plays the exit.
    override fun onRemembered() = Unit
    override fun onForgotten() {
        motion?.live?.remove(this)
        // No ghost is made in these cases, so nothing else would own the layers and they are freed
        // here.
        if (motion == null || reduced || panel == Rect.Zero) {
            graphics.releaseGraphicsLayer(layer)
            graphics.releaseGraphicsLayer(spot)
            return
        }
        // Example: scrimFrom 0.4 at progress 0.5 gives 0.4 + 0.6 × 0.5 = 0.7, the alpha the ghost
        // starts from.
        val scrimFrom = scrimAlpha()
        // The newest entry opened after this one takes the scrim over.
        val host = motion.live.lastOrNull { it.serial > serial }
        if (host != null) {
            // maxOf keeps the newer entry's scrim from starting below what the closing one showed.
            host.scrimFrom = maxOf(host.scrimFrom, scrimFrom)
        }
        val ghost = SheetGhost(layer, color, area, panel, spot, spotRect, scrimFrom, progress.value)
        ghost.handedOver = host != null
        motion.leave(ghost, graphics)
    }

    /**
     * No ghost is made on abandonment, so the entry leaves the live list and frees both layers at
     * once.
     */
    override fun onAbandoned() {
        motion?.live?.remove(this)
        graphics.releaseGraphicsLayer(layer)
        graphics.releaseGraphicsLayer(spot)
    }
}
