/*
 * Turns raw touches on a graph view into taps, double taps, long-press holds, node drags, pans,
 * pinches and two-finger taps. Each gesture runs a small phase machine that starts at
 * GraphTouch.Pending. Moving past the touch slop turns it into a node drag or a pan, a second
 * finger turns it into a pinch, and the long-press timeout turns it into a hold. Pan and zoom
 * write straight into the shared GraphState. Other outcomes go to the callbacks, with positions
 * divided by density, and every node drag ends with one drag call whose flag is true.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlin.math.hypot

/**
 * hit picks the node id under a point and grab says whether that node may be dragged, so only
 * points where both agree start a node drag; onMenu returns true when it opened a menu for the
 * held node.
 */
fun Modifier.graphGestures(state: GraphState, motion: () -> GraphCameraMotion, hit: (Offset) -> Int?, grab: (Offset) -> Int? = hit, nodeAt: (Int) -> Offset?, onTouch: () -> Unit, onTap: (Int?) -> Unit, onDoubleTap: (Offset) -> Unit, onTwoFingerTap: (Offset) -> Unit, onGrab: () -> Unit, drag: (Int, Offset, Boolean) -> Unit, onMenu: (Int, Offset) -> Boolean = { _, _ -> false }, onMenuCancel: () -> Unit = {}): Modifier = pointerInput(Unit) {
    // These two live outside awaitEachGesture, so they carry the previous tap across gestures for
    // double-tap detection.
    var lastTap = 0L
    var lastTapAt = Offset.Zero
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Any running camera motion halts as soon as a finger lands.
        motion().stop()
        // When this down has the same uptime as state.guideClosedAt, it is the touch that closed
        // the guide, so it opens no menu and fires no tap.
        val touchedClosedProfile = down.uptimeMillis == state.guideClosedAt
        onTouch()
        val first = hit(down.position / density)
        // targetNode stays null when grab disagrees with hit, and then moving past the slop pans
        // instead of dragging.
        val targetNode = first?.takeIf { grab(down.position / density) == it }
        // Only a touch that starts on a node can become a long-press hold.
        var holdCandidate = first != null
        val tracker = VelocityTracker()
        tracker.addPointerInputChange(down)
        var phase = GraphTouch.Pending
        var suppressTap = false
        var travel = Offset.Zero
        var point = Offset.Zero
        var panDistance = 0f
        var pinchCenter = Offset.Zero
        val touchSlop = viewConfiguration.touchSlop
        val holdDelay = viewConfiguration.longPressTimeoutMillis
        // This is cleared once a pinch starts, which turns off hold timing and rules out single or
        // double taps for the rest of the gesture.
        var everyPointerWasDown = true
        var wasDragging = false
        var maxPointers = 1
        var pointers = 1

        // Switches the gesture into dragging the node under the finger, if it has a position.
        fun beginNode(id: Int?): Boolean {
            if (id == null) return false
            val start = nodeAt(id) ?: return false
            if (suppressTap) {
                suppressTap = false
                onMenuCancel()
            }
            phase = GraphTouch.Node
            // Travel in pixels becomes graph units by dividing by density and scale, e.g. 30 px at
            // density 3 and scale 2 shifts the node 5 units.
            point = start + travel / density / state.scale
            drag(id, point, false)
            return true
        }
        try {
            while (true) {
                // While a node may still be held, wait for the next event only until the long-press timeout runs out.
                val event = if (phase == GraphTouch.Pending && holdCandidate && everyPointerWasDown) withTimeoutOrNull((holdDelay - (currentEvent.changes.first().uptimeMillis - down.uptimeMillis)).coerceAtLeast(1L)) { awaitPointerEvent() } else awaitPointerEvent()
                // A null event means the hold timeout elapsed with no pointer event.
                if (event == null) {
                    // first is non-null here because holdCandidate requires it; a node without a
                    // position drops the hold and later waits run without a timeout.
                    if (nodeAt(first!!) == null) {
                        holdCandidate = false
                        continue
                    }
                    phase = GraphTouch.Held
                    travel = Offset.Zero
                    // A menu that opened sets suppressTap, so a later drag or pinch calls
                    // onMenuCancel.
                    if (!touchedClosedProfile && onMenu(first, down.position)) {
                        suppressTap = true
                        onGrab()
                    }
                } else {
                    val active = event.changes.filter { it.pressed }
                    if (active.isNotEmpty()) {
                        // Whenever the pointer count changes, velocity samples are discarded so a
                        // later fling does not mix motion from different finger counts.
                        if (active.size != pointers) {
                            pointers = active.size
                            maxPointers = maxOf(maxPointers, pointers)
                            tracker.resetTracking()
                        }
                        // A second finger switches to pinch unless a node drag is already under
                        // way.
                        if (active.size > 1 && phase != GraphTouch.Node) {
                            if (suppressTap) {
                                suppressTap = false
                                onMenuCancel()
                            }
                            phase = GraphTouch.Pinch
                            everyPointerWasDown = false
                        }
                        when (phase) {
                            GraphTouch.Pending -> {
                                travel += active.first().positionChange()
                                val distance = travel.getDistance()
                                if (distance > touchSlop) {
                                    active.forEach { it.consume() }
                                    if (targetNode == null || !beginNode(first)) {
                                        phase = GraphTouch.Pan
                                        panDistance += distance
                                        // Only the movement beyond the slop pans, so the view does
                                        // not jump: with 20 px of travel and a slop of 8, the
                                        // offset moves 20 × 12/20 = 12 px.
                                        state.offset += travel * ((distance - touchSlop) / distance) / density
                                        state.moved = true
                                    }
                                }
                            }
                            GraphTouch.Pan, GraphTouch.Pinch -> {
                                if (active.size > 1) {
                                    val zoom = event.calculateZoom()
                                    pinchCenter = event.calculateCentroid(true)
                                    state.offset += event.calculatePan() / density
                                    if (zoom != 1f) state.zoom(zoom, pinchCenter / density)
                                } else {
                                    state.offset += active.first().positionChange() / density
                                    tracker.addPointerInputChange(active.first())
                                }
                                state.moved = true
                                active.forEach { panDistance += it.positionChange().getDistance() }
                                // Only changes that actually moved are consumed.
                                event.changes.forEach { if (it.positionChange() != Offset.Zero) it.consume() }
                            }
                            GraphTouch.Held -> {
                                travel += active.first().positionChange()
                                event.changes.forEach { it.consume() }
                                // A held node becomes a drag once the finger moves past the slop;
                                // if beginNode fails, the phase stays Held.
                                if (travel.getDistance() > touchSlop) beginNode(targetNode)
                            }
                            GraphTouch.Node -> {
                                point += active.first().positionChange() / density / state.scale
                                drag(first!!, point, false)
                                event.changes.forEach { it.consume() }
                            }
                        }
                    } else {
                        // No pressed pointers means the last finger lifted.
                        val final = currentEvent.changes.first()
                        val consumed = final.isConsumed
                        when (phase) {
                            // A tap needs a single-finger gesture, an unconsumed release, a touch
                            // that did not close the guide, and a press shorter than the hold
                            // delay.
                            GraphTouch.Pending -> if (!everyPointerWasDown || consumed || touchedClosedProfile) Unit else if (final.uptimeMillis - down.uptimeMillis >= holdDelay) Unit else {
                                val tapped = down.position
                                // It counts as a double tap when it comes within the double-tap
                                // timeout of the last tap and lands within 48 dp of it, measured
                                // in pixels as 48 × density.
                                if (final.uptimeMillis - lastTap < viewConfiguration.doubleTapTimeoutMillis && hypot((tapped.x - lastTapAt.x).toDouble(), (tapped.y - lastTapAt.y).toDouble()).toFloat() < 48f * density) {
                                    // Clearing lastTap keeps a third quick tap from counting as
                                    // another double tap.
                                    lastTap = 0L
                                    onDoubleTap(tapped / density)
                                } else {
                                    lastTap = final.uptimeMillis
                                    lastTapAt = tapped
                                    onTap(first)
                                }
                            }
                            // A fling happens only if the gesture ended with a single finger.
                            GraphTouch.Pan -> if (pointers <= 1 && !consumed) motion().fling(tracker.calculateVelocity().let { Offset(it.x, it.y) })
                            // A two-finger tap needs no more than two fingers, total movement
                            // under the slop and a duration under the hold delay; otherwise this
                            // case falls back to a fling.
                            GraphTouch.Pinch -> if (!consumed && maxPointers == 2 && panDistance < touchSlop && final.uptimeMillis - down.uptimeMillis < holdDelay) onTwoFingerTap(pinchCenter / density) else if (pointers <= 1 && !consumed) motion().fling(tracker.calculateVelocity().let { Offset(it.x, it.y) })
                            GraphTouch.Held -> if (consumed && suppressTap) onMenuCancel()
                            GraphTouch.Node -> {
                                // Marking the final call here keeps the finally block from
                                // repeating it.
                                wasDragging = true
                                drag(first!!, point, true)
                            }
                        }
                        return@awaitEachGesture
                    }
                }
            }
        } finally {
            // A node drag that ends without a release still gets its final drag call.
            if (phase == GraphTouch.Node && !wasDragging) drag(first!!, point, true)
        }
    }
}
