/*
 * Holds one shared Compose state flag, so any composable reading on recomposes when start or stop
 * flips it.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide in-memory "there is a live capture" flag that any composition can observe.
 */
object CapturePulse {
    /** True while a capture is running. Default false. */
    var on by mutableStateOf(false)
        /**
         * Only start and stop can change it.
         */
        private set

    /** A capture started. */
    fun start() { on = true }

    /** The capture stopped. */
    fun stop() { on = false }
}
