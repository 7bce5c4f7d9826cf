/*
 * Returned from a DisposableEffect so that the observer added to the lifecycle is detached when
 * the effect leaves composition or its keys change.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer on dispose. */
class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
