/*
 * Decides, for the whole process, whether the companion bubble is on screen. AlrerixApp calls
 * watch once: from then on the host counts the app's started activities (to know when the app
 * itself is in front), follows the enable switch and the companion state, and calls refresh,
 * which shows or hides the one CompanionBubble. With the accessibility service connected the
 * service's focus reading decides; without it the hidden flag kept here does, through
 * BubbleVisibility.visibleWithoutService.
 */
package com.alrerix.android.overlay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.system.SystemEntry
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Shows or hides the companion bubble as the app, the switch and the focus change. */
object BubbleHost {
    private const val PREFS = "alrerix-bubble-host"
    private const val HIDDEN = "hidden"

    private val main = Handler(Looper.getMainLooper())
    private val scope = MainScope()
    private var bubble: CompanionBubble? = null
    private var watched = false
    private var started = 0
    /** Kept strongly: SharedPreferences holds its listeners only weakly. */
    private var enabledWatch: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /** True while any activity of this app is started. */
    @Volatile
    var ownAppInFront = false
        private set

    /** Starts following the app's activities, the enable switch and the companion state. */
    fun watch(app: Application) {
        if (watched) return
        watched = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started += 1
                ownAppInFront = true
                refresh(app)
            }

            override fun onActivityStopped(activity: Activity) {
                started = (started - 1).coerceAtLeast(0)
                ownAppInFront = started > 0
                refresh(app)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        enabledWatch = OverlayPrefs.watchEnabled(app) { refresh(app) }
        scope.launch { CompanionRuntime.get(app).state.collect { refresh(app) } }
        refresh(app)
    }

    /** Whether the person hid the bubble (it then shows only while something runs). */
    fun hidden(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(HIDDEN, false)

    fun setHidden(context: Context, hidden: Boolean) {
        check(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(HIDDEN, hidden).commit())
        SystemEntry.refreshNotice(context)
        refresh(context)
    }

    /** Shows or hides the bubble to match the current state; runs on the main thread. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { refresh(app) }
            return
        }
        try {
            val runtime = CompanionRuntime.get(app)
            val on = OverlayPrefs.isEnabled(app) && OverlayPrefs.hasConsent(app) && CaptureRuntime.owner(app) != null
            if (!on) {
                bubble?.destroy()
                bubble = null
                return
            }
            val service = FieldFocusAccessibilityService.instance
            val processes = runtime.state.value.processes
            val show = Settings.canDrawOverlays(app) && (
                service?.visible ?: BubbleVisibility.visibleWithoutService(
                    hidden = hidden(app),
                    ownAppInFront = ownAppInFront,
                    practice = BubblePractice.active,
                    active = runtime.busy(),
                    listening = BubbleVisibility.listening(processes, OverlayDictationService::holds),
                )
                )
            if (show) {
                val current = bubble ?: CompanionBubble(app, runtime, CaptureRuntime.get(app).store).also { bubble = it }
                current.render(runtime.state.value)
            } else {
                bubble?.hide()
            }
        } catch (e: Exception) {
            TechLog.e("companion", "bubble not refreshed", e)
        }
    }
}
