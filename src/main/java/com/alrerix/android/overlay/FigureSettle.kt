/*
 * Writes wall-clock millis into a state, then writes them once more after 1600 ms when the insert
 * was recent.
 */
package com.alrerix.android.overlay

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Refreshes the clock, and once more after a short wait while the insert is still recent.
internal suspend fun settleFigure(
    now: MutableLongState,
    inserted: State<Long>,
) {
    now.longValue = System.currentTimeMillis()
    // For example, an insert 400 ms ago gives 400 < 1600, so one delayed refresh follows.
    if (now.longValue - inserted.value < 1600L) {
        delay(1600L)
        now.longValue = System.currentTimeMillis()
    }
}
