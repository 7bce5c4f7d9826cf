/*
 * Tracks sheet entries and animates dismissed sheets out as snapshot ghosts. leave() adds a ghost
 * to an observable list and fades its time to zero in the given scope. When that job finishes, it
 * removes the ghost and releases both of its graphics layers.
 */
package com.alrerix.android.ui

import android.view.View
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns the tracked source entries, the serial counter, the ghosts in flight, and the root's origin.
 */
internal class SheetMotion(internal val view: View, private val scope: CoroutineScope) {
    internal val live = mutableListOf<SheetEntry>()
    internal val ghosts = mutableStateListOf<SheetGhost>()
    private var serial = 0L
    internal var origin by mutableStateOf(Offset.Zero)

    /**
     * Pre-increments, so the first serial is 1.
     */
    internal fun nextSerial() = ++serial

    /** A ghost being dismissed hands over the scrim it was showing. */
    internal fun takeOverScrim(): Float = ghosts.lastOrNull { !it.handedOver }?.let { ghost ->
        ghost.handedOver = true
        // Each ghost hands over its scrim at most once; with none left the result is 0.
        ghost.scrimNow()
    } ?: 0f

    /**
     * Fade the snapshot from wherever the interruption left it; the fade takes at most 180 ms, scaled
     * by how open the ghost still was. Its layers are released once the fade ends.
     */
    internal fun leave(ghost: SheetGhost, graphics: GraphicsContext) {
        ghosts += ghost
        scope.launch {
            // Duration example: scrim 0.5 and panel 0.8 give 144 ms, while a fully closed ghost is
            // clamped to 1 ms.
            ghost.time.animateTo(
                0f,
                tween(
                    (180f * maxOf(ghost.scrim, ghost.panel)).toInt().coerceAtLeast(1),
                    easing = FastOutLinearInEasing,
                ),
            )
        }.invokeOnCompletion {
            // Completion handlers also run on cancellation, so layers are freed either way.
            ghosts -= ghost
            graphics.releaseGraphicsLayer(ghost.layer)
            graphics.releaseGraphicsLayer(ghost.spot)
        }
    }
}
