/*
 * Keeps the latest final stream turns by key and writes their translations into TurnTranslations
 * for the parts of committed turns. apply sets the target and the live map that until, missed and
 * waited read, so it runs first on each update. until finds how far a turn's text can be served
 * before reaching a part still waiting for its stream translation. nextCheck gives the time at
 * which the next such wait runs out.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.LiveTurn

// Feeds translations carried by the live stream into the turns' translations. seenAt
// stamps the first sighting of each stream key, so a part without a stream translation
// waits at most STREAM_GRACE_MS before it is passed over.
private const val STREAM_MAX_KEYS = 2000
private const val STREAM_GRACE_MS = 4000L

class StreamTranslations {
    private var target: String? = null
    private val seenAt = HashMap<String, Long>()
    private var live: Map<String, LiveTurn> = emptyMap()

    /**
     * True when translations.streamed accepted any part's stream translation; seenAt is stamped
     * even when the target is null.
     */
    fun apply(translations: TurnTranslations, turns: List<RoomTurn>, finals: List<LiveTurn>, target: String?, now: Long): Boolean {
        this.target = target
        live = finals.mapNotNull { f -> f.key?.let { it to f } }.toMap()
        for (k in live.keys) if (seenAt[k] == null) seenAt[k] = now
        // Past the cap, first-seen times of keys that are no longer live are dropped; a key that
        // reappears later is stamped again and starts a new grace period.
        if (seenAt.size > STREAM_MAX_KEYS) seenAt.keys.retainAll(live.keys)
        if (target == null) return false
        var streamed = false
        for (turn in turns) for (p in turn.parts) {
            val translation = p.key?.let { live[it] }?.let { translation(it, target) }
            if (translation != null && translations.streamed(turn, p.from, p.to, translation)) streamed = true
        }
        return streamed
    }

    /**
     * Gives the text length that can be shown, which is the whole text when not serving or when
     * there are no parts. For example, with done 5, a keyless part 5..10 and then a part 10..15
     * with a stream translation, it returns 10.
     */
    fun until(translations: TurnTranslations, turn: RoomTurn, serving: Boolean, now: Long): Int {
        if (!serving || turn.parts.isEmpty()) return turn.text.length
        val done = translations.done(turn)
        var end = done
        for (p in turn.parts) {
            if (p.to <= done) continue
            // only parts with no stream translation whose wait has run out are passed over
            val f = p.key?.let { live[it] }
            // A null target stops at the end reached so far.
            val translated = if (f != null) translation(f, this.target ?: return end) else null
            if (translated != null || !waited(p, now)) return end
            end = p.to
        }
        return turn.text.length
    }

    // Whether any item overlaps a part whose stream is translated to the current target.
    fun missed(turns: List<RoomTurn>, items: List<TurnTranslations.Item>): Boolean {
        if (items.isEmpty()) return false
        for (item in items) {
            for (p in turns.firstOrNull { it.id == item.turn }?.parts.orEmpty()) {
                // Spans are half-open, so item 3..8 and part 8..12 do not overlap.
                if (p.from >= item.to || p.to <= item.from) continue
                val f = p.key?.let { live[it] }
                if (f?.translatedTo != null && f.translatedTo == target) return true
            }
        }
        return false
    }

    // The earliest grace expiry still ahead among the untranslated parts, or null when there is none.
    fun nextCheck(translations: TurnTranslations, turns: List<RoomTurn>, now: Long): Long? =
        turns.flatMap { turn -> turn.parts.filter { it.to > translations.done(turn) } }
            .mapNotNull { p -> p.key?.let { seenAt[it] }?.let { it + STREAM_GRACE_MS }?.takeIf { it > now } }
            .minOrNull()

    private fun waited(part: TurnPart, now: Long): Boolean {
        val key = part.key ?: return true // keyless: no stream to wait on
        val f = live[key]
        if (f != null && f.translatedTo != target) return true // the stream is not translated to the target
        // A key with no first sighting on record counts as waited out at once.
        return seenAt[key]?.let { now - it >= STREAM_GRACE_MS } ?: true
    }

    companion object {
        // The stream's translation toward target: its translated text when not blank,
        // or its own text when it is already in the target language.
        fun translation(turn: LiveTurn, target: String): String? {
            // When translatedTo matches, a blank translated text falls back to the stream's own
            // text only if its language is already the target.
            if (turn.translatedTo != target) return null
            return turn.translated?.takeIf { it.isNotBlank() }
                ?: turn.text.takeIf { TurnTranslations.sameLanguage(turn.language, target) }
        }
    }
}
