/*
 * Blocks pointer input for a subtree by consuming every change on the Initial pass, so descendants
 * only see consumed events.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes every PointerEvent on the Initial (outer-first) pass, before any
 * child had a chance to handle it.
 */
private object InertPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer-input coroutine is cancelled.
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial)
                    .changes.forEach { it.consume() }
            }
        }
    }
}
