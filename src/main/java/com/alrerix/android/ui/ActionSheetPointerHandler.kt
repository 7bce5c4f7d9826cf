/*
 * Entry point for pointerInput: it opens an event scope and runs the consume-everything loop until
 * the scope is cancelled.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer input handler for the action sheet: consume every pointer event. */
internal suspend fun PointerInputScope.actionSheetPointerHandler() {
    awaitPointerEventScope {
        consumeActionSheetPointers()
    }
}
