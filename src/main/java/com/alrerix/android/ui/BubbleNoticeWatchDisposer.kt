/*
 * Ends an OverlayPrefs watch when its Compose effect is disposed, passing back the listener held
 * since construction.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

import com.alrerix.android.overlay.OverlayPrefs

// Stops watching the overlay prefs when the effect leaves.
internal class BubbleNoticeWatchDisposer(private val context: Context, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = OverlayPrefs.stopWatching(context, listener)
}
