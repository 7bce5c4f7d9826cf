/*
 * Decides whether a card record satisfies one flow filter condition. `matches` is the only entry
 * point. It reads the condition's field name and sends it to a typed matcher: age, date, number,
 * urgency, free text, relation, activity, tag, origin, stage or source, and anything else is
 * treated as a custom field. Each matcher pulls a value out of the card, normalizes it, and
 * applies the condition's op. Text comparisons are trimmed and lower-cased, and dates become local
 * days in the system default zone, measured from the model's clock when a model is present. The
 * object keeps no state between calls.
 */
package com.alrerix.android.flows

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object FlowViewMatcher {

    private fun lower(value: String) = value.trim().lowercase()
    /**
     * Normalized condition values with blanks removed, so an all-blank value list makes equality
     * false and "not_eq" true.
     */
    private fun wanted(c: FlowCondition) = c.values.map(::lower).filter(String::isNotEmpty)

    /**
     * Any op not listed falls back to equality. "contains" is a substring test of the card value,
     * so "acme corp" matches a wanted "acme".
     */
    private fun scalar(actual: String, c: FlowCondition): Boolean {
        val value = lower(actual); val list = wanted(c)
        return when (c.op) {
            "exists" -> value.isNotEmpty()
            "not_exists" -> value.isEmpty()
            "not_eq" -> value !in list
            "contains" -> list.any(value::contains)
            "not_contains" -> list.none(value::contains)
            else -> value in list
        }
    }

    /**
     * Tests whole-item membership, not substrings. "not_eq" and "not_contains" both pass only when
     * none of the wanted values appears in the list.
     */
    private fun array(actualRaw: List<String>, c: FlowCondition): Boolean {
        val actual = actualRaw.map(::lower).filter(String::isNotEmpty); val list = wanted(c)
        return when (c.op) {
            "exists" -> actual.isNotEmpty()
            "not_exists" -> actual.isEmpty()
            "not_eq", "not_contains" -> list.none(actual::contains)
            else -> list.any(actual::contains)
        }
    }

    /**
     * The day depends on the device's time zone, so the same millis can land on different calendar
     * days on different devices.
     */
    private fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    // Accepts epoch millis, "today", "today+N"/"today-N", yyyy-MM-dd or an ISO instant.
    private fun date(raw: Any?, now: Long): LocalDate? {
        if (raw == null || raw == JSONObject.NULL) return null
        if (raw is Number) return day(raw.toLong())
        val text = raw.toString().trim()
        // For "today+3" the group is "+3", which parses to 3. For a bare "today" the group is
        // blank and becomes 0.
        Regex("^today([+-]\\d{1,5})?$").find(text)?.let { match ->
            return day(now).plusDays(match.groupValues[1].ifBlank { "0" }.toLong())
        }
        // A plain number is read as epoch millis before the date pattern is tried. A yyyy-MM-dd
        // string contains dashes, so it is never taken here.
        text.toLongOrNull()?.let { return day(it) }
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(text)?.let { return try { LocalDate.parse(text) } catch (e: DateTimeException) { null } }
        return try { day(Instant.parse(text).toEpochMilli()) } catch (e: DateTimeException) { null }
    }

    /**
     * Returns the value of the first custom field whose key matches exactly, or an empty string
     * when there is none.
     */
    private fun custom(card: FlowRecord, key: String) =
        card.list("customFields").firstOrNull { text(it, "key") == key }?.let { text(it, "value") }.orEmpty()

    private fun dateMatches(card: FlowRecord, c: FlowCondition, now: Long): Boolean {
        val key = c.field.removePrefix("date:")
        // Keys listed in DATE_KEYS are read straight from the card. Any other key is looked up
        // among the custom fields.
        val raw = if (key in FlowCondition.DATE_KEYS) card.text(key) else custom(card, key)
        val actual = date(raw.ifBlank { null }, now)
        if (c.op == "exists") return actual != null
        if (c.op == "not_exists") return actual == null
        // An unparseable or blank date counts as missing, so every comparison op fails for it.
        if (actual == null) return false
        val start = date(c.values.getOrNull(0)?.ifBlank { null }, now)
        val end = date(c.values.getOrNull(1)?.ifBlank { null }, now)
        if (c.op == "within_last_days") {
            // Covers N days ending today, with a minimum of 1. A value of 7 accepts today minus 6
            // through today, and rejects future dates.
            val days = (c.value.trim().toIntOrNull() ?: 0).coerceAtLeast(1)
            val today = day(now)
            return !actual.isAfter(today) && !actual.isBefore(today.minusDays(days - 1L))
        }
        // Exactly one bound given: treat "between" as an open-ended range.
        val loneRange = c.values.size == 2 && c.values[0].isBlank() != c.values[1].isBlank()
        // A lone bound leaves the other side of the range open.
        if (c.op == "between" && loneRange) {
            if (start == null && end == null) return false
            return (start == null || !actual.isBefore(start)) && (end == null || !actual.isAfter(end))
        }
        // "before" and "after" are strict. Any op not listed means same day.
        if (start == null) return false
        return when (c.op) {
            "before" -> actual.isBefore(start)
            "after" -> actual.isAfter(start)
            "between" -> {
                // A "between" condition with only a start behaves as equality.
                if (end == null) actual == start else {
                    // Reversed bounds are swapped, so 10 to 1 means the same as 1 to 10.
                    val low = if (start.isAfter(end)) end else start; val high = if (start.isAfter(end)) start else end
                    !actual.isBefore(low) && !actual.isAfter(high)
                }
            }
            else -> actual == start
        }
    }

    private fun numberMatches(card: FlowRecord, c: FlowCondition, model: FlowsModel?, pipeline: FlowRecord?): Boolean {
        val key = c.field.removePrefix("number:")
        // The base amount goes through the model's conversion only when both the model and the
        // pipeline are given. Otherwise it is the raw expectedRevenue.
        var actual = if (model != null && pipeline != null) model.converted(card, pipeline) else card.number("expectedRevenue")
        actual = when (key) {
            "expectedRevenue" -> actual
            "weightedExpectedRevenue" -> actual?.times(card.number("probability"))?.div(100.0)
            "probability" -> card.text("probability").takeIf { it.isNotBlank() }?.let { card.number("probability") }
            else -> custom(card, key).trim().takeIf { it.isNotBlank() }?.toDoubleOrNull()
        }
        if (c.op == "exists") return actual != null
        if (c.op == "not_exists") return actual == null
        actual ?: return false
        val start = c.values.getOrNull(0)?.trim()?.takeIf(String::isNotBlank)?.toDoubleOrNull()
        if (c.op == "between") {
            val end = c.values.getOrNull(1)?.trim()?.takeIf(String::isNotBlank)?.toDoubleOrNull()
            if (start == null && end == null) return false
            // Both bounds are inclusive, and a missing bound is left open.
            return (start == null || actual >= start) && (end == null || actual <= end)
        }
        start ?: return false
        return when (c.op) {
            "before" -> actual < start
            "after" -> actual > start
            "not_eq" -> actual != start
            else -> actual == start
        }
    }

    private fun activityValues(activities: List<FlowRecord>, now: Long): List<String> {
        // A card with no activities matches only "none".
        if (activities.isEmpty()) return listOf("none")
        val today = day(now); val values = linkedSetOf("any")
        for (activity in activities) {
            // "any" is always in the set, alongside each distinct status.
            val status = activityStatus(activity); values += status
            if (status == "planned") {
                val due = timestamp(activity, "dueAt")
                if (due > 0) {
                    val day = day(due)
                    // Only planned activities with a positive due time add overdue, today or
                    // future, based on the due time's local day.
                    values += if (day.isBefore(today)) "overdue" else if (day == today) "today" else "future"
                }
            }
        }
        if (values.size == 1) values += "none"
        return values.toList()
    }

    /**
     * A blank status counts as planned, and statuses not listed here pass through unchanged.
     */
    private fun activityStatus(activity: FlowRecord) = when (activity.text("status")) {
        "pending", "planned", "todo", "" -> "planned"
        "in_progress" -> "planned"
        "completed", "done" -> "done"
        "cancelled", "canceled" -> "canceled"
        else -> activity.text("status")
    }

    fun urgency(card: FlowRecord, model: FlowsModel?): String {
        val task = card.text("nextStepTaskId")
        if (task.isBlank()) return "none"
        // The next-step task can match either the activity id or its taskId.
        val activity = model?.activities(card)?.firstOrNull { it.id == task || it.text("taskId") == task }
        val today = Instant.ofEpochMilli(model?.now ?: System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate()
        val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val due = activity?.let { timestamp(it, "dueAt") } ?: 0L
        // Overdue means due after zero but before local midnight today. Today covers a fixed
        // 24-hour window from that midnight. Everything else is future, including a missing
        // activity or one with no due time.
        return if (due in 1 until start) "overdue" else if (due in start until start + 86_400_000L) "today" else "future"
    }

    private fun ageMatches(card: FlowRecord, c: FlowCondition, now: Long): Boolean {
        val field = c.field.removePrefix("age:")
        val ts = if (field.startsWith("cf_"))
            // A "cf_" custom field is wrapped in a throwaway record, so its value parses through
            // the same timestamp logic as card fields.
            timestamp(FlowRecord("", "", JSONObject().put("d", custom(card, field)).toString()), "d")
        else timestamp(card, field)
        if (c.op == "exists") return ts > 0
        if (c.op == "not_exists") return ts <= 0
        val days = c.value.trim().toLongOrNull() ?: 0L
        // True only when the timestamp is strictly older than N days. With N = 30, anything
        // stamped within the last 30 × 86,400,000 ms fails.
        return ts > 0 && ts < now - days * 86_400_000L
    }

    /**
     * Gives string forms of the number fields for substring search. Probability is returned as its
     * raw text.
     */
    private fun numberText(card: FlowRecord, key: String, model: FlowsModel?, pipeline: FlowRecord?): String {
        val actual = if (model != null && pipeline != null) model.converted(card, pipeline) else card.number("expectedRevenue")
        return when (key) {
            "expectedRevenue" -> actual?.toString().orEmpty()
            "weightedExpectedRevenue" -> actual?.times(card.number("probability"))?.div(100.0)?.toString().orEmpty()
            "probability" -> card.text("probability")
            else -> custom(card, key)
        }
    }

    fun matches(c: FlowCondition, card: FlowRecord, model: FlowsModel?, flow: FlowRecord?): Boolean {
        val now = model?.now ?: System.currentTimeMillis()
        if (c.field.startsWith("age:")) return ageMatches(card, c, now)
        if (c.field == "derived:urgency") return scalar(urgency(card, model), c)
        if (c.field.startsWith("number:") && c.op in setOf("contains", "not_contains")) {
            val actual = numberText(card, c.field.removePrefix("number:"), model, flow)
            // Condition values are used as given, without trimming, and compared
            // case-insensitively.
            val matched = c.values.any { actual.contains(it, ignoreCase = true) }
            return if (c.op == "contains") matched else !matched
        }
        if (c.field.startsWith("date:")) return dateMatches(card, c, now)
        if (c.field.startsWith("number:")) return numberMatches(card, c, model, flow)
        // All searchable fields are joined by newlines, so "contains" searches across every field,
        // while equality needs the whole joined text to match.
        if (c.field == "text") return scalar(listOf("name", "company", "email", "phone", "address", "note", "source").map(card::text).plus(card.list("customFields").map { text(it, "value") }).joinToString("\n"), c)
        if (c.field == "relation") {
            val actual = model?.relationKinds(card).orEmpty().toList()
            if (c.op in setOf("exists", "not_exists")) return array(actual, c)
            // Adds "any" when relations exist and "none" when there are none, so either can be
            // selected as a value.
            return array(if (actual.isEmpty()) listOf("none") else listOf("any") + actual, c)
        }
        if (c.field == "activity") {
            // Skip deleted activities and keep one record per task.
            val records = (model?.activities(card).orEmpty()).filter { it.text("deletedAt").isBlank() }
                .distinctBy { it.text("taskId").ifBlank { it.text("_id", it.id).removePrefix("task-") } }
            if (c.op in setOf("exists", "not_exists")) return array(records.map { it.id }, c)
            return array(activityValues(records, now), c)
        }
        if (c.field == "tag") {
            // Tags are stored as JSON array text. Blank or malformed text yields an empty list.
            val tags = runCatching { JSONArray(card.text("tags").ifBlank { "[]" }) }.getOrDefault(JSONArray()).let { array -> List(array.length()) { index -> array.optString(index) } }
            if (c.op in setOf("contains", "not_contains")) {
                // Tag "contains" is a substring test on lower-cased tags, unlike the whole-item
                // match in `array`.
                val matched = wanted(c).any { wanted -> tags.any { lower(it).contains(wanted) } }
                return if (c.op == "contains") matched else !matched
            }
            return array(tags, c)
        }
        // A blank origin is treated as "manual".
        if (c.field == "origin") return scalar(card.text("origin").ifBlank { "manual" }, c)
        if (c.field in setOf("stage", "source")) return scalar(card.text(c.field), c)
        // Any other field name is read as a custom-field key.
        return scalar(custom(card, c.field), c)
    }
}
