/*
 * Trims the place transition state under system memory pressure and ignores configuration changes.
 */
package com.alrerix.android.ui

import android.content.ComponentCallbacks2
import android.content.res.Configuration

class MemoryTrimCallbacks(
    private val state: PlaceTransitionState,
) : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    override fun onTrimMemory(level: Int) {
        // Running-low and every higher level trim; RUNNING_MODERATE is below this and is skipped.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            state.trim()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        state.trim()
    }
}
