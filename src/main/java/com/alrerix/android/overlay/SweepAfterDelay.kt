/*
 * Waits 31 seconds, then queues sweepStale on the runtime's shared queue.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.delay

// Barrido demorado de procesos vencidos, encolado tras la espera.
internal suspend fun CompanionRuntime.sweepAfterDelay() {
    delay(31_000L)
    queue.submit { sweepStale() }
}
