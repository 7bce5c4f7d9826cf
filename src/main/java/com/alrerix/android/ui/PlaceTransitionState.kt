/*
 * Keeps the state of place-to-place transitions: arrive() finishes any running step, picks a
 * motion, snapshots the live layer and, when moving deeper, pushes that snapshot onto a small
 * stack of places behind. preview, commitBack and settleBack drive the predictive-back progress,
 * and a committed value is handed to the next step that arrive() builds. Snapshots on the stack
 * belong to this class and are recycled when dropped, trimmed or released. release frees the live
 * layer, so it must come last.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density

/**
 * Tracks the current place, the running transition step, the predictive-back
 * progress and a short stack of snapshots of the places behind the current one.
 */
class PlaceTransitionState(graphics: GraphicsContext) {
    /**
     * Back progress saved by commitBack, passed into the next step, then reset to zero by arrive
     * or settleBack.
     */
    private var committed = 0f
    private var depth = 0
    /**
     * Order of the current place; two different non-null orders turn a Through motion into Module.
     */
    private var order: Int? = null
    internal var pendingCommit = false
        private set
    private var place: Any? = null
    internal var reduced = false
    internal var step: PlaceStep? = null
        private set
    internal var density: Density = Density(1f)

    /** Layer the live content is drawn into, used for snapshots. */
    internal val live: GraphicsLayer = graphics.createGraphicsLayer()
    internal val steady = LinkedHashMap<Any, Rect>()

    /** Snapshots of shallower places, keyed by their depth. */
    private val behind = ArrayList<Pair<Int, ImageBitmap>>()
    internal var back by mutableFloatStateOf(0f)
    internal var backEdge by mutableStateOf(0)
    internal var windowOffset: Offset = Offset.Zero

    /** Starts the transition to [next] and makes it the current place. */
    internal fun arrive(next: Any?, nextDepth: Int, nextOrder: Int? = null): PlaceStep {
        val prior = step
        prior?.finish()
        // An opening origin counts only when going deeper, and a closing origin, looked up from
        // the previous place, only when going shallower.
        val opening = PlaceOrigins.forOpening(next)?.takeIf { nextDepth > depth }
        val closing = PlaceOrigins.forClosing(place)?.takeIf { nextDepth < depth }
        val order = order
        var motion = placeMotion(
            reduced, prior == null, depth, nextDepth,
            opening != null, closing != null, committed > 0f,
        )
        // Example: moving from order 2 to order 1 as Through becomes Module with direction -1,
        // because 1 <= 2.
        if (motion == PlaceMotion.Through && order != null && nextOrder != null && order != nextOrder) {
            motion = PlaceMotion.Module
        }
        // None motion takes no snapshot, so keep is false and nothing is pushed behind.
        val outgoing = if (motion == PlaceMotion.None) null else snapshot(live, density)
        // A snapshot is kept on the stack only when moving deeper; the step receives the negation
        // of this flag.
        val keep = outgoing != null && nextDepth > depth
        val origin = opening ?: closing
        // Origin bounds are in window coordinates, and subtracting windowOffset makes them local
        // to this content.
        val from = origin?.let { Rect(it.bounds.topLeft - windowOffset, it.bounds.size) to it.corner }
        val direction = if (motion == PlaceMotion.Module) {
            if (requireNotNull(nextOrder) <= requireNotNull(order)) -1f else 1f
        } else if (nextDepth < depth) {
            -1f
        } else {
            1f
        }
        val created = PlaceStep(
            motion, outgoing, !keep, direction,
            from?.first, from?.second ?: 0f, committed, backEdge,
        )
        // Runs before the push so that the stack holds only places shallower than the next one;
        // going from depth 2 to 1 drops entries at depth 1 or more.
        dropBehind(nextDepth)
        if (keep) {
            behind.add(depth to requireNotNull(outgoing))
            // Evicts the oldest entries first: with three kept and a fourth added, index 0 is
            // recycled.
            while (behind.size > MaxBehind) {
                recycle(behind.removeAt(0).second)
            }
        }
        if (closing != null) {
            PlaceOrigins.clear()
        }
        committed = 0f
        pendingCommit = false
        back = 0f
        step = created
        place = next
        depth = nextDepth
        this.order = nextOrder
        return created
    }

    /** Drops and recycles snapshots at depth [from] or deeper. */
    private fun dropBehind(from: Int) {
        val gone = behind.filter { it.first >= from }
        behind.removeAll(gone)
        gone.forEach { recycle(it.second) }
    }

    /** Recycles every snapshot except the one the current step still shows. */
    internal fun trim() {
        val current = step?.outgoing
        // Compares by identity, so only the exact bitmap the step is showing survives.
        val gone = behind.filter { it.second !== current }
        behind.removeAll(gone)
        gone.forEach { recycle(it.second) }
    }

    /** The nearest snapshot of a place shallower than the current one. */
    internal fun behindNow(): ImageBitmap? = behind.lastOrNull { it.first < depth }?.second

    /**
     * Ignored under reduced motion, at the root depth 0, or while a step is still running.
     */
    internal fun preview(progress: Float, edge: Int) {
        if (reduced || depth == 0) return
        if (step?.running == true) return
        backEdge = edge
        back = progress
    }

    internal fun commitBack() {
        committed = back
        pendingCommit = true
    }

    /** Animates a cancelled back gesture back to rest. */
    internal suspend fun settleBack() {
        // Cleared before animating so that a later arrive does not reuse progress from the
        // cancelled gesture.
        committed = 0f
        pendingCommit = false
        animate(back, 0f, animationSpec = Motion.spatialFast()) { value, _ ->
            back = value
        }
    }

    internal fun release(graphics: GraphicsContext) {
        step?.finish()
        // Int.MIN_VALUE matches every depth, so every snapshot is recycled.
        dropBehind(Int.MIN_VALUE)
        graphics.releaseGraphicsLayer(live)
    }

    companion object {
        /** Most snapshots kept behind the current place. */
        const val MaxBehind = 3
    }
}
