/*
 * Derives query columns for a stored entity from its JSON body. indexed() copies a parent id, a
 * kind string and a timestamp from the body into the entity for cards, activity-like types and
 * events. Cards also get a trimmed summary JSON.
 */
package com.alrerix.android.flows

import java.time.DateTimeException
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val LIVE_TYPES = "('flow','card','activity','task','attachment','link')"

/**
 * Card summaries keep only custom fields whose key is in this set.
 */
val METRIC_FIELDS: Set<String> = setOf("cf_progreso", "cf_riesgo", "cf_fecha_objetivo", "cf_bloqueado", "cf_racha")

// Epoch millis from a number, a numeric string or an ISO-8601 instant; 0 when none of these.
private fun JSONObject.millis(key: String): Long {
    val value = opt(key)
    if (value is Number) return value.toLong()
    // Anything that is neither a number nor a string, including a missing key, yields 0.
    val raw = value as? String ?: return 0L
    // A numeric string is read as millis directly. Otherwise the value is parsed as an instant, so
    // "1970-01-01T00:00:01Z" gives 1000.
    return raw.toLongOrNull() ?: try { Instant.parse(raw).toEpochMilli() } catch (_: DateTimeException) { 0L }
}

fun FlowEntity.indexed(): FlowEntity {
    // Malformed JSON returns the entity unchanged instead of throwing.
    val body = try { JSONObject(json) } catch (_: JSONException) { return this }
    // Types not listed keep their existing index fields.
    return when (type) {
        "card" -> copy(
            parent = body.text("flowId").takeIf { it.isNotBlank() },
            kind = body.text("stage"),
            at = body.millis("updatedAt"),
            summary = JSONObject()
                .apply {
                    // Only keys that are present and non-null are copied, so absent values are
                    // left out rather than stored as JSON null.
                    listOf(
                        "flowId", "stage", "expectedRevenue", "currency", "probability",
                        "source", "origin", "updatedAt", "lastActivityAt", "cycleCount",
                    ).forEach { key -> if (body.has(key) && !body.isNull(key)) put(key, body.get(key)) }
                    // customFields is always written, as an empty array when nothing matches.
                    put(
                        "customFields",
                        JSONArray(body.array("customFields").objects().filter { it.text("key") in METRIC_FIELDS }),
                    )
                }
                .toString(),
        )
        "activity", "task", "attachment" -> copy(
            parent = body.text("leadId"),
            kind = body.text("status"),
            at = body.millis("dueAt"),
        )
        "event" -> copy(
            parent = body.text("leadId"),
            kind = body.text("eventType"),
            at = body.millis("createdAt"),
        )
        else -> this
    }
}
