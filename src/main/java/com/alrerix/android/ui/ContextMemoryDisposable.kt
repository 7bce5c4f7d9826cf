/*
 * Unregisters the memory trim callbacks from this context on dispose, so trimming stops once the
 * effect leaves.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class ContextMemoryDisposable(
    private val context: Context,
    private val memory: MemoryTrimCallbacks,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterComponentCallbacks(memory)
    }
}
