/*
 * Decides when to raise a live reminder for a silence episode, which is identified by its start
 * time: nothing before LONG_MS, then a reminder at once, then none more often than every
 * REPEAT_MS.
 */
package com.alrerix.android.audio

/**
 * Turns a silence episode into a live reminder, repeated at most every
 * [REPEAT_MS] while the episode lasts.
 */
class MicSilenceReminder {
    /** The episode being counted; a new start begins a new escalation. */
    private var episode: Long? = null
    private var lastMs: Long? = null

    /** Whole minutes of the episode so far; 0 below the threshold. */
    fun minutes(atMs: Long, sinceMs: Long?): Long =
        if (sinceMs != null && atMs - sinceMs >= LONG_MS) (atMs - sinceMs) / 60_000 else 0

    /** Whether a live reminder should be notified right now. */
    fun remind(atMs: Long, sinceMs: Long?): Boolean {
        // A changed or cleared start counts as a new episode, so the previous episode's timing
        // cannot hold back its first reminder.
        if (sinceMs != episode) {
            episode = sinceMs
            lastMs = null
        }
        if (minutes(atMs, sinceMs) == 0L) return false
        val last = lastMs
        // With an episode starting at 0, this gives true at 180000, false at 500000 and true again
        // at 780000.
        if (last != null && atMs - last < REPEAT_MS) return false
        lastMs = atMs
        return true
    }

    companion object {
        /** Three minutes of silence before the first reminder. */
        const val LONG_MS = 180_000L

        /** Ten minutes between repeated reminders. */
        const val REPEAT_MS = 600_000L
    }
}
