/*
 * Cancels the board drag when its Compose disposable effect is disposed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class FlowBoardDragDisposable(
    private val drag: FlowBoardDrag,
) : DisposableEffectResult {
    override fun dispose() {
        drag.cancel()
    }
}
