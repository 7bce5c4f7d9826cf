/*
 * Keeps one meeting's finished translations as JSON lines on disk and maps them back onto the
 * transcript. add appends a batch for one target. read filters by target and lets a later line
 * with the same turn id overwrite the earlier one in place. plan takes read's pieces plus the
 * transcript and produces an ordered list of Done translations and Missing source chunks sized by
 * split, while join turns finished strings back into one text.
 */
package com.alrerix.android.meeting

import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * The per-meeting translation cache in the meeting's own folder:
 * `live-translations.jsonl`, one `{to, said, text}` line per finished
 * line of a target, with an optional `turn` id.
 */
object LiveTranslations {

    /**
     * One finished cached line, as stored on disk: the source span and
     * its translation for a single target. [turn] is an optional turn id;
     * a later line with the same id replaces the earlier one in [read].
     */
    data class Piece(val source: String, val text: String, val turn: String? = null)

    private const val FILE = "live-translations.jsonl"

    /**
     * Append finished lines for one target. Duplicates of a turn may
     * arrive (corrections); [read] keeps the last one.
     */
    fun add(dir: File, target: String, pieces: List<Piece>) {
        // An empty batch returns before any folder or file is created.
        if (pieces.isEmpty()) return
        dir.mkdirs()
        // The file is opened in append mode, so earlier lines stay and it is created on first use.
        FileOutputStream(File(dir, FILE), true).use { out ->
            pieces.forEach { piece ->
                val line = JSONObject()
                    .put("to", target)
                    .put("said", piece.source)
                    .put("text", piece.text)
                    .apply { piece.turn?.let { put("turn", it) } }
                    .toString()
                out.write("$line\n".toByteArray())
            }
            // One sync per call, so a kill loses at most the lines of this call.
            out.fd.sync()
        }
    }

    /** Read every cached line for [target] (corrected lines deduped by turn). */
    fun read(dir: File, target: String): List<Piece> {
        val file = File(dir, FILE)
        if (!file.exists()) return emptyList()
        val pieces = ArrayList<Piece>()
        // Index in [pieces] per turn id: a later line for the same turn
        // replaces the earlier one in place.
        val turnAt = HashMap<String, Int>()
        file.forEachLine { raw ->
            val line = runCatching { JSONObject(raw) }.getOrNull() ?: return@forEachLine
            if (line.optString("to") != target) return@forEachLine
            // An empty or absent turn becomes null, so such lines are never deduped and always
            // append.
            val piece = Piece(
                source = line.optString("said"),
                text = line.optString("text"),
                turn = line.optString("turn").takeIf { it.isNotEmpty() },
            )
            // Lines with a blank span or translation are dropped before they can claim a turn
            // slot.
            if (piece.source.isBlank() || piece.text.isBlank()) return@forEachLine
            val at = piece.turn?.let { turnAt[it] }
            if (at != null) {
                // The replacement keeps the first line's position, so order follows first arrival:
                // turns t1, t2, t1' read back as t1', t2.
                pieces[at] = piece
            } else {
                piece.turn?.let { turnAt[it] = pieces.size }
                pieces += piece
            }
        }
        return pieces
    }

    private val SPACES = Regex("\\s+")

    /**
     * Collapses every whitespace run to one space, so spans and transcript match regardless of
     * line breaks or spacing.
     */
    private fun flat(text: String): String = SPACES.replace(text, " ").trim()

    /** A planned place in the final text — finished or still owed. */
    sealed interface Part {
        /** Finished text, read from the cache. */
        data class Done(val text: String) : Part

        /** Transcript source no cache line covers, whatever the cause. */
        data class Missing(val source: String) : Part
    }

    /**
     * Project the finished translations onto the source transcript: each
     * cache line pins the first free occurrence of its span, and
     * everything in between comes out source-only, split into chunks of
     * at most [max] chars. A cache line whose span is not found, or only
     * overlaps spans already pinned, is skipped.
     */
    fun plan(transcript: String, pieces: List<Piece>, max: Int = PART_CHARS): List<Part> {
        val source = flat(transcript)
        val spans = ArrayList<Triple<Int, Int, String>>() // start, end, text
        // Longest spans are placed first, so a short span contained in a
        // longer one does not take the occurrence the longer one needs.
        val ordered = pieces.sortedByDescending { flat(it.source).length }
        ordered@ for (piece in ordered) {
            val span = flat(piece.source)
            if (span.isEmpty()) continue
            var from = 0
            while (true) {
                val start = source.indexOf(span, from)
                if (start < 0) continue@ordered
                val end = start + span.length
                // Half-open ranges overlap when each starts before the other ends; on a clash the
                // search resumes one char later, so two pieces saying "yes" against "yes yes" pin
                // 0..3 and 4..7.
                if (spans.none { start < it.second && it.first < end }) {
                    spans += Triple(start, end, piece.text.trim())
                    break
                }
                from = start + 1
            }
        }
        // Spans were placed longest first, so sorting by start restores transcript order for the
        // walk below.
        spans.sortBy { it.first }
        val parts = ArrayList<Part>()
        var cursor = 0
        // Any source between the previous pin and this one becomes Missing chunks ahead of the
        // Done text.
        spans.forEach { (start, end, text) ->
            planMissing(source, max, parts, cursor, start)
            parts += Part.Done(text)
            cursor = end
        }
        // Covers the tail after the last pin, or the whole text when nothing was pinned.
        planMissing(source, max, parts, cursor, source.length)
        return parts
    }

    private fun planMissing(source: String, max: Int, parts: MutableList<Part>, from: Int, to: Int) {
        // The gap is trimmed, so the single space between adjacent pins produces no part.
        val missing = source.substring(from, to).trim()
        if (missing.isNotEmpty()) split(missing, max).forEach { parts += Part.Missing(it) }
    }

    /**
     * Split an over-cap text into chunks each at most [max] chars,
     * cutting at sentence or word boundaries.
     */
    fun split(text: String, max: Int = PART_CHARS): List<String> {
        val parts = ArrayList<String>()
        var rest = text.trim()
        while (rest.length > max) {
            val window = rest.substring(0, max)
            // lastIndexOfAny gives -1 when no mark is found, so sentence is then 0; otherwise it
            // is the index just past the mark.
            val sentence = maxOf(
                window.lastIndexOfAny(charArrayOf('.', '?', '!', '…')) + 1,
                0,
            )
            // A cut must land past half the window, falling back to a word cut, then a hard cut at
            // max; with max 10, "Hi there. How are you" yields "Hi there.", "How are", "you".
            val cut = when {
                sentence > max / 2 -> sentence
                else -> window.lastIndexOf(' ').takeIf { it > max / 2 } ?: max
            }
            parts += rest.substring(0, cut).trim()
            rest = rest.substring(cut).trim()
        }
        if (rest.isNotEmpty()) parts += rest
        return parts
    }

    /**
     * Trims each part, drops empty ones and joins the rest with single spaces.
     */
    fun join(parts: List<String>): String =
        parts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")

    /** Default cut limit for [split] and [plan]. */
    const val PART_CHARS = 10000
}
