/*
 * Plays a card's arrival glow, then releases the board drag's arrived marker.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Runs the arrival glow, then clears the drag's arrived marker if it still
// points at this card.
internal class FlowLaneArrival(
    private val glow: Animatable<Float, AnimationVector1D>,
    private val reduced: Boolean,
    private val drag: FlowBoardDrag,
    private val cardId: String,
) {
    suspend operator fun invoke() {
        glow.arrive(reduced)
        // Comparing first keeps a newer arrival on another card from being cleared.
        if (drag.arrived == cardId) drag.arrived = null
    }
}
