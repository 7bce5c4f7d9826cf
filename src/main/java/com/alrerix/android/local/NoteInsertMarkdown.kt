/*
 * Builds the HTML-and-Markdown text that puts a transcript into a note: escaping helpers, labels,
 * speaker turns and the final section markup. `turns` (segment times in seconds) or `meetingTurns`
 * (times in milliseconds) groups segment JSON into `TranscriptTurn` lists. `block` then renders a
 * `TranscriptBlock` as one section, with a div per turn, or as plain text when it has no turns.
 * `paragraphs` and `escapeText` prepare free text so that Markdown syntax in it is shown
 * literally. The object holds no state, so the functions can be called in any order.
 */
package com.alrerix.android.local

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object NoteInsertMarkdown {
    /**
     * Characters that get a backslash in front of them anywhere in a line, whatever their
     * position.
     */
    private const val INLINE_SPECIAL = "\\`*_[]<>&|~"

    /** Speaker id of a turn whose speaker is not known yet. */
    const val PENDING = "@@pending"

    /** Pending speaker id for meeting segments without a channel outside virtual meetings. */
    const val PENDING_MIC = "@@pending:mic"

    /** A meeting paragraph closes when the next segment starts at least this long after the last one ended. */
    const val PARAGRAPH_PAUSE_MS = 3000.0

    /** …or once it reaches this many characters. */
    const val PARAGRAPH_CHARS = 700

    /**
     * Example: " Call 3/4 " becomes "tx-Call-3-4". The 96-character cap counts only the cleaned
     * seed, not the prefix.
     */
    fun blockId(seed: String): String =
        "tx-" + seed.trim()
            .replace(Regex("[^a-zA-Z\\d_-]+"), "-")
            .take(96)

    fun escapeHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Line breaks become numeric references so the attribute value stays on one line inside the
     * double quotes.
     */
    fun safeAttr(value: String): String =
        escapeHtml(value)
            .replace("\"", "&quot;")
            .replace("\r", "&#13;")
            .replace("\n", "&#10;")

    /**
     * Escape CommonMark punctuation in transcript text before it reaches the document string.
     * This covers inline syntax and line-leading block markers (headings, lists, blockquotes).
     */
    fun escapeText(line: String): String {
        val inline = buildString {
            line.forEach { c ->
                if (INLINE_SPECIAL.indexOf(c) != -1) append('\\')
                append(c)
            }
        }
        // Runs on the already escaped text. Example: "1. item" matches, and the digits are kept so
        // the backslash lands before the dot, giving "1\. item". "# Title" becomes "\# Title".
        val blockLead = Regex("^(#{1,6}(\\s|$)|[-+=](\\s|$)|\\d{1,9}[.)](\\s|$)|>)")
        return if (blockLead.containsMatchIn(inline)) {
            val digits = Regex("^\\d{1,9}").find(inline)?.value
            if (digits != null) {
                digits + "\\" + inline.substring(digits.length)
            } else {
                "\\" + inline
            }
        } else {
            inline
        }
    }

    fun label(base: String, segments: JSONArray, link: Boolean = false): String {
        if (link) return base
        var end = 0.0
        for (i in 0 until segments.length()) {
            val o = segments.optJSONObject(i) ?: continue
            // A segment without an end falls back to its start. Non-finite values are skipped, so
            // the maximum stays at 0 when no time is usable.
            val candidate = if (o.has("end")) o.optDouble("end") else o.optDouble("start")
            if (candidate.isFinite() && candidate > end) end = candidate
        }
        // Under one second no duration is shown, which also covers an empty array.
        if (end < 1.0) return base
        return "$base · ${longClock(end)}"
    }

    private fun longClock(seconds: Double): String {
        // Fractional seconds are truncated. Example: 3725.4 gives "1:02:05" and 75 gives "1:15".
        val total = seconds.toLong()
        val s = total % 60
        val m = (total / 60) % 60
        val h = total / 3600
        val head = if (h > 0) "$h:${m.toString().padStart(2, '0')}" else "$m"
        return "$head:${s.toString().padStart(2, '0')}"
    }

    /** Contiguous same-speaker runs; empty when no segment carries a speaker id. */
    fun turns(segments: JSONArray, speaker: String, names: JSONObject? = null): List<TranscriptTurn> {
        val rows = (0 until segments.length()).mapNotNull { segments.optJSONObject(it) }
            .filter { it.optString("text").isNotBlank() }
        // With no speaker ids at all the caller gets an empty list, and `block` then falls back to
        // plain text.
        if (rows.none { it.optString("speaker").isNotBlank() }) return emptyList()
        // Known speakers are numbered in order of first appearance, and a blank id counts as "0".
        // Example: ids A, B, A give "Speaker 1", "Speaker 2", "Speaker 1" when `speaker` is
        // "Speaker".
        val distinct = rows
            .map { it.optString("speaker").trim().ifEmpty { "0" } }
            .filterNot { pending(it) }
            .distinct()
        val out = mutableListOf<TranscriptTurn>()
        rows.forEach { o ->
            val speakerId = o.optString("speaker").trim().ifEmpty { "0" }
            val last = out.lastOrNull()
            // Consecutive segments from one speaker are merged with a space, and the merged turn
            // keeps the start time of its first segment.
            if (last?.speakerId == speakerId) {
                out[out.size - 1] = last.copy(text = last.text + " " + o.optString("text").trim())
                return@forEach
            }
            val startRaw = o.optDouble("start", 0.0).takeIf(Double::isFinite) ?: 0.0
            val start = maxOf(0.0, startRaw)
            // A pending speaker gets an ordinal one past every known speaker, so it never collides
            // with a real index.
            if (pending(speakerId)) {
                out.add(
                    TranscriptTurn(
                        speakerId, speaker + "…", clock(start), distinct.size + 1,
                        start, o.optString("text").trim()
                    )
                )
                return@forEach
            }
            val index = distinct.indexOf(speakerId) + 1
            // Looks the name up by raw id first, then by the generated "speaker N" label, and
            // falls back to that label.
            val displayName = names?.optString(speakerId)?.takeIf { it.isNotBlank() }
                ?: names?.optString("$speaker $index")?.takeIf { it.isNotBlank() }
                ?: "$speaker $index"
            out.add(
                TranscriptTurn(
                    speakerId, displayName, clock(start), index, start, o.optString("text").trim()
                )
            )
        }
        return out
    }

    /**
     * Groups meeting segments by mic/system channel into paragraphs, starting a new one after a
     * pause of [PARAGRAPH_PAUSE_MS] or once a paragraph reaches [PARAGRAPH_CHARS] characters.
     * Segments without a channel are keyed [PENDING] in a *virtual* meeting and [PENDING_MIC]
     * otherwise.
     */
    fun meetingTurns(segments: JSONArray, virtual: Boolean = false): List<TranscriptTurn> {
        val out = mutableListOf<TranscriptTurn>()
        val rows = (0 until segments.length()).mapNotNull { segments.optJSONObject(it) }
            .filter { it.optString("text").isNotBlank() }
        var lastEndMs = 0.0
        rows.forEach { o ->
            val startMs = o.optDouble("start", 0.0).takeIf(Double::isFinite) ?: 0.0
            val start = maxOf(0.0, startMs)
            val end = o.optDouble("end", start).takeIf(Double::isFinite) ?: start
            val text = o.optString("text").trim()
            // Channel 0 is the mic and channel 1 is system audio. Any other value, or a missing
            // channel, leaves the source null.
            val source = when (o.optInt("channel", -1)) {
                0 -> "mic"
                1 -> "system"
                else -> null
            }
            val last = out.lastOrNull()
            // The gap is measured from the latest end seen so far, so overlapping segments do not
            // look like a pause. Example: a previous end of 5000 and a start of 8000 give a 3000
            // ms gap, which opens a new paragraph.
            val pausedOut = last != null && (start - lastEndMs) >= PARAGRAPH_PAUSE_MS
            val full = last != null && last.text.length >= PARAGRAPH_CHARS
            // The merge compares audioSource, not speakerId, so a channel-less segment stays apart
            // from mic segments even though both can carry the id "@@pending:mic".
            if (last != null && last.audioSource == source && !pausedOut && !full) {
                out[out.size - 1] = last.copy(text = last.text + " " + text)
            } else {
                out.add(
                    TranscriptTurn(
                        speakerId = source?.let { "$PENDING:$it" }
                            ?: if (virtual) PENDING else PENDING_MIC,
                        name = "", time = clock(start / 1000.0), ord = 1,
                        start = start / 1000.0, text = text,
                        audioSource = source
                    )
                )
            }
            // Segments that end earlier than one before them never move the pause reference
            // backwards.
            lastEndMs = maxOf(lastEndMs, end)
        }
        return out
    }

    fun pending(id: String): Boolean = id == PENDING || id.startsWith("$PENDING:")

    /** Appends the duration in whole minutes, at least one. */
    fun meetingLabel(recorded: String, durationMs: Long): String =
        "$recorded · ${maxOf(1L, Math.round(durationMs / 60_000.0))} min"

    /**
     * Blank lines around each div end the CommonMark HTML block, so the escaped turn text between
     * them is parsed as Markdown. The other data attributes are fixed defaults.
     */
    fun diarized(block: TranscriptBlock): String =
        "<section class=\"wa-transcription-block\" data-alrerix-block=\"transcription\" " +
            "data-source=\"${safeAttr(block.source)}\" data-label=\"${safeAttr(block.label)}\" " +
            "data-block-id=\"${safeAttr(block.blockId)}\">" + "\n\n" +
            block.turns.joinToString("\n\n") { t ->
                val source = t.audioSource?.let { " data-audio-source=\"${safeAttr(it)}\"" }.orEmpty()
                "<div class=\"wa-turn\" data-alrerix-block=\"turn\" data-speaker=\"${safeAttr(t.speakerId)}\"$source data-name=\"${safeAttr(t.name)}\" data-time=\"${safeAttr(t.time)}\" data-ord=\"${t.ord}\" " +
                    "data-me=\"false\" data-start=\"${number(t.start)}\" data-turn-id=\"\" " +
                    "data-source-language=\"\" data-target-language=\"\" data-source-revision=\"1\" " +
                    "data-translation-epoch=\"1\" data-translation-status=\"not_requested\" " +
                    "data-bilingual=\"false\">\n\n${escapeText(t.text)}\n\n</div>"
            } + "\n\n</section>"

    fun plain(block: TranscriptBlock): String =
        "<section class=\"wa-transcription-block\" data-alrerix-block=\"transcription\" " +
            "data-source=\"${safeAttr(block.source)}\" data-label=\"${safeAttr(block.label)}\" " +
            "data-block-id=\"${safeAttr(block.blockId)}\">\n\n" +
            escapeHtml(block.text) + "\n\n</section>"

    fun block(block: TranscriptBlock): String =
        if (block.turns.isNotEmpty()) diarized(block) else plain(block)

    /** Blank-line paragraphs; a lone newline flattens to a space rather than a hard line break. */
    fun paragraphs(text: String): List<String> =
        text.replace("\r\n", "\n")
            .split(Regex("\n{2,}"))
            .map { it.replace(Regex("\\s*\n\\s*"), " ").trim() }
            .filter(String::isNotEmpty)
            .map(::escapeText)

    /**
     * Minutes are not wrapped into hours, unlike longClock: 3725 seconds gives "62:05".
     */
    private fun clock(seconds: Double): String {
        val total = seconds.toLong()
        val m = total / 60
        val s = total % 60
        return "$m:${s.toString().padStart(2, '0')}"
    }

    private fun number(value: Double): String =
        if (value == floor(value) && !value.isInfinite()) value.toLong().toString()
        else value.toString()
}
