/*
 * Occupies the pointer-input coroutine by awaiting events forever without reading or consuming
 * them; it ends only when that coroutine is cancelled.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A pointer-input handler that keeps awaiting pointer events and does nothing with them.
 */
internal object AwaitPointerEventHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { while (true) awaitPointerEvent() }
    }
}
