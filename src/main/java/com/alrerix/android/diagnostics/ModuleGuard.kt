/*
 * Keeps a failure thrown on the main thread from ending the process by posting a task that runs
 * Looper.loop inside a try block and restarts it after each recovered failure. Callers set current
 * around a module's drawing and must call attach with an activity before anything is caught.
 * recover asks recoverable, which reads current and the shared recent timestamps, and only then
 * needs a live activity. It then stores a Failure in Compose state and recreates that activity.
 */
package com.alrerix.android.diagnostics

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.lang.ref.WeakReference
import kotlin.collections.ArrayDeque

/**
 * Keeps a failure while drawing a module from ending the application.
 *
 * Only a failure that can have arisen while drawing a module is caught; the activity is then
 * recreated and the failure recorded. Every other failure goes on unchanged, and repeated
 * failures within a minute are no longer caught so that they cannot cause a loop.
 */
object ModuleGuard {
    /** Module whose content is currently being drawn, or null outside a module. */
    @Volatile var current: Int? = null

    /**
     * Held weakly so the guard does not keep a destroyed activity alive; each attach replaces it.
     */
    private var activity: WeakReference<Activity>? = null
    private var installed = false
    /**
     * Elapsed-realtime stamps of recent recoveries, oldest first; only recoverable prunes and
     * appends to it.
     */
    private val recent = ArrayDeque<Long>()

    var failure: Failure? by mutableStateOf(null)

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
        // Only the first attach installs the loop; later calls just swap the activity.
        if (installed) return
        installed = true
        // Runs the main loop inside our own handler so that failures thrown while drawing can be
        // caught here; anything not recovered is thrown on.
        Handler(Looper.getMainLooper()).post {
            while (true) {
                try {
                    // Returns only when the looper quits, which ends the posted task normally.
                    Looper.loop()
                    return@post
                } catch (error: Exception) {
                    // Only Exception is caught, so an Error always propagates; after a recovered
                    // failure the while loop re-enters Looper.loop so messages keep being
                    // processed.
                    if (!recover(error)) throw error
                }
            }
        }
    }

    /** Drops the recorded failure. */
    fun clear() {
        failure = null
    }

    private fun recover(error: Exception): Boolean {
        if (!recoverable(error, current, recent, SystemClock.elapsedRealtime())) return false
        // With no live, unfinished activity there is nothing to recreate, so the failure is
        // rethrown.
        val machine = activity?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return false
        val module = requireNotNull(current)
        TechLog.e("module", "module $module failed while drawing", error)
        // Gives, for example, "IllegalStateException: bad state", or just the class name when the
        // message is null.
        failure = Failure(module, "${error.javaClass.simpleName}${error.message?.let { ": $it" } ?: ""}")
        machine.recreate()
        return true
    }

    /**
     * Only a failure raised from Compose code while a module is set, and at most twice within a
     * minute, is treated as recoverable.
     */
    internal fun recoverable(
        error: Throwable,
        module: Int?,
        history: ArrayDeque<Long>,
        now: Long,
    ): Boolean {
        module ?: return false
        // Only the thrown exception's own frames are checked, not those of its causes.
        val inDrawing = error.stackTrace.any { it.className.startsWith("androidx.compose.") }
        if (!inDrawing) return false
        // Example: history [10_000, 40_000], now 65_000: neither entry is over 60 s old, size is
        // 2, so the result is false and nothing is appended.
        while (history.isNotEmpty() && now - history.first() > 60_000) history.removeFirst()
        if (history.size >= 2) return false
        history.addLast(now)
        return true
    }

    data class Failure(val module: Int, val message: String)
}
