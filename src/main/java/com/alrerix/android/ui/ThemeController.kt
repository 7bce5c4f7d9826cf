/*
 * Holds the app's theme mode and skin as Compose state, saved in the "alrerix-theme"
 * preferences. init loads the saved values once; set and setSkin update the state and write the
 * preferences. init and set then push the mode to the system's application night mode on API 31
 * and later. The last applied night value is stored, so the system is called again only when it
 * changes. isLight resolves System mode through systemDark, which code in this module sets.
 */
package com.alrerix.android.ui

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeController {
    /**
     * Compose state, so composables that read it recompose when it changes; only init, set and
     * resetForTest write it.
     */
    var mode by mutableStateOf(ThemeMode.Light)
        private set

    var skin by mutableStateOf(Skin.Original)
        private set

    var systemDark by mutableStateOf(false)
        internal set

    // Set once init has run, so the saved theme is only read the first time.
    private var loaded = false

    /** Loads the saved mode and skin once; later calls do nothing. */
    fun init(context: Context) {
        if (loaded) return
        loaded = true
        val preferences = context.getSharedPreferences("alrerix-theme", Context.MODE_PRIVATE)
        // set stores lowercase names, so "dark" and "system" match here; a missing or unknown
        // value gives Light.
        mode = when (preferences.getString("mode", null)) {
            "dark" -> ThemeMode.Dark
            "system" -> ThemeMode.System
            else -> ThemeMode.Light
        }
        // An unknown or removed skin name falls back to the original skin.
        skin = Skin.entries.firstOrNull { it.name == preferences.getString("skin", null) } ?: Skin.Original
        applyNightMode(context)
    }

    fun set(context: Context, next: ThemeMode) {
        mode = next
        // Mode is saved lowercased, while setSkin saves the skin name as is, which matches how
        // init compares each one.
        context.getSharedPreferences("alrerix-theme", Context.MODE_PRIVATE)
            .edit().putString("mode", next.name.lowercase()).apply()
        applyNightMode(context)
    }

    private fun applyNightMode(context: Context) {
        // The application night mode is only available from Android 12 (API 31).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val night = when (mode) {
            ThemeMode.Dark -> UiModeManager.MODE_NIGHT_YES
            ThemeMode.Light -> UiModeManager.MODE_NIGHT_NO
            ThemeMode.System -> UiModeManager.MODE_NIGHT_AUTO
        }
        // The applied mode is remembered in appliedNight; the system is only
        // asked again when it changes.
        val preferences = context.getSharedPreferences("alrerix-theme", Context.MODE_PRIVATE)
        // For example, Dark maps to MODE_NIGHT_YES; if appliedNight already holds that value,
        // nothing is called. The default of -1 means no value has been applied yet.
        if (preferences.getInt("appliedNight", -1) == night) return
        try {
            nightModeApplier(context, night)
            // Reached only if the applier returns without throwing, so a failed call is never
            // recorded as applied.
            preferences.edit().putInt("appliedNight", night).apply()
        } catch (error: Exception) {
            // A failure is only logged: appliedNight stays untouched, so the
            // next call tries again.
            Log.e("Theme", "Night mode not applied", error)
        }
    }

    /**
     * The default asks UiModeManager. Tests can replace it to record calls without a real system
     * service.
     */
    internal var nightModeApplier: (Context, Int) -> Unit = { context, night ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(night)
        }
    }

    /** Tests only. `loaded` would otherwise keep the first mode a test sets up. */
    internal fun resetForTest() {
        loaded = false
        mode = ThemeMode.Light
        skin = Skin.Original
    }

    fun setSkin(context: Context, next: Skin) {
        skin = next
        // A skin change leaves the night mode alone.
        context.getSharedPreferences("alrerix-theme", Context.MODE_PRIVATE)
            .edit().putString("skin", next.name).apply()
    }

    /**
     * Flips the visible result, so in System mode on a dark phone it picks Light and leaves System
     * mode.
     */
    fun toggle(context: Context) {
        set(context, if (isLight) ThemeMode.Dark else ThemeMode.Light)
    }

    val isLight get() = when (mode) {
        ThemeMode.Light -> true
        ThemeMode.Dark -> false
        // Light exactly when the phone is not dark.
        ThemeMode.System -> !systemDark
    }
}
