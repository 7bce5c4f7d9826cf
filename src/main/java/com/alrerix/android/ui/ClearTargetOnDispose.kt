/*
 * Disposal clears state.target only if the captured before value was null; otherwise target is
 * left untouched.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

class ClearTargetOnDispose(
    private val before: String?,
    private val state: CaptureViewState,
) : DisposableEffectResult {
    override fun dispose() {
        if (before == null) state.target = null
    }
}
