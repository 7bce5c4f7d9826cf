/*
 * Shows snackbar notices through one shared host and counts how many screens are started, so
 * callers can tell whether the app is in the foreground.
 */
package com.alrerix.android.ui

import androidx.compose.material3.SnackbarHostState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Shared snackbar host for in-app notices, plus a count of the screens currently
 * started so callers can tell whether the app is in the foreground.
 */
internal object InAppNotices {
    val host = SnackbarHostState()
    /**
     * Needed because showSnackbar suspends until the notice is dismissed, so each call gets its
     * own coroutine.
     */
    private val scope = MainScope()
    private val screens = AtomicInteger()

    /** True while any screen that hosts the notice surface is started. */
    val appShown: Boolean get() = screens.get() > 0

    /** Screens call these as they start and stop; the count never drops below zero. */
    fun screenStarted() { screens.incrementAndGet() }
    /**
     * The atomic clamp makes an unmatched stop leave zero rather than minus one.
     */
    fun screenStopped() { screens.updateAndGet { (it - 1).coerceAtLeast(0) } }

    /** A warning is shown in the error style. */
    fun show(message: String, action: String? = null, error: Boolean = false, warning: Boolean = false) {
        scope.launch { host.showSnackbar(NoticeVisuals(message, action, error || warning)) }
    }
}
