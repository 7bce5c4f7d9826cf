/*
 * Runs the long-press lift for a lane card, passing the board drag, a lazy reader of the captured
 * coordinates, and a callback that lifts the card.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.alrerix.android.flows.FlowRecord

// Long-press a card to lift it for dragging.
internal class FlowLaneDragGesture(
    private val drag: FlowBoardDrag,
    private val placed: Array<LayoutCoordinates?>,
    private val laneIndex: Int,
    private val cardIndex: Int,
    private val current: State<FlowRecord>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The slot is read through a lambda, so it yields whatever was captured at the moment
        // liftOnLongPress reads it. current.value is likewise read only when the lift fires.
        liftOnLongPress(
            drag,
            { placed[0] },
            { card, position, coordinates ->
                drag.liftCard(current.value, laneIndex, cardIndex, card, position, coordinates)
            },
        )
    }
}
