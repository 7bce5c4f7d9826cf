/*
 * Suspends for motion.durationDefault plus 50 ms, then calls onDismiss; cancelling the coroutine
 * skips the callback.
 */
package zed.rainxch.rikkaui.components.ui.toast

import kotlinx.coroutines.delay
import zed.rainxch.rikkaui.foundation.RikkaMotion

internal suspend fun dismissAfterDelay(motion: RikkaMotion, onDismiss: () -> Unit) {
    delay(motion.durationDefault.toLong() + 50)
    onDismiss()
}
