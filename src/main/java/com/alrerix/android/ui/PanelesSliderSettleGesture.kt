/*
 * Calls settle each time the last pressed pointer lifts. It reads events on the Final pass, after
 * other handlers, and consumes nothing.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Fires on release regardless of slop/move. */
internal suspend fun AwaitPointerEventScope.awaitSettleGesture(settle: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        val changes = event.changes
        // A release counts when some pointer was down before this event and none is down now.
        if (changes.any { it.previousPressed } && changes.none { it.pressed }) {
            settle()
        }
    }
}
