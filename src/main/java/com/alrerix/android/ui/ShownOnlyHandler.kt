/*
 * Endless pointer loop that ends only when its pointer-input coroutine is cancelled.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pointer handler that awaits every pointer event forever and consumes none. */
val ShownOnlyHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) awaitPointerEvent()
    }
}
