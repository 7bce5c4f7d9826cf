/*
 * Lets a Compose DisposableEffect detach a lifecycle observer; it must be given the same lifecycle
 * and observer instance that were added.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** removes the lifecycle observer when the effect is disposed */
class MeetingStartPhoneDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
