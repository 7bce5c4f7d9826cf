/*
 * Keeps per-turn progress of translating room turn text. pending picks the unsent slices of turns,
 * sent advances each turn's send mark, and then arrived or failed settles the result. streamed
 * accepts translations that come outside a batch. The turns map is the shared state, and pending
 * moves no mark itself, so callers must report taken items through sent before asking again or the
 * same text comes back. retarget wipes all progress, and band and shown read the stored pieces
 * back for display.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.LiveMeetingStream

/**
 * Tracks, per room turn, how much of its text has been sent for translation
 * and which translated pieces have come back, so no text is sent twice.
 */
class TurnTranslations {

    /**
     * pieces holds translated ranges in the order they were recorded, done marks the end of
     * translated text, and failed keeps sent at or above done.
     */
    private class Covered(
        val pieces: MutableList<Pair<IntRange, String>> = mutableListOf(),
        var done: Int = 0,
        /* End of the text already sent for translation. */
        var sent: Int = 0,
    )

    data class Item(val turn: Long, val from: Int, val to: Int, val source: String)

    var target: String? = null
        private set

    /* Bumped on every retarget */
    var epoch = 0
        private set

    private val turns = HashMap<Long, Covered>()

    fun retarget(code: String?) {
        target = code
        // A changed epoch tells anyone holding the old value that all progress was reset.
        epoch++
        /* Progress made for the old target no longer applies */
        turns.clear()
    }

    /**
     * Next pieces of turn text to send for translation, in turn order.
     *
     * The last turn is skipped unless [steady]. Stops after [maxItems] items,
     * before the batch would exceed [maxChars], or after a turn that was only
     * partly taken.
     */
    fun pending(
        list: List<RoomTurn>,
        steady: Boolean,
        maxChars: Int = BATCH_CHARS,
        maxItems: Int = Int.MAX_VALUE,
        /** how far into each turn's text may be sent */
        until: (RoomTurn) -> Int = { it.text.length },
    ): List<Item> {
        if (target == null) return emptyList()
        val out = ArrayList<Item>()
        var chars = 0
        list.forEachIndexed { i, turn ->
            /* The last turn is still changing unless steady */
            if (i == list.lastIndex && !steady) return@forEachIndexed
            val cursor = this.turns.getOrPut(turn.id) { Covered() }
            /* Text shorter than what was sent: start the turn over */
            if (cursor.sent > turn.text.length) {
                cursor.pieces.clear(); cursor.done = 0; cursor.sent = 0
            }
            /* Only the unsent part, up to the caller's limit */
            val ceiling = until(turn).coerceIn(cursor.sent, turn.text.length)
            val text = turn.text.substring(cursor.sent, ceiling)
            if (text.isBlank()) return@forEachIndexed
            if (out.size >= maxItems) return out
            /* Keep the batch within maxChars */
            if (out.isNotEmpty() && chars + text.length > maxChars) return out
            /* A piece longer than one request is cut further still */
            val piece = LiveTranslations.split(text, maxChars).first()
            // indexOf finds where the piece starts inside the slice, so edge is an offset into the
            // whole turn text. The item's from stays at sent, so any leading blanks that were
            // skipped are still covered.
            val at = cursor.sent + text.indexOf(piece)
            // Example: text "Hi there. " (10 chars), sent 0 and piece "Hi there." give edge 9; the
            // trimmed length is 9, so to becomes 10 and the trailing blank is never offered again.
            val edge = at + piece.length
            /* A piece reaching the trimmed end covers the whole turn */
            out += Item(turn.id, cursor.sent, if (edge >= turn.text.trimEnd().length) turn.text.length else edge, piece)
            // Counts only the piece, not the whole slice, toward maxChars.
            chars += piece.length
            /* Only part of the turn was taken: stop here */
            if (edge < cursor.sent + text.trimEnd().length) return out
        }
        return out
    }

    fun sent(items: List<Item>) {
        // Creates progress for unknown turns; pass the items from the last pending call here
        // before calling pending again.
        items.forEach { turns.getOrPut(it.turn) { Covered() }.sent = it.to }
    }

    /**
     * Example: sent 40, done 20 and a failed item from 25 give sent 25; a failed item from 10 is
     * held at done, 20.
     */
    fun failed(items: List<Item>) {
        /* Never roll back past what has already arrived */
        items.forEach { turns[it.turn]?.let { c -> c.sent = minOf(c.sent, it.from).coerceAtLeast(c.done) } }
    }

