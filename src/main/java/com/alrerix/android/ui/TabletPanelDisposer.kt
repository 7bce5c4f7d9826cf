/*
 * Decrements the panel state's docked count when its effect is disposed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class TabletPanelDisposer(private val state: TabletPanelState) : DisposableEffectResult {
    override fun dispose() { state.docked -= 1 }
}
