/*
 * Releases the place transition state against the given graphics context when the disposable
 * effect is disposed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.GraphicsContext

private class PlaceStateDisposable(
    private val state: PlaceTransitionState,
    private val graphics: GraphicsContext,
) : DisposableEffectResult {
    override fun dispose() {
        state.release(graphics)
    }
}
