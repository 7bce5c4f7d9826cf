/*
 * Delays video media grants until the page shows a sign or a timeout fires, then grants everything
 * held. ask queues give/refuse pairs, heard and the scheduled timer both call release, and drop
 * refuses the queue. Every path leaves ready true, so later asks are granted directly.
 */
package com.alrerix.android.meeting

/** Holds camera requests until the page shows one of [SIGNS] or [holdMs] has passed,
 *  then grants them. Requests without video, or after release, pass untouched;
 *  [drop] refuses whatever is still held. */
class MediaHold(
    private val holdMs: Long,
    private val now: () -> Long,
    private val later: (ms: Long, tick: () -> Unit) -> Unit,
    private val told: (String) -> Unit,
) {
    private var ready = false
    private val held = ArrayList<Pair<() -> Unit, () -> Unit>>()
    private var heldAt = -1L

    /** Releases the held requests once [raw] carries one of the page signs. */
    fun heard(raw: String) {
        if (!ready && SIGNS.any { it in raw }) release("page")
    }

    fun ask(video: Boolean, give: () -> Unit, refuse: () -> Unit) {
        if (ready || !video) {
            give()
            return
        }
        // Only the first held request starts the timer; later ones join it, and elapsed time is
        // measured from the first.
        if (held.isEmpty()) {
            heldAt = now()
            later(holdMs) { release("time") }
        }
        held.add(give to refuse)
    }

    private fun release(why: String) {
        ready = true
        if (held.isNotEmpty()) {
            told("camera held why=$why ms=${now() - heldAt}")
            // The queue is copied and cleared before the callbacks run, so each is called once.
            held.toList().also { held.clear() }.forEach { it.first() }
        }
    }

    fun drop() {
        if (held.isNotEmpty()) told("camera never started page closed ms=${now() - heldAt}")
        held.toList().also { held.clear() }.forEach { it.second() }
        ready = true
    }

    companion object {
        const val HOLD_MS = 2_000L
        private val SIGNS = listOf(
            "\"k\":\"pcs\"", "\"stp\":\"guest\"", "\"stp\":\"name\"",
        )
    }
}
