/*
 * Runs a two-step grammar review against the server: offer builds the source text from the
 * editor's blocks, stores it with the dictionary-derived ignored words and requests a cost
 * estimate, and run posts the same body for the real check and sends the resulting marks back
 * through command. Both steps share one job, and each writes state.grammar only while it still
 * holds the exact offer object it created, so a newer offer or a cancel is never overwritten by a
 * late response. run needs an offer whose estimate has filled in credits. marked reads the charge
 * stored by a check once, after the editor reports how many marks it placed.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.SessionManager
import java.text.NumberFormat
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The note's grammar review: an estimate that changes nothing, then the
 * actual check once the user starts it. A running check can be cancelled.
 */
class NoteGrammar(
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: EditorUiState,
    private val command: (String, Any?, JSONObject) -> Unit,
    private val dictionary: () -> List<String>,
) {
    /**
     * The single coroutine in flight, either an estimate or a check; each launch replaces it.
     */
    private var job: Job? = null
    /**
     * Set by offer and read by both run and body, so the check sends exactly the text that was
     * estimated.
     */
    private var source: GrammarSource? = null
    private var words: List<String> = emptyList()
    /**
     * Credits charged and the truncation flag from the last check, kept until marked consumes
     * them.
     */
    private var result: Pair<Double, Boolean>? = null

    fun ask() {
        command("grammarText", null, JSONObject())
    }

    fun offer(event: JSONObject) {
        val blocks = event.optJSONArray("blocks") ?: JSONArray()
        val text = grammarSource(
            List(blocks.length()) { index ->
                val block = blocks.getJSONObject(index)
                SpellBlock(block.getInt("pos"), block.getString("text"))
            },
        )
        // Blank text returns before source, words or state.grammar change, so any earlier offer
        // stays as it was.
        if (text.text.isBlank()) {
            state.notice = tr("No hay texto que revisar.", "There is no text to review.")
            return
        }

        source = text
        words = grammarWords(text.text, dictionary())
        val offer = GrammarOffer(event.optBoolean("selection"), text.truncated)
        state.grammar = offer
        // Cancelling the earlier job stops its work; the identity checks below also cover a
        // response that arrives anyway.
        job?.cancel()
        job = scope.launch {
            try {
                val estimate = withContext(Dispatchers.IO) {
                    post("/v1/grammar/estimate", body())
                }
                // Only fills in credits if no newer offer or cancel has replaced this one.
                if (state.grammar === offer) {
                    state.grammar = offer.copy(
                        credits = grammarCredits(estimate.optDouble("credits_max")),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (state.grammar === offer) state.grammar = null
                fail(error)
            }
        }
    }

    fun run() {
        val offer = state.grammar ?: return
        // A second tap while the estimate is pending or a check is already running does nothing.
        if (offer.credits == null || offer.running) return
        val text = source ?: return
        val running = offer.copy(running = true)
        state.grammar = running
        job = scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // Each check carries a fresh request_id, so two runs never share one.
                    post(
                        "/v1/grammar/check",
                        body().put("request_id", "grammar:${UUID.randomUUID()}"),
                    )
                }
                // Marks are built from the stored source, whose block positions map issues back to
                // editor offsets.
                val marks = grammarMarks(text, grammarIssues(response))
                if (state.grammar === running) state.grammar = null
                // Stored before the marks are sent, so marked can find it when the editor answers
                // with its count.
                result = Pair(response.optDouble("credits_charged"), text.truncated)
                command(
                    "grammarMarks",
                    null,
                    JSONObject().put(
                        "marks",
                        JSONArray(
                            marks.map { mark ->
                                JSONObject()
                                    .put("from", mark.from)
                                    .put("to", mark.to)
                                    .put("find", mark.find)
                                    .put("replace", mark.replace)
                                    .put("kind", mark.kind)
                                    .put("note", mark.note)
                            },
                        ),
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (state.grammar === running) state.grammar = null
                fail(error)
            }
        }
    }

    /**
     * Clears the offer shown to the user; a result from a finished check is left for marked.
     */
    fun cancel() {
        job?.cancel()
        job = null
        state.grammar = null
    }

    /**
     * Consumes result once, so a repeated count report without a new check shows nothing. For
     * example, count 3 with 1.5 credits charged and a truncated source gives three sentences: the
     * plural summary, the credit line and the 12,000-character note.
     */
    fun marked(count: Int) {
        val charged = result ?: return
        result = null
        val summary = when (count) {
            0 -> tr(
                "La revisión no encontró nada que cambiar.",
                "The review found nothing to change.",
            )
            1 -> tr(
                "1 sugerencia marcada. Tócala para verla.",
                "1 suggestion marked. Tap it to see it.",
            )
            else -> tr(
                "{0} sugerencias marcadas. Toca cada una para verla.",
                "{0} suggestions marked. Tap each one to see it.",
                count,
            )
        }
        // optDouble yields NaN when credits_charged is missing, so both a missing and a zero
        // charge drop the credit sentence.
        val credits = if (charged.first.isFinite() && charged.first > 0) {
            // Uses the device locale with at most two decimals, e.g. 1.5 shows as "1.5" in
            // English.
            val localized = NumberFormat.getNumberInstance().apply {
                maximumFractionDigits = 2
            }.format(charged.first)
            " " + tr(
                "Se cobraron {0} créditos.",
                "{0} credits were charged.",
                localized,
            )
        } else ""
        val truncated = if (charged.second) {
            " " + tr(
                "Solo se revisaron los primeros 12.000 caracteres.",
                "Only the first 12,000 characters were reviewed.",
            )
        } else ""
        state.notice = summary + credits + truncated
    }

    /**
     * Parsing the string copy keeps the put from changing the caller's event object.
     */
    fun card(event: JSONObject): JSONObject = JSONObject(event.toString()).put("grammar", true)

    fun accept(card: JSONObject) = command("grammarReplace", card.optString("replace"), span(card))

    fun ignore(card: JSONObject) = command("grammarIgnore", null, span(card))

    fun stale() {
        state.notice = tr(
            "El texto cambió desde la revisión, así que la sugerencia se quitó.",
            "The text changed since the review, so the suggestion was removed.",
        )
    }

    /**
     * optInt and optString yield 0 and an empty string when a field is absent.
     */
    private fun span(card: JSONObject) = JSONObject()
        .put("from", card.optInt("from"))
        .put("to", card.optInt("to"))
        .put("find", card.optString("find"))

    /**
     * Sends empty text if no offer has set source yet.
     */
    private fun body() = JSONObject()
        .put("text", source?.text.orEmpty())
        .put("ignored_words", JSONArray(words))

    private fun post(path: String, body: JSONObject): JSONObject {
        // Without a signed-in owner this throws before any request, and fail maps it to the
        // sign-in message.
        val account = CaptureRuntime.owner(context) ?: throw ApiClient.NotSignedInException()
        return JSONObject(
            ApiClient.postJsonBound(context, path, body.toString(), account),
        )
    }

    private fun fail(error: Exception) {
        Log.e("NoteGrammar", "Grammar review failed", error)
        state.fail(
            when (error) {
                is ApiClient.ApiException -> error.message
                    ?.takeUnless { it.isBlank() || it.startsWith("HTTP ") }
                    ?: tr(
                        "No se pudo revisar la gramática. Tu nota no cambió. Vuelve a intentarlo.",
                        "The grammar could not be reviewed. Your note did not change. Try again.",
                    )
                is ApiClient.NotSignedInException,
                is SessionManager.SessionExpiredException,
                -> tr(
                    "Vuelve a iniciar sesión para revisar la gramática.",
                    "Sign in again to review the grammar.",
                )
                else -> tr(
                    "No se pudo revisar la gramática. Revisa tu conexión y vuelve a intentarlo.",
                    "The grammar could not be reviewed. Check your connection and try again.",
                )
            },
        )
    }
}
