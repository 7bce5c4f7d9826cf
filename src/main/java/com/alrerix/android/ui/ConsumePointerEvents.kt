/*
 * Provides one shared handler value that pointer-input modifiers can reuse.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Swallows every pointer event so touches don't reach the content underneath.
internal val ConsumePointerEvents: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Only cancellation of the pointer-input coroutine ends this loop.
        while (true) {
            val event = awaitPointerEvent()
            for (change in event.changes) {
                change.consume()
            }
        }
    }
}
