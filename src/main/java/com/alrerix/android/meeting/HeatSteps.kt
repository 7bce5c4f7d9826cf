/*
 * Turns a stream of thermal levels into a damped step from 0 to 3. Callers pass each reading with
 * its timestamp to update and act when it returns true.
 */
package com.alrerix.android.meeting

/**
 * Maps thermal levels onto a 0..[MAX] step ladder, climbing at once and
 * descending one step at a time.
 */
class HeatSteps(private val coolMs: Long = 60_000L) {
    /** Current ladder step, 0...3. */
    var step: Int = 0
        private set
    private var coolerSince = -1L

    /**
     * Feed one thermal level. Returns whether the step changed — climbs apply
     * immediately, descents one step per [coolMs] of cooler readings.
     */
    fun update(thermal: Int, now: Long): Boolean {
        val wanted = of(thermal)
        if (wanted > step) {
            step = wanted
            coolerSince = -1L
            return true
        }
        if (wanted == step) {
            coolerSince = -1L
            return false
        }
        // The cooling timer starts at the first cooler reading and is reset by any reading at or
        // above the current step.
        if (coolerSince < 0) coolerSince = now
        if (now - coolerSince < coolMs) return false
        step -= 1
        // With coolMs 60000 and readings of 0 at each of these times, step 3 drops to 2 at t=60000
        // and the timer restarts there. The step reaches 0 at t=180000.
        coolerSince = if (wanted >= step) -1L else now
        return true
    }

    companion object {
        const val MAX = 3

        fun of(thermal: Int): Int = when {
            thermal >= 4 -> 3
            thermal >= 3 -> 2
            thermal >= 2 -> 1
            else -> 0
        }
    }
}