    /* How far the turn's text is translated; 0 if unknown or the text shrank */
    fun done(turn: RoomTurn): Int =
        turns[turn.id]?.takeIf { it.done <= turn.text.length }?.done ?: 0

    /**
     * Records a streamed translation of [from, to) of the turn. A piece for
     * the same range is replaced; a new one is only taken when it directly
     * follows the translated part and nothing is in flight. Returns whether
     * anything changed.
     */
    fun streamed(turn: RoomTurn, from: Int, to: Int, text: String): Boolean {
        val said = text.trim()
        // A range past the current text is refused.
        if (said.isEmpty() || to > turn.text.length) return false
        val cursor = turns.getOrPut(turn.id) { Covered() }
        /* Text shorter than what was sent: start the turn over */
        if (cursor.sent > turn.text.length) {
            cursor.pieces.clear(); cursor.done = 0; cursor.sent = 0
        }
        /* A piece for the same range is replaced */
        val edge = from until to
        val held = cursor.pieces.indexOfFirst { it.first == edge }
        if (held >= 0) {
            if (cursor.pieces[held].second == said) return false
            cursor.pieces[held] = edge to said
            return true
        }
        // Refused while a batch is out (sent ahead of done) or when the range starts inside
        // translated text, so pieces stay in text order.
        if (cursor.sent != cursor.done || cursor.done > from) return false
        /* The piece begins where translated words end, blanks aside */
        if (turn.text.substring(cursor.done, from).isNotBlank()) return false
        cursor.pieces += edge to said
        // Both marks move together so pending will not offer this range again.
        cursor.done = to
        cursor.sent = to
        return true
    }

    fun arrived(item: Item, text: String) {
        val cursor = turns.getOrPut(item.turn) { Covered() }
        // The piece is appended in arrival order, and done takes this item's end.
        cursor.pieces += (item.from until item.to) to text.trim()
        cursor.done = item.to
    }

    /* Translation of the pieces covering [line], the end of the last turn, once that end is translated */
    fun band(last: RoomTurn?, line: String): String? {
        if (last == null || line.isBlank()) return null
        val cursor = turns[last.id] ?: return null
        val edge = last.text.trimEnd()
        if (!edge.endsWith(line.trim()) || cursor.done < edge.length) return null
        // Example: "Good morning all" with line "all" gives from 13; a piece over [0,12) ends at
        // 11 and is dropped, while [12,16) ends at 15 and is kept.
        val from = edge.length - line.trim().length
        return cursor.pieces
            .filter { it.first.last >= from }
            .joinToString(" ") { it.second }
            .ifBlank { null }
    }

    /** Translated pieces followed by the untranslated tail; null if nothing is translated. */
    fun shown(turn: RoomTurn): String? {
        // Null when nothing is translated or the text has shrunk below done.
        val cursor = turns[turn.id]?.takeIf { it.pieces.isNotEmpty() && it.done <= turn.text.length } ?: return null
        val tail = turn.text.substring(cursor.done).trim()
        val written = cursor.pieces.joinToString(" ") { it.second }
        // Example: piece "Hola" for [0,5) of "Hello world" leaves tail "world", giving "Hola
        // world".
        return (written + if (tail.isEmpty()) "" else " $tail").trim()
    }

    companion object {
        /**
         * Default character cap for one pending batch.
         */
        const val BATCH_CHARS = 4_000

        const val STREAM_WAIT_MS = 4_000L
        const val GAP_MS = 6_000L

        fun sameLanguage(source: String?, target: String?): Boolean =
            LiveMeetingStream.sameLanguage(source, target)

        /** Splits a batch answer into one line per item, or null if the counts differ */
        fun answers(items: List<Item>, translated: String): List<String>? {
            if (translated.isBlank()) return null
            // A single item takes the whole answer, with line breaks folded into spaces.
            if (items.size == 1) return listOf(translated.replace(Regex("""\s*\n\s*"""), " ").trim())
            val lines = translated.trim().split('\n').map(String::trim).filter(String::isNotEmpty)
            // Blank lines are dropped before counting, and any mismatch gives null because lines
            // cannot be matched to items.
            return lines.takeIf { it.size == items.size }
        }

        /* One line per item; newlines inside a source become spaces */
        fun lines(items: List<Item>): String =
            items.joinToString("\n") { it.source.replace('\n', ' ') }
    }
}
