/*
 * Shifts the swipe offset by one drag delta instantly, with no animation, cancelling any reset
 * animation still running.
 */
package zed.rainxch.rikkaui.components.ui.toast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
) {
    swipeOffset.snapTo(swipeOffset.value + dragAmount)
}
