/*
 * The cleanup result of a disposable effect: it unregisters the touch exploration listener, doing
 * nothing if the manager is null.
 */
package com.alrerix.android.ui

import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.DisposableEffectResult

class TouchExplorationDisposer(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
