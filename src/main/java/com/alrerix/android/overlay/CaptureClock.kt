package com.alrerix.android.overlay

/** Capture time: [recorded] banks the completed segments, [since] (epoch ms, null while stopped)
 *  marks the running one. [at] uses the wall-clock delta, so backgrounded time still counts. */
data class CaptureClock(
    val recorded: Long = 0L,
    val since: Long? = null,
) {
    fun at(now: Long): Long = recorded + (since?.let { now - it } ?: 0L)

    /** Freeze the running segment into [recorded] and stop the clock. */
    fun stopped(now: Long = System.currentTimeMillis()): CaptureClock =
        CaptureClock(recorded = at(now), since = null)
}
