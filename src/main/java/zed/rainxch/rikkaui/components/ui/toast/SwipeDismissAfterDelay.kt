/*
 * Waits motion.durationDefault plus 50 ms, then calls onDismiss; SwipeModifierHandler launches it
 * once a swipe hides the toast.
 */
package zed.rainxch.rikkaui.components.ui.toast

import kotlinx.coroutines.delay
import zed.rainxch.rikkaui.foundation.RikkaMotion

internal suspend fun swipeDismissAfterDelay(motion: RikkaMotion, onDismiss: () -> Unit) {
    delay(motion.durationDefault.toLong() + 50)
    onDismiss()
}
