/*
 * Turns a transcript into meeting notes by prompting an answer machine through the Call interface
 * and reading its JSON reply into Blocks. summarize compacts repeated word runs and takes the
 * texts from MeetingSummaryCost.parts. With one text it asks once; with several it asks per part,
 * writes each finished part back into the caller's list, reports it through partDone, and then
 * merges the parts with another ask. ask makes a first attempt and, when the reply is cut or
 * unreadable, a retry with a larger token ceiling; failing both, it keeps the richer salvaged
 * reading and marks it partial. read tries each braced object in turn and then falls back to a
 * loose scan of field values. markdown renders the final Blocks under the given Labels.
 */
package com.alrerix.android.capture

import com.alrerix.android.diagnostics.TechLog
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Meeting notes from a transcript: what the conversation ended up being, what it decided, what it left open and who takes it
 * forward. The prompts, the reading of the JSON reply, the retry and the salvage of cut replies live here, as does the merge of
 * the summaries of a transcript that was read in parts.
 */
object MeetingSummary {

    /**
     * When due is present it is aligned by index with nextSteps; blocksOf and concatenate build
     * both lists from the same pairs, so they always have the same length.
     */
    data class Blocks(
        val summary: String,
        val nextSteps: List<String>,
        /** Day per step, YYYY-MM-DD or null; null as a whole when no step has a day. */
        val due: List<String?>? = null,
        /** What was decided. Null when the meeting decided nothing. */
        val decisions: List<String>? = null,
        /** What the talk left unresolved, each item with what is missing to settle it when that was said. */
        val openQuestions: List<String>? = null,
        /** A specific headline for the note. Null when the reply carried none. */
        val title: String? = null,
        /** Present when the answer came from pieces rather than from one clean reply: the reason it did not, shown in the note. */
        val partial: String? = null,
    ) {
        /**
         * Null optional fields are left out, so fromJson reads them back as null; a step with no
         * day is written as JSONObject.NULL so that the later days keep their positions.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject().put("summary", summary).put("nextSteps", JSONArray(nextSteps)).apply {
            // Without the NULL mapping, a null entry would not hold its place in the array, and
            // the days after it would pair with the wrong steps.
            due?.let { put("due", JSONArray(it.map { day -> day ?: JSONObject.NULL })) }
            decisions?.let { put("decisions", JSONArray(it)) }
            openQuestions?.let { put("openQuestions", JSONArray(it)) }
            title?.let { put("title", it) }
            partial?.let { put("partial", it) }
        }

        companion object {
            /**
             * A missing summary reads as an empty string through optString, and a missing
             * nextSteps reads as an empty list; the other lists, title and partial stay null.
             */
            fun fromJson(json: JSONObject): Blocks {
                fun list(key: String): List<String>? {
                    val array = json.optJSONArray(key) ?: return null
                    return (0 until array.length()).map { array.optString(it) }
                }
                return Blocks(
                    json.optString("summary"),
                    list("nextSteps").orEmpty(),
                    json.optJSONArray("due")?.let { array -> (0 until array.length()).map { array.opt(it) as? String } },
                    list("decisions"),
                    list("openQuestions"),
                    json.opt("title") as? String,
                    json.opt("partial") as? String,
                )
            }
        }
    }

    /** What one answer machine looks like to [ask]: the first attempt and the retry, which may carry a token ceiling. */
    fun interface Call {
        /**
         * second is false on the first attempt and true on the retry; ask passes null for
         * maxTokens the first time and retryMaxTokens the second time.
         */
        fun answer(second: Boolean, system: String, prompt: String, maxTokens: Int?): Answer
    }

    /**
     * wholeEnough treats a finishReason of "length" as stopping at the ceiling, ceilingTokens
     * feeds retryMaxTokens, and requestId is what ends up in the kept lists.
     */
    class Answer(val text: String, val finishReason: String?, val ceilingTokens: Int?, val requestId: String)

    /**
     * One [ask] round: the blocks it could use (null when it could not), how the attempts ended, the retry's exception, if any,
     * and the requests the blocks came from.
     */
    class Reply(val blocks: Blocks?, val detail: String, val failure: Exception?, val kept: List<String>)

    /** A finished summary: the Blocks the note is built from and the requests they came from. */
    class Result(val blocks: Blocks, val kept: List<String>)

    /** The section names, in whatever language the note is written in. */
    class Labels(val summary: String, val decisions: String, val openQuestions: String, val nextSteps: String)

    /**
     * titled and TITLED_FORMAT match this text by plain substring replace, so if "{\"summary\"" or
     * "due has one entry" is reworded here, the title instruction silently drops out of every
     * prompt.
     */
    private const val FORMAT =
        "Reply with STRICT JSON only: {\"summary\": string, \"decisions\": string[], \"openQuestions\": string[], " +
            "\"nextSteps\": string[], \"due\": (string|null)[]}. due has one entry per next step: the day the transcript sets for it as " +
            "YYYY-MM-DD, counted from today when it says something like \"on Friday\", or null when it sets no day. Answer in the SAME " +
            "language as the transcript. No markdown, no prose outside the JSON."
    private const val OUTCOME =
        "summary = where the conversation ended up and then what it was for, in 2 to 4 sentences that open with the outcome and " +
            "do not retell what was talked about"
    private const val NOT_A_MEETING =
        "When it is not a working conversation (a class, a talk, an interview, a podcast, a video, a voice note), or when " +
            "decisions, openQuestions and nextSteps are all empty, summary = what it is about and its main points, in up to 6 sentences."
    private const val ONE_LIST = "An item goes in one list only."
    private const val LISTS =
        "decisions = each thing that was decided or agreed, one short sentence each. openQuestions = each question or " +
            "disagreement that came up and was left unresolved, one short sentence each, with what is missing to settle it " +
            "when the transcript says so. nextSteps = each task someone took on or was asked to do, or that was said must be " +
            "done, written as an instruction that works on its own as a to-do, starting with the name of who will do it and a " +
            "colon only when the transcript names that person for it. Only tasks agreed in the conversation, never general advice."
    private const val RULES =
        "Write for someone who will act on these notes without reading the transcript. Use only what the transcript says: " +
            "never invent or guess facts, names, figures, dates or agreements, and leave a list empty when the transcript " +
            "has nothing for it. The transcript may not mark who speaks, so never attribute a statement or an opinion to a " +
            "person, and name someone only where the transcript itself says the name. Keep names, figures and dates as they " +
            "were said. Leave out greetings, small talk and filler."
    private const val MOST = "at most 10 items, the most consequential when there are more"

    /**
     * FORMAT is embedded verbatim, and that is what lets titled swap it; summarize titles only
     * SYSTEM and MERGE_SYSTEM, never PART_SYSTEM.
     */
    const val SYSTEM =
        "You are a meeting assistant. From the whole transcript, write $OUTCOME. $NOT_A_MEETING $LISTS $ONE_LIST " +
            "Each list holds $MOST. $RULES $FORMAT"

    /**
     * Leaves out OUTCOME, NOT_A_MEETING and MOST, so the lists of a part have no item limit and
     * only the merge caps them at ten.
     */
    const val PART_SYSTEM =
        "You are a meeting assistant. You receive one consecutive part of a longer meeting transcript. Write summary = the key " +
            "points of this part in up to 6 sentences. $LISTS $ONE_LIST $RULES $FORMAT"

    /**
     * The merge sees only the text built by mergeInput, so the days it is told to keep are the
     * "(due …)" suffixes written there.
     */
    const val MERGE_SYSTEM =
        "You are a meeting assistant. You receive the partial summaries of consecutive parts of one meeting, in order. Merge them " +
            "into the notes of the whole meeting: $OUTCOME. $NOT_A_MEETING decisions, openQuestions and nextSteps = the items of every " +
            "part without duplicates, each list with $MOST, keeping the day of each next step. $ONE_LIST When a later part settles a " +
            "question or changes a decision of an earlier part, keep only how it ended. Use only what those summaries say: never add " +
            "facts, names, figures, dates or agreements. $FORMAT"

    /**
     * The cut in summaryTitle keeps the result, ellipsis included, within this many characters.
     */
    private const val TITLE_MAX_CHARS = 80

    /** When the title is asked for, the reply carries it and nobody has to add another call afterwards. */
    fun titled(system: String): String = system.replace(FORMAT, TITLED_FORMAT)

    /**
     * What the model wrote as a headline, made usable: the first line that carries words, without a markdown heading mark,
     * surrounding quotes or a trailing period, and at most [TITLE_MAX_CHARS] characters long.
     */
    fun summaryTitle(raw: Any?): String {
        // A raw value that is not a String, such as null or a number, yields an empty string. For
        // example, "\n## \"Budget review.\"\nmore" gives "Budget review".
        val first = (raw as? String)?.split('\n')?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }.orEmpty()
        // The heading mark is removed first, so that quotes standing right after "# " are at the
        // start when the quote pattern runs.
        val cleaned = first.replace(Regex("^#+\\s*"), "") // a markdown heading is not part of the words
            .replace(Regex("^[\"'«“]+|[\"'»”]+$"), "") // and neither are the quotes around them
            .replace(Regex("[.。]+$"), "").trim()
        // A 100-character title becomes its first 79 characters, with trailing spaces trimmed,
        // plus "…", so it is never longer than 80.
        return if (cleaned.length <= TITLE_MAX_CHARS) cleaned else cleaned.take(TITLE_MAX_CHARS - 1).trimEnd() + "…"
    }

    /**
     * Both replacements must find their text in FORMAT; if either misses, the prompt is left
     * without the title field or without its description, and no error is raised.
     */
    private val TITLED_FORMAT = FORMAT
        .replace("{\"summary\"", "{\"title\": string, \"summary\"")
        .replace("due has one entry", "title = a short, specific title for the note in at most 8 words, without quotes or a " +
            "final period. due has one entry")
    /**
     * Appended to the system prompt of the second attempt only.
     */
    private const val RETRY =
        "Your previous reply was cut off or was not valid JSON. Think briefly and reply with the JSON object only."

    /**
     * Example through retryMaxTokens: a ceiling of 4,096 doubles to 8,192 and is raised to 16,384;
     * 20,000 doubles to 40,000 and is capped at 32,000; null or 0 counts as 2,048, doubles to
     * 4,096 and ends at 16,384. Any first ceiling up to 8,192 therefore gets the floor.
     */
    const val RETRY_MIN_TOKENS = 16_384 // the floor of the retry's ceiling
    const val RETRY_MAX_TOKENS = 32_000

    /**
     * The ceiling of the retry: twice the first attempt's ceiling (2,048 when it had none), kept between [RETRY_MIN_TOKENS] and
     * [RETRY_MAX_TOKENS].
     */
    fun retryMaxTokens(firstCeiling: Int?): Int =
        (firstCeiling?.takeIf { it > 0 } ?: 2_048).times(2).coerceIn(RETRY_MIN_TOKENS, RETRY_MAX_TOKENS)

    /** The model is told today's date, so that a day like "Friday" in the talk can become a date. */
    fun dated(system: String, day: LocalDate): String =
        "$system Today is ${day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} $day."

    /**
     * Checks only the digit shape, so a month of 13 passes.
     */
    private val DUE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    private val LIST_FIELDS = listOf("decisions", "openQuestions")
    /**
     * blocksOf uses these names to decide whether a reply has content; title and due are left out
     * on purpose, so a reply with only those counts as empty.
     */
    private val CONTENT_FIELDS = listOf("summary", "nextSteps") + LIST_FIELDS
    /**
     * After a quote, this is what must follow for the quote to end a string: optional whitespace,
     * then a comma followed by a quote, by null, by a closing bracket or brace, or by the end of
     * the text; or a closing bracket or brace directly; or the end of the text. In "said "yes"
     * then", the quote before yes is followed by a letter and so stays part of the text.
     */
    private val VALUE_END = Pattern.compile("\\s*(?:,\\s*(?:\"|null\\b|[}\\]]|\\z)|[}\\]]|\\z)")

    /** The slice of a braced object starting at [start], or null when it never ends. Brace counting with string context, not bracket matching. */
    private fun balancedObjectAt(text: String, start: Int): String? {
        // depth counts only braces outside strings, and escaped stops \" from closing a string.
        // For example, {"a":"}"} comes back whole because the brace inside quotes is skipped;
        // square brackets are not counted at all.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (inString) {
                escaped = when {
                    escaped -> false
                    c == '\\' -> true
                    c == '"' -> { inString = false; false }
                    else -> false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> if (--depth == 0) return text.substring(start, i + 1)
            }
        }
        // Reached when the text ends before the depth returns to zero, as in a reply cut
        // mid-object; read then moves on to the next brace.
        return null
    }

    /** A parsed JSON value as plain lists, maps and values; JSON null becomes null. */
    private fun plain(value: Any?): Any? = when {
        // JSONObject.NULL becomes Kotlin null so that blocksOf's `as?` checks and null tests treat
        // it as absent.
        value == null || value == JSONObject.NULL -> null
        value is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        value is JSONObject -> fields(value)
        else -> value
    }

    private fun fields(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { plain(json.opt(it)) }

    /** The non-empty trimmed texts of a list field. */
    private fun texts(raw: Any?): List<String> =
        (raw as? List<*>).orEmpty().map { (it ?: "").toString().trim() }.filter { it.isNotEmpty() }

    /**
     * Turns the fields of one reply into Blocks, or null when none of the content fields is present. A title alone is not a
     * summary. nextSteps without due is usable; only the days are lost.
     */
    private fun blocksOf(parsed: Map<String, Any?>?): Blocks? {
        // {"title":"X"} gives null here, so read goes on to the next brace and, failing that, to
        // the loose scan.
        if (parsed == null || CONTENT_FIELDS.none { it in parsed }) return null
        val steps = (parsed["nextSteps"] as? List<*>).orEmpty()
        val rawDue = (parsed["due"] as? List<*>).orEmpty()
        // steps and their days are one pairing and are filtered as one
        val pairs = steps.mapIndexed { i, step -> (step ?: "").toString().trim() to rawDue.getOrNull(i) }
            .filter { it.first.isNotEmpty() }
        // A day that is not a string or does not match DUE becomes null, and the whole list
        // becomes null when no day survives.
        val due = pairs.map { (it.second as? String)?.trim()?.takeIf { d -> DUE.matches(d) } }
            .takeIf { it.any { day -> day != null } }
        // summary becomes "" when it is absent but other content is present, and partial is left
        // null here because only ask sets it.
        return Blocks(
            (parsed["summary"] ?: "").toString().trim(),
            pairs.map { it.first },
            due,
            texts(parsed["decisions"]).ifEmpty { null },
            texts(parsed["openQuestions"]).ifEmpty { null },
            summaryTitle(parsed["title"]).ifEmpty { null },
        )
    }

    /**
     * What the note can be made of, or null when nothing in the reply carries a usable part. Braced objects are tried in order
     * and the first that carries content wins, so prose with braces does not hide a valid object that follows it. Content means
     * summary, nextSteps, decisions or openQuestions, not title. When no object works, the fields are read loosely from the text.
     */
    fun read(text: String): Blocks? {
        // Every '{' is tried as a start, nested ones included; when the slice does not parse or
        // has no content, the search resumes one character past the last start.
        var start = text.indexOf('{')
        while (start >= 0) {
            // runCatching absorbs the JSONException from a slice that balances but is not valid
            // JSON.
            val blocks = runCatching {
                balancedObjectAt(text, start)?.let { blocksOf(fields(JSONObject(it))) }
            }.getOrNull()
            if (blocks != null) return blocks
            start = text.indexOf('{', start + 1)
        }
        // A reply that broke one quote must not lose the summary sitting before it.
        return blocksOf(looseFields(text))?.takeIf { it.amount() > 0 }
    }

    /**
     * Counts characters, not words: the summary length plus the joined lengths of all three lists.
     * Title and due are not counted.
     */
    private fun Blocks.amount(): Int =
        summary.length + (nextSteps + decisions.orEmpty() + openQuestions.orEmpty()).joinToString("").length

    /** Returns whichever of the two carries more words; on a tie, [b]. */
    fun richer(a: Blocks?, b: Blocks?): Blocks? = when {
        // On a tie, for example 40 characters each, b is returned.
        b == null -> a
        a == null -> b
        a.amount() > b.amount() -> a
        else -> b
    }

    /** What can be read from a reply that is not a valid object: the finished values of the known fields. */
    private fun looseFields(text: String): Map<String, Any?> = buildMap {
        // Only a string that closes at a value end, or a literal null, is kept; looseValue drops a
        // string that was cut off.
        for (key in listOf("summary", "title")) fieldStart(text, key)?.let { start -> looseValue(text, start)?.let { put(key, it.value) } }
        // The key is added whenever the field name is found, even when no '[' follows and the list
        // is empty, so blocksOf can see it as present content; read's amount check catches the
        // empty result.
        for (key in (LIST_FIELDS + "nextSteps" + "due")) fieldStart(text, key)?.let { put(key, looseArray(text, it)) }
    }

    /**
     * Takes the first match anywhere in the text, even one inside another string, and returns the
     * index just past the colon and the whitespace after it.
     */
    private fun fieldStart(text: String, key: String): Int? =
        Regex("\"$key\"\\s*:\\s*").find(text)?.let { it.range.last + 1 }

    /**
     * end is the index just after the value; cut means the text ran out before a closing quote.
     */
    private class Read(val value: String?, val end: Int, val cut: Boolean = false)

    /**
     * Only strings and null are read here; a number, a boolean or an object returns null, which
     * ends looseArray's scan.
     */
    private fun looseValue(text: String, at: Int): Read? = when {
        at >= text.length -> null
        text[at] == '"' -> looseString(text, at).takeIf { !it.cut }
        text.startsWith("null", at) -> Read(null, at + 4)
        else -> null
    }

    private fun looseString(text: String, open: Int): Read {
        val out = StringBuilder()
        var i = open + 1
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\\' -> {
                    val escape = text.substring(i, minOf(text.length, i + if (text.getOrNull(i + 1) == 'u') 6 else 2))
                    out.append(unescape(escape))
                    i += escape.length
                }
                // a quote ends the string only where a value may end
                c == '"' && VALUE_END.matcher(text).run { region(i + 1, text.length); lookingAt() } ->
                    return Read(out.toString(), i + 1)
                else -> out.append(c).also { i++ }
            }
        }
        // value holds everything read so far, which cutSummary uses as the words of a summary that
        // was cut off.
        return Read(out.toString(), text.length, cut = true)
    }

    private fun unescape(escape: String): String = when {
        // A two-character escape that is not a known letter, such as \x, yields just "x".
        escape.length == 2 -> when (escape[1]) {
            '"', '\\', '/' -> escape.substring(1)
            'b' -> "\b"
            'f' -> "\u000C"
            'n' -> "\n"
            'r' -> "\r"
            't' -> "\t"
            else -> escape.drop(1)
        }
        escape.length == 6 && escape[1] == 'u' && escape.drop(2).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } ->
            escape.drop(2).toInt(16).toChar().toString()
        else -> escape.drop(1)
    }

    /**
     * Returns an empty list when no '[' is at the position. Items that finished before a cut, a
     * number or the closing ']' are kept, and the scan stops at the first thing that is not a
     * finished string or null.
     */
    private fun looseArray(text: String, at: Int): List<String?> = buildList {
        if (text.getOrNull(at) != '[') return@buildList
        var i = at + 1
        // Commas and whitespace are skipped together, so empty slots like ", ," simply disappear.
        while (text.getOrNull(i)?.let { it.isWhitespace() || it == ',' } == true) i++
        var value = looseValue(text, i)
        while (value != null) {
            add(value.value)
            i = value.end
            while (text.getOrNull(i)?.let { it.isWhitespace() || it == ',' } == true) i++
            value = looseValue(text, i)
        }
    }

    /**
     * Asks once and, when the reply could not be read whole, once more with a retry instruction and a token ceiling. When neither
     * reply is whole, the richer of what the two attempts left is kept, marked as partial.
     */
    fun ask(
        call: Call,
        system: String,
        prompt: String,
        salvage: (String) -> Blocks? = { arrived(it) },
    ): Reply {
        // The first attempt always goes without a token ceiling.
        val first = call.answer(false, system, prompt, null)
        val read1 = read(first.text)
        // Fast path: the reply is readable and whole, so detail is empty and no partial mark is
        // set.
        if (read1 != null && first.wholeEnough()) return Reply(read1, "", null, listOf(first.requestId))
        // Any other exception from the retry is kept as a value so that what the first attempt
        // left can still be salvaged.
        val retried: Pair<Answer?, Exception?> = try {
            call.answer(true, "$system $RETRY", prompt, retryMaxTokens(first.ceilingTokens)) to null
        } catch (e: Exception) {
            if (e is IllegalStateException) throw e // an IllegalStateException still propagates
            null to e
        }
        val shot = retried.first
        val read2 = shot?.let { read(it.text) }
        // When the retry succeeds, only its request id is kept, since the first reply contributed
        // nothing.
        if (shot != null && read2 != null && shot.wholeEnough()) return Reply(read2, "", null, listOf(shot.requestId))

        val legacy = retried.second
        // Example detail: "first length with 5000 characters, retry failed: timeout"; when the
        // exception has no message, its simple class name is used instead.
        val detail = "${stop("first", first)}, ${shot?.let { stop("retry", it) }
            ?: "retry failed: ${legacy?.let { it.message ?: it::class.java.simpleName }}"}"
        // Each attempt is salvaged on its own, and the retry is salvaged only when it returned an
        // answer.
        val firstBlocks = salvageOf(salvage, read1, first)
        val retryBlocks = shot?.let { salvageOf(salvage, read2, it) }
        val blocks = richer(firstBlocks, retryBlocks)
        // The identity check records the request whose object actually won; since richer prefers b
        // on a tie, an equal-sized retry is credited to the retry.
        val kept = when {
            blocks == null -> emptyList()
            blocks === firstBlocks -> listOf(first.requestId)
            else -> listOfNotNull(shot?.requestId)
        }
        // failure carries the retry's exception even when salvaged blocks exist; usable throws it
        // only when blocks is null.
        return Reply(blocks?.copy(partial = detail), detail, legacy, kept)
    }

    /** An answer is whole when the model did not stop at its ceiling and its summary string closes. */
    private fun Answer.wholeEnough(): Boolean = finishReason != "length" && cutSummary(text) == null

    /**
     * For example, "first length with 5000 characters"; a missing finish reason prints as
     * "unknown".
     */
    private fun stop(label: String, answer: Answer): String =
        "$label ${answer.finishReason ?: "unknown"} with ${answer.text.length} characters"

    /**
     * What a cut reply left readable: its fields with the cut summary ending in an ellipsis, or the whole text when the reply
     * carries no JSON at all.
     */
    private fun arrived(text: String): Blocks? {
        // The `+` on the map replaces any loosely read summary with the cut words plus "…". An
        // empty cut falls through, and because such a text contains '{', it returns null.
        cutSummary(text)?.let { cut ->
            if (cut.isNotEmpty()) return blocksOf(looseFields(text) + ("summary" to "$cut…"))
        }
        val whole = text.trim()
        // A plain-prose reply with no brace at all becomes the summary as it stands, with no
        // lists.
        return if (whole.isEmpty() || whole.contains('{')) null
        else Blocks(whole, emptyList()) // no JSON at all: taken whole
    }

    /** The words of a summary cut before it closed, JSON-unescaped; null when the reply was not cut mid-summary. */
    private fun cutSummary(text: String): String? {
        // Applies only when the summary value starts with a quote; cut means no quote at a value
        // end was found before the text ran out.
        val read = fieldStart(text, "summary")?.takeIf { text.getOrNull(it) == '"' }?.let { looseString(text, it) }
        return read?.takeIf { it.cut }?.let { (it.value ?: "").trim() }
    }

    /**
     * What an attempt is kept as: its reading when the reply was not cut mid-summary, otherwise the richer of that reading and
     * what [salvage] makes of the reply.
     */
    private fun salvageOf(salvage: (String) -> Blocks?, read: Blocks?, answer: Answer): Blocks? {
        // isNullOrEmpty means a summary cut with no words counts as not cut, so the reading is
        // kept without salvage.
        if (read != null && cutSummary(answer.text).isNullOrEmpty()) return read
        return richer(read, salvage(answer.text))
    }

    /** The blocks of [reply], or its failure thrown ([ProviderFailed] when it has none). */
    fun usable(reply: Reply): Blocks = reply.blocks ?: throw (reply.failure ?: ProviderFailed())

    /**
     * A run of 1 to 12 words repeated 8 times or more is cut to its first three repetitions.
     *
     * Unicode words, so that a repeated word with an accented letter still matches.
     */
    private const val WORD = "[\\p{L}\\p{N}][\\p{L}\\p{N}\\p{M}'’-]*(?![\\p{L}\\p{N}\\p{M}'’-])"

    /**
     * The lookbehind makes a run start at a word boundary. Group 1 lazily takes 1 to 12 words,
     * each with the non-letter, non-digit characters after it, and \1{7,} demands seven more
     * copies, eight in all. (?iu) makes "Yes yes YES" count as repeats.
     */
    private val REPEATED_RUN = Regex(
        "(?iu)(?<![\\p{L}\\p{N}\\p{M}'’-])((?:$WORD[^\\p{L}\\p{N}]*){1,12}?)\\1{7,}",
    )

    fun compactRepeats(text: String): String {
        try {
            // Example: "ok " written ten times matches in full, 30 characters with a 3-character
            // group, and is cut to "ok ok ok ". The kept text comes from the match, so the casing
            // of the first three copies is preserved.
            return REPEATED_RUN.replace(text) { it.value.substring(0, it.groupValues[1].length * 3) }
        } catch (e: RuntimeException) {
            // On any failure the transcript goes on unchanged and the failure is only logged.
            TechLog.e("MeetingSummary", "compact_repeats_failed", e)
        } catch (e: StackOverflowError) {
            TechLog.e("MeetingSummary", "compact_repeats_failed", e)
        }
        return text
    }

    /**
     * The key is lowercased and its whitespace runs collapsed, so "Send Report" and "send  report"
     * are duplicates; the first occurrence is kept.
     */
    private fun <T> distinct(items: List<T>, text: (T) -> String): List<T> {
        val seen = HashSet<String>()
        return items.filter { seen.add(text(it).lowercase().replace(Regex("\\s+"), " ")) }
    }

    /** The parts stitched together without the model: the summaries joined, the items of every part without duplicates. */
    fun concatenate(parts: List<Blocks>): Blocks {
        // steps and their days are one pairing and are filtered as one
        val pairs = parts.flatMap { part -> part.nextSteps.mapIndexed { i, step -> step to part.due?.getOrNull(i) } }
            .let { all -> distinct(all) { it.first } }
        // Empty summaries are skipped and the rest are joined with a blank line. A step repeated
        // in a later part keeps the first part's day, even when only the later part had one.
        return Blocks(
            parts.map { it.summary }.filter { it.isNotEmpty() }.joinToString("\n\n"),
            pairs.map { it.first },
            pairs.map { it.second }.takeIf { days -> days.any { it != null } },
            parts.flatMap { it.decisions.orEmpty() }.let { distinct(it) { item -> item } }.ifEmpty { null },
            parts.flatMap { it.openQuestions.orEmpty() }.let { distinct(it) { item -> item } }.ifEmpty { null },
            title = null,
        )
    }

    /**
     * An empty or null list adds nothing, not even its heading. The trailing newline lets "Next
     * steps:" in mergeInput start on its own line; that heading is always written, even over an
     * empty list.
     */
    private fun mergeInputListed(label: String, items: List<String>?): String =
        if (items.isNullOrEmpty()) "" else "$label:\n${items.joinToString("\n") { "- $it" }}\n"

    /** What the merge is given: each part's notes, in order. */
    fun mergeInput(parts: List<Blocks>): String = parts.mapIndexed { i, part ->
        val steps = part.nextSteps.mapIndexed { j, s -> "- $s${part.due?.getOrNull(j)?.let { " (due $it)" }.orEmpty()}" }.joinToString("\n")
        "Part ${i + 1}\nSummary: ${part.summary}\n${mergeInputListed("Decisions", part.decisions)}" +
            mergeInputListed("Open questions", part.openQuestions) + "Next steps:\n$steps"
    }.joinToString("\n\n")

    /**
     * Summarizes [transcript] in one call, or, when it is too long for one, part by part and then merged. [parts] holds the part
     * summaries already made and is filled in as parts finish; a part with a clean summary is not asked again. When the merge
     * yields no summary, the parts are stitched together instead.
     */
    fun summarize(
        transcript: String,
        withTitle: Boolean,
        day: LocalDate,
        parts: MutableList<Blocks?>,
        call: (String) -> Call,
        partDone: (index: Int, done: Blocks, kept: List<String>) -> Unit,
    ): Result {
        // Only the single-call and merge prompts ask for a title, so a title can come only from
        // one of those two replies.
        val system = if (withTitle) titled(SYSTEM) else SYSTEM
        // Repeats are compacted before splitting, so the number of parts depends on the compacted
        // text.
        val texts = MeetingSummaryCost.parts(compactRepeats(transcript.trim()))
        if (texts.size == 1) {
            // A single text uses ask's default salvage, and usable throws when nothing at all came
            // back.
            val reply = ask(call("whole"), dated(system, day), texts.single())
            return Result(usable(reply), reply.kept)
        }
        // the durable record follows the parts of this transcript
        while (parts.size > texts.size) parts.removeAt(parts.lastIndex)
        while (parts.size < texts.size) parts.add(null)
        val kept = mutableListOf<String>()
        texts.indices.forEach { i ->
            val durable = parts[i]
            // An entry with a partial mark is asked again; only one without a mark is skipped.
            if (durable != null && durable.partial == null) return@forEach // a clean summary already exists
            val reply = ask(
                call("part:$i"),
                dated(PART_SYSTEM, day),
                "Part ${i + 1} of ${texts.size}:\n\n${texts[i]}",
            )
            // Throws when a part gives nothing, which ends summarize; the parts already written
            // into the list remain for the next run.
            val read = usable(reply)
            // a salvaged reading does not replace a richer one made before
            val blocks = if (read.partial == null) read else richer(durable, read) ?: read
            // When the earlier entry is kept, this call's requests are not recorded, because they
            // did not produce it.
            val partKept = if (blocks === read) reply.kept else emptyList()
            parts[i] = blocks
            kept.addAll(partKept)
            partDone(i, blocks, partKept)
        }
        // Every slot is non-null at this point, because the loop either skipped a non-null entry
        // or assigned one.
        val done = parts.map { requireNotNull(it) }
        val mergeSystem = if (withTitle) titled(MERGE_SYSTEM) else MERGE_SYSTEM
        // The merge is never salvaged from a cut reply; only a reply that can be read counts.
        val reply = ask(call("merge"), dated(mergeSystem, day), mergeInput(done), salvage = { null })
        // A merge that is readable but has an empty summary is treated like a failed one, and its
        // requests are not kept.
        val merged = reply.blocks?.takeIf { it.summary.isNotEmpty() }
        if (merged != null) kept.addAll(reply.kept)
        // progress is never destroyed by a failed merge
        val blocks = merged ?: concatenate(done).copy(partial = reply.detail.ifEmpty { "merge without a summary" })
        // Collects the final reason and every part's reason, for example "merge without a summary;
        // first length with 5000 characters, retry …", and gives null when there are none.
        val partial = (listOf(blocks.partial) + done.map { it.partial })
            .filterNot { it.isNullOrEmpty() }.joinToString("; ").ifEmpty { null }
        return Result(blocks.copy(partial = partial), kept)
    }

    /**
     * The summary heading is always written, even over an empty summary. The other sections appear
     * only when they have items, each after a blank line. due, title and partial are never
     * rendered.
     */
    fun markdown(blocks: Blocks, labels: Labels): String = buildList {
        add("## ${labels.summary}")
        add(blocks.summary.trim())
        for ((label, items) in listOf(
            labels.decisions to blocks.decisions,
            labels.openQuestions to blocks.openQuestions,
            labels.nextSteps to blocks.nextSteps,
        )) {
            if (!items.isNullOrEmpty()) {
                add(""); add("## $label"); addAll(items.map { "- $it" })
            }
        }
    }.joinToString("\n")
}
