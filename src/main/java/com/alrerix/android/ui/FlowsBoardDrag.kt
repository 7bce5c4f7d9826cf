/*
 * Supports dragging flow cards between board columns. A long press lifts a card. While it is held,
 * each column's list hides that card and shows a placeholder slot at the drop target. The floating
 * copy is drawn from the drag's position, size and lift value. The dashed hole writes its layout
 * coordinates back into the drag, depth measures how far a point sits inside an edge zone, and
 * arrive runs the highlight on a card after it lands.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import kotlinx.coroutines.delay

internal const val FlowHeldTilt = 2.5f
internal val FlowEdgeZone = 56.dp
internal val FlowEdgeSpeed = 1500.dp

/** How long a landed card stays fully marked before the mark fades. */
internal const val FlowArrivalHoldMillis = 450L

/** A column's cards with the held one folded out and the hole, or the settling card, folded in. */
internal fun laneItems(
    cards: List<FlowRecord>,
    lane: Int,
    drag: FlowBoardDrag,
): List<Pair<String, FlowRecord?>> {
    // The held card is left out of every column by id, so it never shows twice.
    val moving = drag.card
    val settled = drag.settled
    val held = moving?.id ?: settled?.card?.id
    val items = cards.filter { it.id != held }.map<FlowRecord, Pair<String, FlowRecord?>> { it.id to it }.toMutableList()
    if (moving != null && drag.targetLane == lane) {
        // The target index is clamped so the insert stays valid. With three items left and
        // targetIndex 5, the slot becomes 3 and the hole goes at the end.
        val slot = drag.targetIndex.coerceIn(0, items.size)
        // A null record marks the slot where the dashed hole is drawn.
        items.add(slot, moving.id to null)
    } else if (
        moving == null
        && settled != null
        && settled.lane == lane
    ) {
        // Once the drag ends, the settling card is put back as a real record at its saved index in
        // its lane.
        val slot = settled.index.coerceIn(0, items.size)
        items.add(slot, settled.card.id to settled.card)
    }
    return items
}

/** Starts a lift on a deliberate hold, never on a scroll or a tap. */
internal suspend fun PointerInputScope.liftOnLongPress(
    drag: FlowBoardDrag,
    coordinates: () -> LayoutCoordinates?,
    lift: (PointerId, Offset, LayoutCoordinates) -> Unit,
) {
    awaitEachGesture {
        // Passing false still catches a press that a scrolling parent has already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        // This returns null if the pointer lifts or the gesture is taken before the timeout, so a
        // tap or a scroll never lifts.
        val capture = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
        // Only one card can be held at a time.
        if (drag.card != null) return@awaitEachGesture
        val root = coordinates() ?: return@awaitEachGesture
        // Detached coordinates are refused before they reach lift.
        if (!root.isAttached) return@awaitEachGesture
        lift(capture.id, capture.position, root)
    }
}

/** How far into an edge zone a point lies: negative near the start, positive near the end, capped at one. */
internal fun depth(
    at: Float,
    length: Float,
    zone: Float,
): Float {
    // A zero or negative length gives no edge push.
    if (length <= 0f) return 0f
    val after = length - zone
    return when {
        // The end zone is checked first. With length 1000, zone 100 and at 950, after is 900 and
        // the result is 0.5.
        at > after -> ((at - after) / zone).coerceAtMost(1f)
        // The cap comes before the negation. At 30 the result is -0.7; at -50 it would be -1.5,
        // capped to -1.
        at < zone -> -(((zone - at) / zone)).coerceAtMost(1f)
        else -> 0f
    }
}

/** The card held above its column, lifted with a small tilt, lightly grown, and shadowed. */
@Composable
internal fun FlowHeldCard(
    drag: FlowBoardDrag,
    content: @Composable (Modifier) -> Unit,
) {
    val density = LocalDensity.current
    // The floating card takes the width measured from the original card.
    val width = with(density) { drag.size.width.toDp() }
    content(
        Modifier.width(width).graphicsLayer {
            // At lift 1 the card is 4% larger, tilted 2.5 degrees and shadowed at 16dp. At 0 it
            // lies flat at drag.at.
            val lift = drag.lift.value
            translationX = drag.at.x
            translationY = drag.at.y
            scaleX = 1f + 0.04f * lift
            scaleY = 1f + 0.04f * lift
            rotationZ = FlowHeldTilt * lift
            shadowElevation = 16.dp.toPx() * lift
            shape = RoundedCornerShape(16.dp)
            clip = false
        },
    )
}

/** The dashed hole where the held card will land; it reports its place to the drag. */
@Composable
internal fun FlowDropHole(drag: FlowBoardDrag) {
    val lime = LocalNotesPalette.current
    val density = LocalDensity.current
    // The hole matches the held card's height, so the column keeps the same extent.
    val height = with(density) { drag.size.height.toDp() }
    Box(
        Modifier.fillMaxWidth()
            .height(height)
            .onGloballyPositioned { drag.hole = it }
            .drawBehind {
                val radius = CornerRadius(16.dp.toPx())
                drawRoundRect(color = lime.primary.copy(alpha = 0.08f), cornerRadius = radius)
                // The outline is a 1.5dp stroke with 6dp dashes and 5dp gaps, drawn over the faint
                // fill.
                drawRoundRect(
                    color = lime.primary.copy(alpha = 0.55f),
                    cornerRadius = radius,
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx()),
                            0f,
                        ),
                    ),
                )
            },
    )
}

/** Marks the change that just landed at full, holds, then eases the mark back to zero. */
internal suspend fun Animatable<Float, *>.arrive(reduced: Boolean) {
    // The mark jumps straight to full before the hold. Reduced motion holds it for 900ms instead
    // of 450.
    snapTo(1f)
    delay(if (reduced) 900L else FlowArrivalHoldMillis)
    animateTo(
        0f,
        motionSpec(reduced, Motion.effectsSlow()),
    )
}
