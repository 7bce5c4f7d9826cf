/*
 * Converts card dates between stored epoch milliseconds and ISO instant text, checks card
 * arguments against a flow's field definitions, and gives stages unique ids. flowDateMillis is the
 * one parser behind flowDateArg, withStoredDates and the date check in cardErrors. Validation
 * collects messages instead of throwing, so an empty list means the arguments passed.
 */
package com.alrerix.android.flows

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

val FLOW_DATE_KEYS = setOf("expectedCloseDate", "generatedAt")

// Digit strings longer than nine characters are read as epoch milliseconds; other text is parsed as an ISO date or date-time in UTC.
fun flowDateMillis(value: String): Long? {
    val text = value.trim()
    if (text.isEmpty()) return null
    // A non-positive digit string such as -5000000000 returns null at once. Text that is not a
    // whole number, or has nine characters or fewer, goes on to the parsers below.
    if (text.length > 9) text.toLongOrNull()?.let { return it.takeIf { millis -> millis > 0 } }
    // The first parser to succeed wins, so 2024-03-05 fails the three date-time forms and becomes
    // midnight UTC of that day.
    return try {
        Instant.parse(text).toEpochMilli()
    } catch (error: DateTimeException) {
        try {
            OffsetDateTime.parse(text).toInstant().toEpochMilli()
        } catch (error: DateTimeException) {
            try {
                LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (error: DateTimeException) {
                try {
                    LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                } catch (error: DateTimeException) {
                    null
                }
            }
        }
    }
}

/**
 * Gives an ISO instant string or JSON null. Numbers are read as epoch millis with any fraction
 * dropped, and zero or less gives null. Blank text gives null, while unparseable text or any other
 * type throws date_invalid.
 */
fun flowDateArg(value: Any?): Any = when (value) {
    null, JSONObject.NULL -> JSONObject.NULL
    is Number -> value.toLong().takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL
    is String -> if (value.isBlank()) JSONObject.NULL
        else flowDateMillis(value)?.let { Instant.ofEpochMilli(it).toString() } ?: throw IllegalArgumentException("date_invalid")
    else -> throw IllegalArgumentException("date_invalid")
}

/**
 * Rewrites each present date key as epoch millis. Explicit nulls stay null, and unparseable text
 * also becomes null rather than failing.
 */
fun JSONObject.withStoredDates(): JSONObject = copyJson(this).also { item ->
    FLOW_DATE_KEYS.forEach { key ->
        if (item.has(key)) item.put(key, if (item.isNull(key)) JSONObject.NULL else (flowDateMillis(text(item, key)) ?: JSONObject.NULL))
    }
}

fun cardErrors(flow: FlowRecord, args: JSONObject): List<String> = buildList {
    if (text(args, "name").isBlank()) add(tr("Escribe el nombre", "Enter the name"))
    if (text(args, "name").trim().length > 240) add(tr("El nombre admite hasta 240 caracteres", "The name allows up to 240 characters"))
    // Tags arrive either as a JSON array or as comma-separated text. In both cases the limit is 12
    // tags, each at most 80 characters after trimming.
    val tags = if (args.opt("tags") is JSONArray) array(args, "tags").let { array ->
        List(array.length(), array::getString)
    } else text(args, "tags").split(',').filter(String::isNotBlank)
    if (tags.size > 12 || tags.any { it.trim().length > 80 }) add(tr("Usa hasta 12 etiquetas de 80 caracteres", "Use up to 12 tags of 80 characters"))
    flow.list("fields").filter { it.optBoolean("required") }.forEach { field ->
        val key = text(field, "key")
        // Keys starting with cf_ are read from the customFields entry with the same key, and other
        // required keys are read from args directly.
        val value = if (key.startsWith("cf_")) objects(array(args, "customFields")).firstOrNull { text(it, "key") == key }?.let { text(it, "value") }.orEmpty() else text(args, key)
        if (value.isBlank()) add("${tr("Falta", "Required")} ${text(field, "label", key)}")
    }
    flow.list("fields").filter { it.optBoolean("enabled", true) && text(it, "key").startsWith("cf_") }.forEach { field ->
        val key = text(field, "key")
        val value = objects(array(args, "customFields")).firstOrNull { text(it, "key") == key }?.let { text(it, "value") }.orEmpty()
        if (value.isBlank()) return@forEach
        val invalid = when (text(field, "type")) {
            "number", "currency", "percent" -> {
                val number = value.toDoubleOrNull()
                // Percent also needs a value from 0 to 100, so 120 is flagged for a percent field
                // but passes for a number or currency field.
                !(number != null && number.isFinite() && (text(field, "type") != "percent" || number in 0.0..100.0))
            }
            "date" -> try {
                LocalDate.parse(value.take(10))
                false
            } catch (error: DateTimeException) {
                true
            }
            "select" -> array(field, "options").let { it.length() > 0 && List(it.length(), it::getString).none { option -> option == value } }
            else -> false
        }
        if (invalid) add("${tr("Revisa", "Check")} ${text(field, "label", text(field, "key"))}")
    }
    FLOW_DATE_KEYS.forEach { key -> if (text(args, key).isNotBlank() && flowDateMillis(text(args, key)) == null) add(tr("Revisa la fecha, usa AAAA-MM-DD", "Check the date, use YYYY-MM-DD")) }
    args.optJSONObject("__nextStep")?.let { step -> if (text(step, "title").isBlank() || !step.has("dueAt")) add(tr("Completa el siguiente paso antes de crear", "Complete the next step before creating")) }
}

fun normalizedStages(stages: List<JSONObject>): List<JSONObject> {
    val used = linkedSetOf<String>()
    return stages.mapIndexed { index, item ->
        val base = stageId(text(item, "name")).ifBlank { "stage_${index + 1}" }
        var id = base
        var suffix = 2
        // used.add fails on a repeat, so two stages with the same name get base and base_2. The
        // base is cut so that the suffixed id stays within 32 characters.
        while (!used.add(id)) {
            val tail = "_$suffix"
            id = base.take(32 - tail.length) + tail
            suffix++
        }
        merge(item, JSONObject().put("id", id))
    }
}
