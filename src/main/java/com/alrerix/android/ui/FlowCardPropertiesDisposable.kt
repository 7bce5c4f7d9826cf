/*
 * Runs when the Compose effect is disposed, so a card left on tab 1 reopens on tab 3.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

/** When the effect is disposed while card tab 1 is shown, switches the card to tab 3. */
internal class FlowCardPropertiesDisposable(private val s: FlowsState) : DisposableEffectResult {

    override fun dispose() {
        // Any tab other than 1 is left unchanged.
        if (s.cardTab == 1) s.cardTab = 3
    }
}
