/*
 * Runs a long-press drag of a card across a board of lanes and reports the result as either a tap
 * or a drop. liftCard records the card's home slot and where the finger grabbed it. The watch
 * gesture loop then moves the card with that finger and lets other fingers pan the board. It also
 * calls retarget to choose a destination lane and index, and starts auto-scrolling near the edges.
 * On release, a small unmoved lift goes to still. Anything else goes to dropped, and land then
 * flies the card into the placeholder. Lanes register their layout, list state and card order in
 * the internal maps, which retarget and land read.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Drag state shared by a board surface and its lanes/cards. */
@Stable
class FlowBoardDrag(private val scope: CoroutineScope, private val density: Density) {
    /** Called with the card, its home lane and the lane and index it was dropped at. */
    var dropped: (FlowRecord, Int, Int, Int) -> Unit = { _, _, _, _ -> }
    /** A lift that never left the slot is a tap. */
    var still: (FlowRecord, Rect?) -> Unit = { _, _ -> }
    /**
     * Passed to motionSpec for every lift and landing animation.
     */
    var reduced = false
    /**
     * Non-null from liftCard until a tap, a cancel or the end of land, and a second lift is
     * refused while it is set.
     */
    var card by mutableStateOf<FlowRecord?>(null)
        private set
    /**
     * Home slot of the dragged card, or -1 before any lift.
     */
    var fromLane = -1
        private set
    var fromIndex = -1
        private set
    /**
     * Destination slot, rewritten by retarget on every move, scroll and edge step.
     */
    var targetLane by mutableIntStateOf(-1)
        private set
    var targetIndex by mutableIntStateOf(-1)
        private set
    /**
     * Goes from 0 to 1 on lift, animates back to 0 on landing, and snaps to 0 on a tap or cancel.
     */
    val lift = Animatable(0f)
    var size = IntSize.Zero
        private set
    /**
     * True between a drop and the end of land, which makes active false so the gesture loop stops
     * handling input.
     */
    var landing by mutableStateOf(false)
        private set
    /**
     * Set when land finishes and cleared by the next liftCard.
     */
    var settled by mutableStateOf<Settled?>(null)
    var arrived by mutableStateOf<String?>(null)
    /**
     * Top-left of the floating card in board coordinates, always the finger minus the grab offset
     * during the drag.
     */
    var at: Offset by mutableStateOf(Offset.Zero)
        private set
    /**
     * Finger offset inside the card, kept fixed so the card does not jump under the finger.
     */
    private var grab = Offset.Zero
    private var finger = Offset.Zero
    /**
     * Board position where the lift began, compared with the finger to detect a tap.
     */
    private var start = Offset.Zero
    private var pointer: PointerId? = null
    var haptics: HapticFeedback? = null
    var board: LayoutCoordinates? = null
    /**
     * Placeholder slot; its bounds are passed to still and its position is where land aims.
     */
    var hole: LayoutCoordinates? = null

    /** Scrolls the board sideways and returns the distance actually scrolled. */
    var scrollSideways: suspend (Float) -> Float = { 0f }

    internal val lanes = mutableMapOf<Int, LayoutCoordinates>()
    internal val lists = mutableMapOf<Int, LazyListState>()
    internal val order = mutableMapOf<Int, List<String>>()
    /**
     * Per lane, the list row of the first card, added to a card index to get the row to scroll to.
     */
    internal val firstCard = mutableMapOf<Int, Int>()

    /**
     * The single running edge auto-scroll loop, if any.
     */
    private var edge: Job? = null

    /** Brings a lane into view. */
    var showLane: suspend (Int) -> Unit = {}

    val active get() = card != null && !landing

    fun liftCard(
        record: FlowRecord,
        lane: Int,
        index: Int,
        id: PointerId,
        fingerInCard: Offset,
        coordinates: LayoutCoordinates
    ) {
        // Does nothing without an attached board or while another card is lifted.
        val board = board?.takeIf { it.isAttached } ?: return
        if (card != null) return
        val position = board.localPositionOf(coordinates, fingerInCard)
        pointer = id
        grab = fingerInCard
        start = position
        finger = position
        size = coordinates.size
        // For example, a finger at (120, 300) that grabbed the card at (20, 10) puts the card at
        // (100, 290).
        at = finger - grab
        fromLane = lane
        fromIndex = index
        targetLane = lane
        targetIndex = index
        settled = null
        arrived = null
        card = record
        haptics?.performHapticFeedback(HapticFeedbackType.LongPress)
        scope.launch { lift.animateTo(1f, motionSpec(reduced, Motion.spatialFast())) }
    }

