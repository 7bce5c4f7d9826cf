/*
 * Compose calls dispose when the effect leaves composition or restarts on new keys, and this
 * removes the lifecycle observer so it stops receiving lifecycle events.
 */
package com.alrerix.android.overlay

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class CompanionObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
