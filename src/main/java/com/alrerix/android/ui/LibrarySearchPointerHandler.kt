/*
 * Supplies a pointer input handler whose suspend invoke returns at once, without awaiting or
 * reading any pointer event.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler that does nothing with the input it receives. */
private object LibrarySearchPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
    }
}
