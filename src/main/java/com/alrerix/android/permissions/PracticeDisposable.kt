/*
 * Cleanup for a Compose DisposableEffect: when the effect leaves, it unregisters the lifecycle
 * observer and turns practicing off through setPracticing.
 */
package com.alrerix.android.permissions

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PracticeDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        setPracticing(context, false)
    }
}
