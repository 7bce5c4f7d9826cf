/*
 * Suspends until the first pointer down, then stores its uptime and closes the guide.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitGuideClose(state: GraphState, closeGuide: () -> Unit) {
    // The Initial pass sees the down before child handlers, and requireUnconsumed = false accepts
    // it even if already consumed.
    val event = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Records the time of the first touch, then closes the guide.
    state.guideClosedAt = event.uptimeMillis
    closeGuide()
}
