/*
 * Turns the model's tool call for in-app buttons into a short, bounded list of typed items, and
 * turns those items back into JSON. The model is given SCHEMA. When it calls the tool, offer
 * parses the arguments, filters them through sanitize and returns either an ok result carrying the
 * surviving items or a rejection. closes decides whether a turn consisted only of accepted offers.
 * fromReceipts later rebuilds the buttons from stored receipts by running their items through
 * sanitize again, so the same checks apply whether the data comes straight from the model or from
 * storage.
 */
package com.alrerix.android.assistant

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The in-app buttons the assistant can offer, and how they are kept safe.

A model never shows a button by mentioning one in its reply. It offers buttons by calling this
tool, and the app keeps only the entries that form a valid action: the kind must be one the phone
knows, a process id must match [PROCESS_ID], and the wording is trimmed, de-whitespaced and
bounded. Whatever else the model sends never reaches the screen. */
object AssistantAppActions {

    /** A button the model can offer, closed: the kinds are the ones this app can perform, and each
     *  carries exactly the fields the action needs. */
    sealed interface Item {
        /**
         * The wire string written by json and listed in offer's "offered" array; key also uses it
         * to deduplicate every kind except retry_process.
         */
        val kind: String
        /** Ask for a file and transcribe it into the open note, or a new one. */
        data object TranscribeFile : Item { override val kind = "transcribe_file" }

        /** Resubmit a job that failed. */
        data class RetryProcess(val processId: String, val label: String) : Item { override val kind = "retry_process" }

        /** Open the in-app feedback form with a drafted description of the issue. The person
         *  reviews the draft there and sends it themselves. */
        data class Feedback(val type: String, val draft: String) : Item { override val kind = "feedback" }
    }

    /**
     * The function name declared in SCHEMA and matched by offered and closes against receipts and
     * calls.
     */
    const val TOOL = "offer_app_actions"
    /**
     * Bounds the schema's maxItems and the sanitize loop, which stops once three distinct valid
     * items are kept.
     */
    const val MAX_ITEMS = 3
    /**
     * Both limits count characters and are applied with take after trimming; the schema advertises
     * the same maxLength values.
     */
    const val MAX_LABEL = 80
    const val MAX_DRAFT = 1200

    /** The only process ids accepted from the model. */
    private val PROCESS_ID = Regex("^[A-Za-z0-9:_-]{1,200}$")

    /** The rules the model reads when deciding, kept next to the schema. */
    private const val RULES = "Buttons that do the action inside Alrerix when the person taps them. " +
        "Use them instead of explaining steps or sending the person to another tool. " +
        "transcribe_file: opens the file picker and transcribes the audio or video into the open " +
        "note, or into a new note when none is open. Offer it when the person wants to transcribe " +
        "a file or asks to attach one. The app shows the credits before starting. " +
        "retry_process: retries a failed job of this phone, with the real process_id that " +
        "list_processes returned and its name as label. Offer it only for a job list_processes " +
        "marks retryable. The app shows the credits before starting. " +
        "feedback: opens Send idea or report with a draft the person reviews and sends themselves. " +
        "type idea for something the app does not do, report for a failure you cannot solve. " +
        "The draft describes the case in first person, in the person's language, without private " +
        "data. It changes nothing by itself. " +
        "Write the answer in text first."

    /**
     * A function-tool declaration whose parameters are a JSON Schema, with RULES plus an example
     * call as its description. sanitize does not rely on the model honouring it: it checks kind,
     * process_id and lengths again itself.
     */
    val SCHEMA: JSONObject = JSONObject().put("type", "function").put(
        "function", JSONObject()
            .put("name", TOOL)
            .put("description", "$RULES Example: {\"items\":[{\"kind\":\"transcribe_file\"}]}")
            .put(
                "parameters", JSONObject().put("type", "object")
                    .put(
                        "properties", JSONObject().put(
                            "items", JSONObject()
                                .put("type", "array")
                                .put("minItems", 1)
                                .put("maxItems", MAX_ITEMS)
                                .put(
                                    "items", JSONObject().put("type", "object")
                                        .put(
                                            "properties", JSONObject()
                                                .put(
                                                    "kind",
                                                    JSONObject().put("type", "string")
                                                        .put("enum", JSONArray(listOf("transcribe_file", "retry_process", "feedback"))),
                                                )
                                                .put("process_id", JSONObject().put("type", "string").put("minLength", 1).put("maxLength", 200))
                                                .put("label", JSONObject().put("type", "string").put("maxLength", MAX_LABEL))
                                                // Present only on `feedback`.
                                                .put("type", JSONObject().put("type", "string").put("enum", JSONArray(listOf("idea", "report"))))
                                                .put("draft", JSONObject().put("type", "string").put("maxLength", MAX_DRAFT)),
                                        )
                                        .put("required", JSONArray(listOf("kind")))
                                        // Closed per item: unknown fields are not allowed.
                                        .put("additionalProperties", false),
                                ),
                        ),
                    )
                    .put("required", JSONArray(listOf("items"))).put("additionalProperties", false),
            ),
    )

