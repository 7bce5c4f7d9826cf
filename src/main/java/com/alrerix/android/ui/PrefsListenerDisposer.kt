/*
 * Removes a listener when the composition disposes the effect, which must be passed the same
 * listener instance that was registered, or SharedPreferences removes nothing.
 */
package com.alrerix.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffect result that unregisters a prefs listener when the effect
 * leaves the composition.
 */
class PrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
