/*
 * Animates the swipe offset back to zero with a tween lasting motion.durationDefault ms,
 * suspending until done or until another animateTo or snapTo interrupts it.
 */
package zed.rainxch.rikkaui.components.ui.toast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import zed.rainxch.rikkaui.foundation.RikkaMotion

internal suspend fun resetSwipeOffset(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    motion: RikkaMotion,
) {
    swipeOffset.animateTo(0f, tween(motion.durationDefault))
}