    /** Keep only actions this app is certain it can perform; one bad item does not sink the rest,
     *  and an invalid button is dropped without a word. */
    fun sanitize(raw: Any?): List<Item> {
        // Accepts an already parsed JSONArray or a JSON string. A string that does not parse makes
        // JSONArray throw, which runCatching turns into null; null and any other type yield an
        // empty list.
        val items = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        } ?: return emptyList()
        val out = ArrayList<Item>()
        for (i in 0 until items.length()) {
            // Entries that are not objects, such as strings or numbers, make optJSONObject return
            // null and are skipped.
            val item = items.optJSONObject(i) ?: continue
            // A missing kind reads as an empty string, falls to else and is skipped.
            val accepted: Item = when (item.optString("kind")) {
                "transcribe_file" -> Item.TranscribeFile
                "retry_process" -> {
                    // Falls back to processId when process_id is missing or blank, and trims
                    // before matching. For example {"processId":" job_42 "} gives "job_42". Any id
                    // outside 1 to 200 letters, digits, colons, underscores or hyphens drops the
                    // item.
                    val id = item.optString("process_id").ifBlank { item.optString("processId") }.trim()
                    if (!PROCESS_ID.matches(id)) continue
                    // The label collapses every whitespace run, newlines included, to one space,
                    // then trims and cuts to 80 characters, so "Retry\n\n  upload" becomes "Retry
                    // upload". A missing label becomes an empty string.
                    Item.RetryProcess(
                        id,
                        item.optString("label").replace(Regex("\\s+"), " ").trim().take(MAX_LABEL),
                    )
                }
                // An unknown type becomes report.
                "feedback" -> Item.Feedback(
                    if (item.optString("type") == "idea") "idea" else "report",
                    item.optString("draft").trim().take(MAX_DRAFT),
                )
                else -> continue
            }
            // Two buttons with one meaning are one entry.
            if (out.none { key(it) == key(accepted) }) out.add(accepted)
            // Checked after every accepted item, and duplicates are never added. For example,
            // transcribe_file, transcribe_file, feedback, retry r1 and retry r2 keep
            // transcribe_file, feedback and r1, then stop.
            if (out.size >= MAX_ITEMS) break
        }
        // Order follows the first appearance of each item in the model's list.
        return out
    }

    /**
     * Retry buttons differ by process id, so retries of two jobs both stay. Every other kind is
     * kept once, so a second feedback item with another draft is dropped in favour of the first.
     */
    private fun key(item: Item) = when (item) {
        is Item.RetryProcess -> "r:${item.processId}"
        else -> item.kind
    }

    /**
     * Writes the field names sanitize reads, so a serialized item passes sanitize again when
     * fromReceipts reads it back.
     */
    fun json(item: Item): JSONObject = when (item) {
        Item.TranscribeFile -> JSONObject().put("kind", item.kind)
        is Item.RetryProcess ->
            JSONObject().put("kind", item.kind).put("process_id", item.processId).put("label", item.label)
        is Item.Feedback ->
            JSONObject().put("kind", item.kind).put("type", item.type).put("draft", item.draft)
    }

    /** The tool result the model sees: the valid items as offered, or a rejection when none
     *  survives the check. */
    @Throws(JSONException::class)
    fun offer(arguments: String): JSONObject {
        // Malformed arguments give a null root, and sanitize(null) is empty, so the call ends in a
        // rejection instead of an exception.
        val root = runCatching { JSONObject(arguments) }.getOrNull()
        val items = sanitize(root?.opt("items"))
        // The rejection names the valid kinds, so the model can call again with usable items.
        if (items.isEmpty()) {
            return JSONObject()
                .put("status", "rejected")
                .put("code", "empty_app_actions")
                .put("error", "offer_app_actions needs items with a valid kind: transcribe_file, retry_process with the real process_id from list_processes, or feedback.")
        }
        // "offered" lists the kinds in order. "items" holds the serialized items that fromReceipts
        // reads later.
        return JSONObject()
            .put("status", "ok")
            .put("offered", JSONArray(items.map { it.kind }))
            .put("items", JSONArray(items.map(::json)))
    }

    /**
     * A receipt counts only when its action is this tool and its result status is "ok", so
     * rejected offers are ignored by closes and fromReceipts.
     */
    fun offered(receipt: JSONObject): Boolean =
        receipt.optString("action") == TOOL && receipt.optJSONObject("result")?.optString("status") == "ok"

    /** True when the turn made calls and every one of them is an offer of app actions whose
     *  result was accepted. */
    @Throws(JSONException::class)
    fun closes(calls: JSONArray, results: JSONArray): Boolean {
        // A turn with no calls never closes.
        if (calls.length() == 0) return false
        // Results are indexed by callId. If two results share an id, associateBy keeps the last
        // one.
        val byCall = (0 until results.length()).map { results.getJSONObject(it) }.associateBy { it.optString("callId") }
        // Any call to another tool, a call without a matching result, or a rejected offer makes
        // this false. getJSONObject throws on entries that are not objects.
        return (0 until calls.length()).map { calls.getJSONObject(it) }.all { call ->
            call.optJSONObject("function")?.optString("name") == TOOL &&
                byCall[call.optString("id")]?.let(::offered) == true
        }
    }

    /** The buttons of the last accepted offer among the receipts. Empty when nothing was offered
     *  or nothing survives the check. */
    fun fromReceipts(receipts: List<JSONObject>): List<Item> {
        // Takes the last accepted offer in list order, so an earlier offer is replaced by a later
        // one.
        val offered = receipts.lastOrNull(::offered)
        // A receipt without a result or items gives an empty list. Stored items pass the same
        // checks and limits again.
        return offered?.optJSONObject("result")?.optJSONArray("items")?.let(::sanitize) ?: emptyList()
    }
}
