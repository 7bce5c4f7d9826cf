/*
 * Keeps a short-lived marker in private shared preferences that names the permission the setup
 * guide awaits. The guide is reopened when that permission is reported granted within ten minutes.
 * For the overlay permission, watchOverlay registers an app-op listener, which polls
 * canDrawOverlays a few times and then calls granted itself. The single watcher is held in this
 * object, so each new watch replaces the previous one, and stopWatching releases it.
 */
package com.alrerix.android.permissions

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

/**
 * Brings the bubble setup guide back once the permission it sent the user to
 * has been granted.
 */
object SetupReturn {
    private const val PREFS = "guided-permissions"
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000.
     */
    private const val WINDOW_MS = 10 * 60 * 1000L

    fun awaiting(context: Context, permission: GuidedPermission) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("setup-awaiting", permission.name)
            .putLong("setup-awaiting-at", System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("setup-awaiting")
            .remove("setup-awaiting-at")
            .apply()
    }

    fun granted(context: Context, permission: GuidedPermission) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val waiting = preferences.getString("setup-awaiting", null)
        // With no stored time the default 0 makes the age enormous, so a missing marker is never
        // fresh.
        val fresh = System.currentTimeMillis() - preferences.getLong("setup-awaiting-at", 0L) < WINDOW_MS
        if (waiting != permission.name || !fresh) return
        // The marker is cleared before launching, so one awaiting call reopens the guide at most
        // once, even if the launch fails.
        clear(context)
        try {
            context.startActivity(
                BubbleSetupActivity.intent(context).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
            )
        } catch (error: Exception) {
            Log.w("BubbleSetup", "Could not bring the guide back", error)
        }
    }

    private var watcher: android.app.AppOpsManager.OnOpChangedListener? = null

    /**
     * Watches the overlay app-op of this package so a grant made in Settings
     * is noticed without a callback from the settings screen.
     */
    fun watchOverlay(context: Context) {
        // Drops any earlier listener first so only one stays registered.
        stopWatching(context)
        val app = context.applicationContext
        val listener = android.app.AppOpsManager.OnOpChangedListener { _, pkg ->
            if (pkg == app.packageName) confirmOverlay(app, 7)
        }
        try {
            app.getSystemService(android.app.AppOpsManager::class.java)!!
                .startWatchingMode(
                    android.app.AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    app.packageName,
                    listener,
                )
            watcher = listener
        } catch (error: Exception) {
            // Watching is optional; a failure must not crash the caller.
            Log.w("BubbleSetup", "Overlay changes cannot be watched", error)
        }
    }

    private fun confirmOverlay(app: Context, attempts: Int) {
        // The app-op can notify before Settings.canDrawOverlays reflects the
        // change, so check again a limited number of times.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        handler.postDelayed({
            if (Settings.canDrawOverlays(app)) {
                stopWatching(app)
                granted(app, GuidedPermission.OVERLAY)
            } else if (attempts > 1) {
                confirmOverlay(app, attempts - 1)
            }
        }, 300L)
    }

    fun stopWatching(context: Context) {
        val current = watcher ?: return
        try {
            context.applicationContext.getSystemService(android.app.AppOpsManager::class.java)!!
                .stopWatchingMode(current)
        } catch (_: Exception) {
            // Best effort; the watcher is dropped either way.
        }
        watcher = null
    }
}
