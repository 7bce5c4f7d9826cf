/*
 * Writes wall-clock millis into a tick state every second while the capture clock runs.
 */
package com.alrerix.android.overlay

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Ticks once a second while dictating and the capture clock is running.
internal suspend fun tickFigure(
    dictating: CompanionProcess?,
    clock: State<CaptureClock>,
    tick: MutableLongState,
) {
    // dictating is a fixed argument, so it cannot change mid-loop; only since turning null ends a
    // loop that has started.
    while (dictating != null && clock.value.since != null) {
        tick.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
