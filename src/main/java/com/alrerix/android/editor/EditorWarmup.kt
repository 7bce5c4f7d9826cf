/*
 * Keeps at most one pre-built EditorWebView for one Activity, created after an early WebView
 * start-up finishes on a background executor. A generation counter ties each start-up callback to
 * the prepare call that launched it. Both clear and take bump the counter, so a callback arriving
 * later sees a mismatch and builds nothing. take hands the waiting view only to the same context
 * and otherwise builds a fresh one, and release drops the prepared view when its Activity goes
 * away.
 */
package com.alrerix.android.editor

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpConfig
import java.util.concurrent.Executors

/**
 * Starts the WebView early and prepares one EditorWebView for an Activity so
 * opening a note can reuse it.
 */
object EditorWarmup {
    private var owner: Activity? = null
    private var waiting: EditorWebView? = null
    private var generation = 0

    fun prepare(activity: Activity) {
        // Calling prepare again for the same Activity does nothing; a different Activity first
        // discards the previous warmup.
        if (owner === activity) return
        clear()
        owner = activity
        val forThisActivity = generation
        val executor = Executors.newSingleThreadExecutor()
        try {
            WebViewCompat.startUpWebView(
                activity.applicationContext,
                WebViewStartUpConfig.Builder(executor).build(),
            ) {
                // The executor serves only this start-up, so it is shut down once the callback
                // fires.
                executor.shutdown()
                activity.runOnUiThread {
                    if (
                        forThisActivity != generation ||
                            owner !== activity ||
                            activity.isDestroyed ||
                            activity.isFinishing
                    ) {
                        return@runOnUiThread
                    }
                    try {
                        waiting = EditorWebView(activity)
                    } catch (error: Exception) {
                        Log.e("EditorWarmup", "Cannot prepare the editor", error)
                    }
                }
            }
        } catch (error: Exception) {
            executor.shutdown()
            Log.e("EditorWarmup", "Cannot start WebView early", error)
        }
    }

    fun take(context: Context): EditorWebView {
        // Taking from the owning Activity cancels a warmup still in progress.
        if (owner === context) generation++
        val ready = waiting?.takeIf { it.context === context }
        if (ready != null) waiting = null
        return ready ?: EditorWebView(context)
    }

    fun release(activity: Activity) {
        if (owner === activity) clear()
    }

    private fun clear() {
        generation++
        waiting?.destroy()
        waiting = null
        owner = null
    }
}
