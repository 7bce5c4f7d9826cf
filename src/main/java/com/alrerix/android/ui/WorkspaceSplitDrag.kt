/*
 * Converts horizontal drag pixels into a change of the shared split fraction, ignoring vertical
 * motion.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Moves the split with horizontal drags, clamped so neither pane collapses.
 */
private class WorkspaceSplitDrag(
    private val dragSpan: Float,
    private val split: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With dragSpan 1000, a 50-pixel rightward drag moves 0.50 to 0.55; each change is
        // consumed so other handlers skip it.
        detectDragGestures(
            onDrag = { change, drag ->
                change.consume()
                split.floatValue =
                    (split.floatValue + drag.x / dragSpan).coerceIn(0.25f, 0.75f)
            },
        )
    }
}
