/*
 * Rebuilds assistant calls from the editor page into allowlisted bodies and sends them through
 * ApiClient. `call` reads the event's id and path and rebuilds the body with `request`. It then
 * checks the cancel map, resolves the owner and sends the request under a tag built from the id.
 * The outcome is wrapped in an ok/data or ok/error envelope. `cancel` shares the `canceled` map
 * with `call`, so a cancel that arrives before dispatch still stops the send. Markers expire after
 * two minutes and are swept on each check.
 */
package com.alrerix.android.assistant

import android.content.Context
import android.util.Log
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.net.ApiClient
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Request mapping for the editor page's assistant calls. The page
 *  forwards its requests through this bridge, which only passes
 *  allowlisted, rebuilt bodies on to [ApiClient]. */
object AssistantEditorBridge {
    /**
     * Request and suggestion ids must be 1 to 80 letters, digits, underscores or hyphens.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,80}$")
    private val EVENTS = setOf("requested", "shown", "accepted", "rejected", "empty", "filtered")
    private val REASONS = setOf("literal_fact", "empty", "overlap", "cancelled")
    /**
     * Receipt paths end in exactly one id segment, so extra segments or a query string fail the
     * match.
     */
    private val RECEIPT = Regex("^/v1/usage/operations/[A-Za-z0-9_-]{1,80}$")

    /// Upper bound for max_tokens on autocomplete chat requests.
    const val MAX_TOKENS = 2048

    // System directive sent with every autocomplete request.
    const val SYSTEM: String =
        "You complete notes inside Quillbook. Continue naturally at the cursor, " +
            "in the note's language, without repeating text or explaining. " +
            "Preserve list, task and heading structure. Return only the proposed insertion."

    /// Entries older than this are swept opportunistically, so a cancel
    /// for a call that already finished (or never started) is not kept
    /// forever.
    private const val CANCEL_TTL_MS = 120_000L

    /// callId → cancel timestamp. A cancel can arrive before its call
    /// starts, so the marker is recorded and checked before dispatch.
    private val canceled = ConcurrentHashMap<String, Long>()

    /**
     * Consumes the marker: a true result removes it, so a later check for the same id is false
     * unless cancel runs again.
     */
    private fun wasCanceled(id: String): Boolean {
        val now = System.currentTimeMillis()
        // A marker stamped at 0 is dropped by any check after 120000 ms.
        canceled.entries.removeIf { now - it.value > CANCEL_TTL_MS }
        return canceled.remove(id) != null
    }

    /** Number of recorded cancellations still pending, after sweeping expired ones. */
    internal fun pendingCancellations(now: Long = System.currentTimeMillis()): Int {
        // `now` is a parameter so the count can be taken against a given time.
        canceled.entries.removeIf { now - it.value > CANCEL_TTL_MS }
        return canceled.size
    }

    /** Allowlisted operations only: autocomplete chat, autocomplete
     *  events and v1 usage receipts. Returns the body to send, or null
     *  when the request is refused. */
    fun request(path: String, body: JSONObject?): JSONObject? {
        // Only request_id, max_tokens, before and after are read from the page; engine, purpose
        // and system are always fixed here.
        if (path == "/v1/assistant/chat" && body != null) {
            // A missing id reads as "", which fails the 1-to-80 length, so the whole request is
            // refused.
            val id = body.optString("request_id").takeIf { ID.matches(it) } ?: return null
            // max_tokens defaults to 2048 and is clamped, so 0 becomes 1 and 5000 becomes 2048;
            // before keeps its last 12000 characters and after its first 6000, and both are sent
            // as a serialized JSON string inside content.
            return JSONObject()
                .put("request_id", id)
                .put("engine", "normal")
                .put("purpose", "autocomplete")
                .put("max_tokens", body.optInt("max_tokens", MAX_TOKENS).coerceIn(1, MAX_TOKENS))
                .put("system", SYSTEM)
                .put("messages", JSONArray().put(JSONObject()
                    .put("role", "user")
                    .put("content", JSONObject()
                        .put("before", body.optString("before").takeLast(12_000))
                        .put("after", body.optString("after").take(6_000))
                        .toString())))
        }
        // Both the suggestion id and the event type must validate; latency is clamped to 0..600000
        // ms, and a missing one reads as 0.
        if (path == "/v1/assistant/autocomplete-events" && body != null) {
            val suggestion = body.optString("suggestion_id").takeIf { ID.matches(it) } ?: return null
            val event = body.optString("event_type").takeIf { EVENTS.contains(it) } ?: return null
            return JSONObject()
                .put("suggestion_id", suggestion)
                .put("event_type", event)
                .put("forced", false)
                .put("latency_ms", body.optLong("latency_ms").coerceIn(0, 600_000))
                .apply {
                    // An unknown reason is dropped rather than refusing the event.
                    body.optString("reason").takeIf { REASONS.contains(it) }?.let {
                        put("reason", it)
                    }
                }
        }
        // Receipts are accepted only without a body; the empty object only marks acceptance, and
        // `call` sends no body for these paths.
        if (body == null && RECEIPT.matches(path)) return JSONObject()
        // Any other path, or a known path with a body where none belongs or none where one is
        // required, is refused.
        return null
    }

    private fun tag(id: String) = "assistant-editor:$id"

    /**
     * The marker is recorded before the tagged request is cancelled, so a call that has not yet
     * sent sees it at its check.
     */
    fun cancel(id: String) {
        canceled[id] = System.currentTimeMillis()
        ApiClient.cancelTagged(tag(id))
    }

    /** Returns an {ok,data|error} envelope for the page. The reply names
     *  the callId from the parsed event. */
    fun call(context: Context, event: JSONObject): JSONObject {
        // This runs outside the try, so an event without an id throws to the caller instead of
        // producing an envelope.
        val id = event.getString("id")
        val reply = JSONObject().put("callId", id)
        return try {
            val path = event.getString("path")
            val body = request(path, event.optJSONObject("body"))
                ?: throw IllegalArgumentException("assistant_call_refused")
            // The cancel check comes after validation but before the owner lookup and the network
            // send.
            if (wasCanceled(id)) throw IllegalStateException("canceled")
            val owner = CaptureRuntime.owner(context)
                ?: throw IllegalArgumentException("auth_required")
            // v1 usage receipts carry no body at all.
            val response = ApiClient.sendTagged(
                context, path, body.takeUnless { path.startsWith("/v1/usage/") }?.toString(),
                owner, tag(id)
            )
            // A response that is not a JSON object throws here and becomes an error envelope.
            reply.put("ok", true).put("data", JSONObject(response))
        } catch (exception: Exception) {
            // A cancel that landed while the call was running suppresses the error log.
            if (!wasCanceled(id)) Log.e("AssistantEditor", "Suggestion call failed", exception)
            // The error carries the exception message, such as "canceled" or
            // "assistant_call_refused", or the class name when there is none.
            reply.put("ok", false).put("error", exception.message ?: exception.javaClass.simpleName)
        }
    }
}
