/*
 * Runs the page's text blocks through the platform spell checker and turns flagged words into
 * marks pushed to the editor through the command callback. A check splits the blocks into batches
 * and queues the check's seq once per batch. Each sentence-suggestions callback pops that queue,
 * drops answers for an older seq, and gathers marks until the last batch answers; the marks then
 * become the current ones and are published. The account dictionary is fetched once at
 * construction, and together with words ignored at runtime it fills a lowercased set that send
 * filters out, so marks can be re-sent without a new check. card and replace later look up and
 * apply suggestions from the stored marks, and close releases the session.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.net.ConvexClient
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Proofreads the page's spelling with the system spell checker: the
 * words it flags become marks that are sent to the editor, and the
 * words ignored or in the account dictionary are never marked.
 */
internal class NoteSpelling(
    private val context: Context,
    private val scope: CoroutineScope,
    /** Pushes a command to the editor: name, value, metadata. */
    private val command: (String, Any?, JSONObject) -> Unit,
) : SpellCheckerSession.SpellCheckerSessionListener {
    /**
     * Locale and bundle are null and the last argument is true, so the checker follows the
     * system's spell-checker language settings; if the service is missing or creation throws,
     * session stays null and check does nothing.
     */
    private val session = try {
        context.getSystemService(TextServicesManager::class.java)
            ?.newSpellCheckerSession(null, null, this, true)
    } catch (error: Exception) {
        Log.w("NoteSpelling", "Spell checker unavailable", error)
        null
    }
    /** Lowercased words never marked again this session. */
    private val known = mutableSetOf<String>()
    /** The account dictionary, current as last read. */
    var dictionary: List<String> = emptyList()
        private set

    /**
     * Sequence number of the latest check, taken from the editor's event; it is stamped on each
     * call and sent back with the marks.
     */
    private var seq = 0
    /**
     * Batches of the current check still unanswered; the check publishes when this falls to zero.
     */
    private var waiting = 0
    private var blocks: List<SpellBlock> = emptyList()
    /**
     * One seq per call sent, in send order; each callback is matched to a call by popping from the
     * front, so answers to calls from an earlier check are dropped in turn without touching
     * waiting.
     */
    private val calls = ArrayDeque<Int>()
    /**
     * Marks gathered across the batches of the current check, copied to marks only when all
     * batches are in.
     */
    private val found = mutableListOf<SpellMark>()
    /** The last completed check, per-word suggestions included. */
    private var marks: List<SpellMark> = emptyList()

    init {
        scope.launch {
            try {
                val prefs = withContext(Dispatchers.IO) {
                    ConvexClient.queryObject(
                        context, "userPreferences:get",
                        JSONObject(), CaptureRuntime.owner(context),
                    )
                }
                // The grammar setting is copied only when the account has one, so a missing key
                // leaves the local setting as it is.
                if (prefs.has("grammarCheck")) {
                    AppSettings.grammarFromAccount(
                        context, prefs.optBoolean("grammarCheck"),
                    )
                }
                val words = prefs.optJSONArray("customDictionary")
                    ?: JSONArray()
                dictionary = (0 until words.length()).map {
                    words.getString(it)
                }
                // Lowercased so that matching in send, like the ignore set, is case-insensitive.
                known += dictionary.map { it.lowercase() }
                // A check finished before the dictionary arrived:
                // re-send its marks without the now-known words.
                if (marks.isNotEmpty()) send()
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope still stops the coroutine instead of being
                // logged as a failed read.
                throw error
            } catch (error: Exception) {
                Log.w(
                    "NoteSpelling",
                    "Dictionary not read, the check goes on without it",
                    error,
                )
            }
        }
    }

    /** Checks the given blocks' words in the background. */
    @Throws(JSONException::class)
    fun check(event: JSONObject) {
        val session = this.session ?: return
        seq = event.optInt("seq")
        val decoded = event.optJSONArray("blocks") ?: JSONArray()
        blocks = (0 until decoded.length()).map {
            val block = decoded.getJSONObject(it)
            SpellBlock(
                block.getInt("pos"),
                block.getString("text"),
            )
        }
        found.clear()
        // An empty page still sends an empty mark list, which clears marks shown for earlier text.
        if (blocks.isEmpty()) {
            waiting = 0
            marks = emptyList()
            send()
            return
        }
        // The API takes a small batch of sentences per call.
        val batches = blocks.indices.chunked(CHUNK)
        // Set before the first call goes out: a callback that
        // comes before the next call starts must not read the
        // finished check.
        waiting = batches.size
        // Example: 70 blocks give index batches of 32, 32 and 6, so waiting is 3 and three calls
        // go out, each TextInfo carrying its block index as cookie and seq as sequence.
        try {
            for (batch in batches) {
                calls.addLast(seq)
                session.getSentenceSuggestions(
                    batch.map { index ->
                        TextInfo(blocks[index].text, index, seq)
                    }.toTypedArray(),
                    SUGGESTIONS,
                )
            }
        } catch (error: Exception) {
            Log.w("NoteSpelling", "Spell check not started", error)
            waiting = 0
        }
    }

    override fun onGetSuggestions(results: Array<SuggestionsInfo?>?) {
        // Only sentence suggestions are requested.
    }

    override fun onGetSentenceSuggestions(
        results: Array<SentenceSuggestionsInfo?>?,
    ) {
        // An answer with no recorded call is ignored; otherwise it is taken to answer the oldest
        // outstanding call.
        val checkedSeq = calls.removeFirstOrNull() ?: return
        // A check for an older page: dropping is enough.
        if (checkedSeq != seq) return
        for (info in results.orEmpty().filterNotNull()) {
            val ranges = mutableListOf<SpellRange>()
            var block = -1
            // block ends as the cookie of the last non-null word result, which is the index of the
            // block this sentence came from.
            for (i in 0 until info.suggestionsCount) {
                val result = info.getSuggestionsInfoAt(i) ?: continue
                block = result.cookie
                val attrs = result.suggestionsAttributes
                // A word counts only if it is flagged as a likely typo and is not found in the
                // checker's dictionary.
                val isMisspelling =
                    (attrs and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0 &&
                        (attrs and SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) == 0
                if (!isMisspelling) continue
                // Offset and length are positions within the checked block text; a negative
                // suggestion count is clamped so it yields no suggestions.
                ranges.add(
                    SpellRange(
                        offset = info.getOffsetAt(i),
                        length = info.getLengthAt(i),
                        suggestions = (0
                            until result.suggestionsCount.coerceAtLeast(0))
                            .map { result.getSuggestionAt(it) },
                    ),
                )
            }
            // A cookie outside the current blocks, or -1 when no word result was present, adds
            // nothing.
            blocks.getOrNull(block)?.let { spellBlock ->
                found.addAll(spellMarks(spellBlock, ranges, known))
            }
        }
        // Only the callback that finishes the last batch publishes; with three batches, the third
        // answer copies found into marks and sends.
        if (--waiting == 0) {
            marks = found.toList()
            send()
        }
    }

    /** Offers a replacement for a word pressed on in the page. */
    @Throws(JSONException::class)
    fun card(event: JSONObject): JSONObject {
        // Matches on from, to and word together, so once a newer check has moved or removed the
        // word, no suggestions are found.
        val mark = marks.firstOrNull {
            it.from == event.optInt("from") &&
                it.to == event.optInt("to") &&
                it.word == event.optString("word")
        }
        // The event is copied through its string form so the caller's object is left unchanged; at
        // most five suggestions are added, or an empty array.
        return JSONObject(event.toString())
            .put(
                "suggestions",
                JSONArray((mark?.suggestions ?: emptyList()).take(5)),
            )
    }

    /** Replaces the marked word with the choice. */
    @Throws(JSONException::class)
    fun replace(card: JSONObject, value: String) {
        // The card's range and word go with the value so the editor can locate the text to
        // replace.
        command("spellReplace", value, JSONObject()
            .put("from", card.optInt("from"))
            .put("to", card.optInt("to"))
            .put("word", card.optString("word")))
    }

    /** Never marks this word again for the session. */
    fun ignore(word: String) {
        // Marks already sent are not re-sent here; the editor is told through spellIgnore, and
        // known filters the word on the next send.
        known += word.lowercase()
        command("spellIgnore", word, JSONObject())
    }

    /** Teaches the account dictionary and never marks it again. */
    fun addWord(word: String, failed: () -> Unit) {
        // The word is hidden at once, before the server answers, and stays in known even when the
        // mutation fails and failed is called.
        ignore(word)
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ConvexClient.mutationObject(
                        context, "userPreferences:addDictionaryWord",
                        JSONObject().put("word", word), CaptureRuntime.owner(context),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("NoteSpelling", "Word not added to the dictionary", error)
                failed()
            }
        }
    }

    fun close() {
        try {
            session?.close()
        } catch (error: Exception) {
            Log.w("NoteSpelling", "Spell checker not closed", error)
        }
    }

    /** Sends the last check with known words filtered out (for
     * words that became known after the check). */
    private fun send() {
        // Filtering here rather than at check time lets a word that becomes known later, such as
        // from the dictionary load, drop out without a recheck; suggestions stay local and reach
        // the editor only through card.
        val visible = marks.filter {
            it.word.lowercase() !in known
        }
        command(
            "spellMarks", null,
            JSONObject()
                .put("seq", seq)
                .put(
                    "marks",
                    JSONArray(
                        visible.map {
                            JSONObject()
                                .put("from", it.from)
                                .put("to", it.to)
                                .put("word", it.word)
                        },
                    ),
                ),
        )
    }

    private companion object {
        /** Blocks checked per call. */
        const val CHUNK = 32
        /** Replacements offered per word. */
        const val SUGGESTIONS = 5
    }
}
