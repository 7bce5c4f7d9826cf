/*
 * Keeps the current look as Compose state, so readers recompose when it changes. init loads the
 * saved choice. set updates the state and persists the new look. With available false, look stays
 * at RecommendedLook.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the current look. The in-app switch stays off unless [available]
 * is set; then the chosen look is kept in shared preferences.
 */
object LookSwitch {
    /**
     * When `true`, the `d`/`c` switch works and the saved look is read back.
     */
    internal var available = false

    /**
     * Starts at RecommendedLook, and only init and set change it.
     */
    var look by mutableStateOf(startLook())
        private set

    /** With [available] off, it only re-states the recommended one. */
    fun init(context: Context) {
        if (!available) {
            look = RecommendedLook
            return
        }
        val prefs = context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(THEME_KEY, null)
        // A missing saved name, an unknown one, or Clasica's falls back to the start look.
        look = SwitchableLooks.find { it.name == saved } ?: startLook()
    }

    fun set(context: Context, next: WaLook) {
        // Clasica, or any call while the switch is off, leaves both state and preferences
        // untouched.
        if (!available || next !in SwitchableLooks) return
        look = next
        context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
            .edit().putString(THEME_KEY, next.name).apply()
    }

    // Every start opens on the recommended look.
    private fun startLook(): WaLook {
        for (look in SwitchableLooks) {
        }
        return RecommendedLook
    }

    private const val THEME_PREFS = "alrerix-theme"
    private const val THEME_KEY = "look"
}
