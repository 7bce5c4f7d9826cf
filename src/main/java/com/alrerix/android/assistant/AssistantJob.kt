/*
 * Holds one assistant job and serializes it to JSON with a scrubbed, shortened name.
 */
package com.alrerix.android.assistant

import java.time.Instant
import org.json.JSONObject

data class AssistantJob(
    val id: String, val kind: String, val name: String,
    val state: String, val error: String?, val at: Long,
    val note: String? = null,
    val retryable: Boolean = false,
    val millis: Long = 0L,
    val credits: Int = 0,
    val operationIds: List<String> = emptyList()
) {
    /**
     * Drops a URL's query and fragment, turns quotes and line breaks into spaces, then caps the
     * name at 80 chars plus an ellipsis.
     */
    fun safeName(): String = name
        .replace(Regex("(https?://[^\\s?#]+)[?#]\\S*", RegexOption.IGNORE_CASE), "$1")
        .replace(Regex("[\"\\r\\n]+"), " ")
        .trim()
        .let { name -> if (name.length <= 80) name else "${name.take(80)}…" }

    /**
     * Minutes round up, so 60_001 ms gives 2, and a zero millis value leaves the minutes key out.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("kind", kind).put("name", safeName()).put("state", state)
        .put("error", error ?: JSONObject.NULL).put("at", Instant.ofEpochMilli(at).toString())
        .put("note", note ?: JSONObject.NULL).put("retryable", retryable)
        .apply { if (millis > 0) put("minutes", (millis + 59_999) / 60_000) }
}
