/*
 * Drives swipe-to-dismiss for a toast: horizontal drag deltas add up in a shared Animatable
 * offset, and on release the handler either hides the toast and calls onDismiss after a delay, or
 * animates the offset back to zero. Every offset change runs as a coroutine in swipeScope, so the
 * gesture callbacks never suspend. The caller owns visible and swipeOffset and reads them to
 * render the toast.
 */
package zed.rainxch.rikkaui.components.ui.toast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zed.rainxch.rikkaui.foundation.RikkaMotion
import kotlin.math.abs

/**
 * [PointerInputEventHandler] that handles horizontal swipe-to-dismiss gestures.
 */
internal class SwipeModifierHandler(
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val swipeScope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val motion: RikkaMotion,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                // Dismiss once swiped far enough, otherwise snap back
                if (abs(swipeOffset.value) > 150f) {
                    // The check uses abs, so the limit is 150 in either direction: an offset of
                    // -200 dismisses, while 120 snaps back. visible drops at once, and onDismiss
                    // follows only after the delay.
                    visible.value = false
                    swipeScope.launch { swipeDismissAfterDelay(motion, onDismiss) }
                } else {
                    swipeScope.launch { resetSwipeOffset(swipeOffset, motion) }
                }
            },
            onHorizontalDrag = { _, dragAmount ->
                swipeScope.launch { dragSwipeOffset(swipeOffset, dragAmount) }
            },
        )
    }
}
