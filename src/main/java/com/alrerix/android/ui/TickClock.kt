/*
 * Drives a live clock. With a fixed time the tick is never written, so callers keep using that
 * fixed value.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Updates the tick with the current time once per second. Skipped when a fixed time is given. */
private suspend fun CoroutineScope.tickClock(fixedNow: Long?, tick: MutableLongState) {
    if (fixedNow != null) return
    // The loop ends only when its coroutine is cancelled, which delay observes.
    while (true) {
        tick.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
