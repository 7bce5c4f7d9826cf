/*
 * Forwards a long-press lift to the board drag, along with this card's lane and card index.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.layout.LayoutCoordinates
import com.alrerix.android.flows.FlowRecord

// Lifts the current card at the touch point when the long press fires.
internal class FlowLaneCardLift(
    private val drag: FlowBoardDrag,
    private val laneIndex: Int,
    private val cardIndex: Int,
    private val current: State<FlowRecord>,
) : (PointerId, Offset, LayoutCoordinates) -> Unit {
    override fun invoke(pointer: PointerId, position: Offset, coordinates: LayoutCoordinates) {
        // current.value is read here, not at construction, so the lift uses the latest record even
        // if the card changed after this handler was made.
        drag.liftCard(current.value, laneIndex, cardIndex, pointer, position, coordinates)
    }
}
