/*
 * Rebuilds one side's meeting transcript as a list of speaker turns, fed either by a growing live
 * text string or by final utterances with a running total. Both paths share the turn list, the
 * lastEnded flag and the id counter. A turn stays open for the same speaker until a fragment ends
 * with a sentence mark. Feeding finals after live text discards the text-built turns, and every
 * call trims to MAX_TURNS and returns a copied list.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.LiveTurn

/**
 * The meeting text buffer for one side, folding the incoming transcription back into
 * whole turns. Each call gets the latest side text, and only the fragment beyond what
 * was already seen is taken, appended to the current turn unless it has already ended,
 * where a fresh turn opens.
 */
class MeetingText {
    /**
     * Count of final utterances already folded in; only the finals path reads or moves it.
     */
    private var counted = 0
    private val turns = ArrayList<RoomTurn>()
    private var seen = ""
    private var lastEnded = true
    private var nextId = 1L

    /**
     * The latest side text, whole and told against the last delivered: extend the
     * owning turn, or start over when the text no longer continues what was seen.
     * Returns the transcript so far.
     */
    fun update(text: String, othersDb: Float, micDb: Float, clock: String): List<RoomTurn> {
        val full = text.trim()
        // Text that is shorter or changes the earlier prefix is treated as a new transcript, so
        // the old turns are dropped instead of appended to.
        if (full.length < seen.length || !full.startsWith(seen)) {
            if (turns.isNotEmpty()) cut = true
            turns.clear(); seen = ""; lastEnded = true
        }
        // For example, seen "Hi there" and text "Hi there, Ann." give the delta ", Ann.".
        val delta = full.substring(seen.length).trim()
        seen = full
        if (delta.isEmpty()) return turns.toList()

        // The side is chosen by level alone, so a tie counts as the other side.
        val mine = micDb > othersDb
        val last = turns.lastOrNull()
        if (last != null && last.mine == mine && !lastEnded) {
            // Same voice, mid-phrase: extend the turn in place as a fresh object.
            turns[turns.lastIndex] = last.copy(text = last.text + " " + delta)
        } else {
            turns.add(RoomTurn(mine, delta, clock, id = nextId++))
        }
        lastEnded = delta.last() in ENDS
        trim()
        return turns.toList()
    }

    /**
     * Set once turns were dropped: finals skipped past the retained tail, a restart
     * discarding a carried transcript, or the oldest turns trimmed away.
     */
    var cut = false
        private set

    /**
     * Accumulate the FINAL utterances new since the cursor, told by the absolute [total]
     * (utterances ever received). A total under the cursor discards the carried
     * transcript and starts counting from zero again.
     */
    fun update(
        finals: List<LiveTurn>,
        othersDb: Float,
        micDb: Float,
        clock: String,
        total: Int = finals.size,
    ): List<RoomTurn> {
        // Live-text state is wiped before finals are counted, so the two feeds never mix in one
        // transcript.
        if (seen.isNotEmpty()) { turns.clear(); seen = ""; counted = 0; lastEnded = true }
        if (total < counted) {
            if (turns.isNotEmpty()) cut = true
            turns.clear(); counted = 0; lastEnded = true
        }
        // The retained tail can only show as much as it holds: a burst past it raises the cut.
        if (total - counted > finals.size) cut = true
        // With counted 5, total 9 and three finals held, cut is raised and only those three are
        // taken.
        val fresh = finals.takeLast(minOf(total - counted, finals.size))
        for (f in fresh) {
            // Channel 0 is always mine and channel 1 never is; any other channel falls back to
            // comparing levels.
            val mine = f.channel == 0 || (f.channel != 1 && micDb > othersDb)
            val last = turns.lastOrNull()
            if (last != null && last.mine == mine && !lastEnded) {
                // Same speaker's continuing thought: one turn, several parts.
                val off = last.text.length + 1
                // The new part's offsets skip the joining space, so "Hello" plus "there." places
                // the part at 6 to 12.
                turns[turns.lastIndex] = last.copy(
                    text = last.text + " " + f.text,
                    parts = last.parts + TurnPart(off, off + f.text.length, f.key),
                )
            } else {
                turns.add(
                    RoomTurn(mine, f.text, clock, id = nextId++,
                        parts = listOf(TurnPart(0, f.text.length, f.key)))
                )
            }
            lastEnded = f.text.last() in ENDS
        }
        counted = total
        trim()
        return turns.toList()
    }

    /**
     * Drops the oldest turns so at most MAX_TURNS remain, and raises cut whenever any are dropped.
     */
    private fun trim() {
        if (turns.size <= MAX_TURNS) return
        turns.subList(0, turns.size - MAX_TURNS).clear()
        cut = true
    }

    companion object {
        const val MAX_TURNS = 200
        private val ENDS = charArrayOf('.', '?', '!', '…')

        /** The trailing phrase of live text, cut at the last sentence mark. */
        fun lastPhrase(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            val core = t.trimEnd { it in ENDS }
            // "Hi there. How are you?" strips to "Hi there. How are you", where the last mark is
            // at 8, so "How are you?" is returned with its trailing mark kept.
            val cut = core.indexOfLast { it in ENDS } + 1
            return t.substring(cut).trim()
        }
    }
}
