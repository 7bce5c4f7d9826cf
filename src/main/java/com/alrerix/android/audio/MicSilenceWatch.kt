/*
 * Takes a level and a non-zero flag for each capture packet and keeps a list of silence stretches.
 * A stretch opens while the microphone seems dead and closes when sound returns or finish is
 * called. sample applies one of two rule sets, chosen by meeting, and exposes the outcome through
 * alert, plus quiet for dictations. stretches and openSince let callers persist or time the
 * stretch in progress.
 */
package com.alrerix.android.audio

/**
 * Records the stretches of a capture in which the microphone seems to hear
 * nothing.
 *
 * Meetings run two clocks: no non-zero sample at all for [SILENT_MS] before
 * anything was heard, and, when presencial, a level at or below
 * [FLOOR_DBFS] for [PRESENCIAL_QUIET_MS]. Dictations are flagged while no
 * level has reached [VOICE_DBFS] since the start.
 */
class MicSilenceWatch(
    private val meeting: Boolean,
    private val startMs: Long,
    /** Whether the low-level clock runs as well; defaults to [meeting]. */
    private val presencial: Boolean = meeting,
) {
    data class Stretch(val startMs: Long, val endMs: Long?)

    private val stretches = ArrayList<Stretch>()
    private var signal = false

    // Meetings: whether any non-zero sample arrived, and since when all
    // samples have been zero.
    private var heard = false
    /**
     * Both meeting clocks start at construction, so a capture that is silent from its first packet
     * is timed from startMs.
     */
    private var silentSince: Long? = startMs

    // Dictations: whether the level ever reached VOICE_DBFS.
    private var voiced = false

    // Meetings: since when the level has stayed at or below FLOOR_DBFS.
    private var quietSince: Long? = startMs
    /**
     * True exactly while the last stretch in the list is still open.
     */
    private var flagged = false

    var quiet = false
        private set
    var alert = false
        private set

    /** Returns true when the visible status changed. */
    fun sample(atMs: Long, dbfs: Double, anyNonZero: Boolean): Boolean {
        val before = alert
        if (!meeting) {
            val priorMuffled = quiet
            if (anyNonZero) signal = true
            if (dbfs >= VOICE_DBFS) voiced = true
            // Once any non-zero sample arrived, allow longer before flagging.
            val bar = if (signal) QUIET_MS else SILENT_MS
            // Example: with no non-zero sample by 10 s the take is flagged from startMs. If the
            // first non-zero sample then comes at 12 s, the bar rises to 15 s and the stretch
            // closes at 12 s.
            val silent = !voiced && (atMs - startMs) >= bar
            // A change in whether any signal has been seen also closes the stretch, so that it
            // reopens from the current time with quiet matching the new state.
            if (flagged && (!silent || priorMuffled != signal)) close(atMs)
            if (silent && !flagged) {
                open(if (stretches.isEmpty()) startMs else atMs)
                quiet = signal
            }
            alert = flagged
            if (!flagged) quiet = false
            return alert != before || quiet != priorMuffled
        }
        when {
            anyNonZero -> { heard = true; silentSince = null }
            silentSince == null -> silentSince = atMs
        }
        when {
            dbfs > FLOOR_DBFS -> quietSince = null
            quietSince == null -> quietSince = atMs
        }
        val silent = silentSince
        val quefue = quietSince
        // Once any non-zero sample has arrived, muted can never be true again, and only the
        // presencial clock can still flag the meeting.
        val muted = !heard && silent != null && atMs - silent >= SILENT_MS
        val stillQuiet =
            presencial && quefue != null && atMs - quefue >= PRESENCIAL_QUIET_MS
        when {
            !(muted || stillQuiet) -> close(atMs)
            // The stretch is back-dated to when the silence began, and the all-zero clock is
            // preferred when both conditions hold.
            !flagged -> open(if (muted) requireNotNull(silent) else requireNotNull(quefue))
        }
        alert = flagged
        // For meetings, only alert changes are reported, and quiet stays false.
        return alert != before
    }

    /** Closes a stretch that is still open. */
    fun finish(atMs: Long) = close(atMs)

    fun stretches(): List<Stretch> = stretches.toList()

    /** Start of the stretch that is still open, if any. */
    fun openSince(): Long? =
        stretches.lastOrNull()?.takeIf { it.endMs == null }?.startMs

    private fun open(from: Long) {
        flagged = true
        stretches += Stretch(from, null)
    }

    private fun close(atMs: Long) {
        if (flagged) stretches[stretches.lastIndex] = stretches.last().copy(endMs = atMs)
        flagged = false
    }

    companion object {
        const val SILENT_MS = 10_000L

        const val QUIET_MS = 15_000L

        const val PRESENCIAL_QUIET_MS = 60_000L

        const val VOICE_DBFS = -35.0

        const val FLOOR_DBFS = -75.0
    }
}