    suspend fun PointerInputScope.watch() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before the cards beneath do, and every change is
                // consumed below, so they never see a drag in progress.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (!active) continue
                // Released if no pointer is pressed at all, or later if the dragging pointer is no
                // longer pressed.
                var released = event.changes.none { it.pressed }
                var lost = false
                var scroll = Offset.Zero
                for (change in event.changes) {
                    if (change.id == pointer) {
                        when {
                            change.pressed -> {
                                finger = change.position
                                at = finger - grab
                            }

                            // Someone else consumed our pointer and took the gesture.
                            change.isConsumed -> lost = true

                            else -> released = true
                        }
                    } else if (change.pressed && change.previousPressed) {
                        scroll += change.position - change.previousPosition
                    }
                    change.consume()
                }
                when {
                    // Give up the drag and bring its home lane back into view.
                    lost -> {
                        val home = fromLane
                        cancel()
                        scope.launch { showLane(home) }
                    }

                    else -> {
                        // The pan is negated, so a second finger moving 30 px right scrolls the
                        // board by -30.
                        if (scroll != Offset.Zero) scope.launch { scrollBy(-scroll.x, -scroll.y) }
                        if (released) release() else {
                            retarget()
                            followEdges()
                        }
                    }
                }
            }
        }
    }

    /** Other fingers pan the board sideways and the target lane vertically. */
    private suspend fun scrollBy(sideways: Float, up: Float) {
        // After panning, the finger's place in the content has changed, so the target is
        // recomputed.
        if (sideways != 0f) scrollSideways(sideways)
        if (up != 0f) lists[targetLane]?.scrollBy(up)
        retarget()
    }

    /** How deep the finger sits in the board's side edges and the target lane's top and bottom edges. */
    private fun edges(): Offset {
        val board = board?.takeIf { it.isAttached } ?: return Offset.Zero
        val zone = with(density) { FlowEdgeZone.toPx() }
        val lane = lanes[targetLane]?.takeIf { it.isAttached }
        val sideways = depth(finger.x, board.size.width.toFloat(), zone)
        val up = lane?.let {
            val inLane = it.localPositionOf(board, finger).y
            depth(inLane, it.size.height.toFloat(), zone)
        } ?: 0f
        return Offset(sideways, up)
    }

    private fun followEdges() {
        // Starts a loop only if the finger is in an edge zone and none is running.
        if (edges() == Offset.Zero) return
        if (edge?.isActive == true) return
        edge = scope.launch {
            val speed = with(density) { FlowEdgeSpeed.toPx() }
            var last = withFrameNanos { it }
            while (active) {
                val frame = withFrameNanos { it }
                // Seconds since the last frame, capped at 0.05, so a 16.7 ms frame gives about
                // 0.0167 and a 200 ms stall still moves only 0.05 s worth.
                val step = ((frame - last) / 1_000_000_000f).coerceAtMost(0.05f)
                last = frame
                val pressure = edges()
                if (pressure == Offset.Zero) break
                var moved = 0f
                if (pressure.x != 0f) moved = scrollSideways(pressure.x * speed * step)
                var along = 0f
                if (pressure.y != 0f) {
                    along = lists[targetLane]?.scrollBy(pressure.y * speed * step) ?: 0f
                }
                retarget()
                // Stops once neither scroll moved, as when both lists are at their ends, so the
                // loop does not spin on every frame.
                if (moved == 0f && along == 0f && step > 0f) break
            }
        }
    }

    /**
     * Picks the nearest lane, then the first visible card whose midpoint lies below the finger,
     * skipping the dragged card.
     */
    fun retarget() {
        val board = board?.takeIf { it.isAttached } ?: return
        val lane = laneUnder(board) ?: return
        val coords = lanes[lane] ?: return
        val fingerY = coords.localPositionOf(board, finger).y
        val state = lists[lane]
        val cards = order[lane].orEmpty().filter { it != card?.id }
        val candidates = state?.layoutInfo?.visibleItemsInfo.orEmpty().filter {
            val key = it.key
            key is String && key != card?.id && key in cards
        }
        // With cards [a, b, c], b dragged and the finger above c's midpoint, below is c and the
        // index is 1 among the cards other than b; below all cards, it is 1 + 1 = 2.
        val below = candidates.firstOrNull { fingerY < it.offset + it.size / 2f }
        val index = when {
            below != null -> cards.indexOf(below.key)
            candidates.lastOrNull() != null -> cards.indexOf(candidates.last().key) + 1
            // With no cards visible, the lane keeps its current index, or a newly entered lane
            // gets its end.
            lane == targetLane -> targetIndex.coerceIn(0, cards.size)
            else -> cards.size
        }.coerceIn(0, cards.size)
        targetLane = lane
        targetIndex = index
    }

    /** Picks the attached lane nearest the finger horizontally. */
    private fun laneUnder(board: LayoutCoordinates): Int? {
        var best: Pair<Int, Float>? = null
        for ((lane, coords) in lanes) {
            if (!coords.isAttached) continue
            val at = coords.localPositionOf(board, finger)
            val beyond = when {
                at.x < 0f -> -at.x
                at.x > coords.size.width -> at.x - coords.size.width
                else -> 0f
            }
            if (best == null || beyond < best.second) best = lane to beyond
        }
        return best?.first
    }

    private fun release() {
        val value = card ?: return
        edge?.cancel()
        // A tap needs under 8 dp of travel and an unchanged target slot.
        if ((finger - start).getDistance() < with(density) { 8.dp.toPx() } &&
            targetLane == fromLane &&
            targetIndex == fromIndex
        ) {
            // The bounds are read before card is cleared, while the placeholder is still laid out.
            val placed = hole?.takeIf { it.isAttached }?.boundsInRoot()
            card = null
            scope.launch { lift.snapTo(0f) }
            still(value, placed)
            return
        }
        landing = true
        val lane = targetLane
        val index = targetIndex
        // dropped runs before the flight, with the slot frozen at release.
        dropped(value, fromLane, lane, index)
        scope.launch { land(value, lane, index) }
    }

    /**
     * Runs the lift, the flight and scrolling the target row into view together, and on each frame
     * aims the card at wherever the placeholder now is.
     */
    private suspend fun land(value: FlowRecord, lane: Int, index: Int) {
        val from = at
        val flight = Animatable(0f)
        // Reveal the target slot while the card flies; the flight follows the hole as it moves.
        coroutineScope {
            val visible = launch {
                showLane(lane)
                val state = lists[lane] ?: return@launch
                // For example, a firstCard of 1 and an index of 2 give row 3.
                val row = (firstCard[lane] ?: 0) + index
                val info = state.layoutInfo
                val seen = info.visibleItemsInfo.firstOrNull { it.index == row }
                val placed = seen != null &&
                    seen.offset >= info.viewportStartOffset &&
                    seen.offset + seen.size <= info.viewportEndOffset
                // Scrolls only when the row is not fully inside the viewport, and the -56 dp
                // offset leaves it that far below the top.
                if (!placed) state.animateScrollToItem(row, -with(density) { 56.dp.roundToPx() })
            }
            val fly = launch {
                launch { lift.animateTo(0f, motionSpec(reduced, Motion.landing())) }
                flight.animateTo(1f, motionSpec(reduced, Motion.landing()))
            }
            while (fly.isActive || visible.isActive) {
                withFrameNanos {}
                // If the placeholder cannot be found, the card stays where it was released.
                at = lerp(from, holeAt() ?: from, flight.value)
            }
            at = holeAt() ?: from
        }
        // Reported only after coroutineScope has waited for both the scroll and the flight.
        settled = Settled(value, lane, index)
        arrived = value.id
        card = null
        landing = false
        pointer = null
    }

    /**
     * Returns the placeholder's top-left, or the target lane's top-left without one, in board
     * coordinates.
     */
    private fun holeAt(): Offset? {
        val board = board?.takeIf { it.isAttached } ?: return null
        val target = hole?.takeIf { it.isAttached }
            ?: lanes[targetLane]?.takeIf { it.isAttached }
            ?: return null
        return board.localPositionOf(target, Offset.Zero)
    }

    /**
     * Ends the drag without calling dropped or still, and leaves the target fields as they were.
     */
    fun cancel() {
        edge?.cancel()
        card = null
        landing = false
        pointer = null
        scope.launch { lift.snapTo(0f) }
    }

    data class Settled(val card: FlowRecord, val lane: Int, val index: Int)
}
