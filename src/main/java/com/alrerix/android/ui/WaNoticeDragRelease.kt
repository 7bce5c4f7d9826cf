/*
 * Settles a notice drag on release: beyond the threshold either way it dismisses, otherwise it
 * animates back to zero.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal suspend fun waNoticeDragRelease(
    drag: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    reduced: Boolean,
    pointerInput: PointerInputScope,
    dismissDelegate: State<(() -> Unit)?>,
) {
    if (abs(drag.value) > threshold) {
        if (!reduced) {
            // Slides on by one full width in the drag's direction; e.g. value 120 with width 400
            // animates to 520, skipped under reduced motion.
            drag.animateTo(
                drag.value + if (drag.value > 0f) pointerInput.size.width else -pointerInput.size.width,
                Motion.leave(),
            )
        }
        dismissDelegate.value?.invoke()
    } else {
        drag.animateTo(0f, motionSpec(reduced, Motion.spatial()))
    }
}
