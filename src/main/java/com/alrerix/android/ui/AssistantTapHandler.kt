/*
 * Pointer input handler that runs tap detection with an empty handler, so taps on the element are
 * detected but lead to no action.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object AssistantTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
