/*
 * Models one view-query condition as a field, an operator and a list of values, and delegates
 * matching to FlowViewMatcher. json() writes the condition out. parse() reads it back, and when it
 * finds the older filter shape keyed by "operator" it sends that through legacy() to map it onto
 * the canonical vocabulary. Typed fields get a "number:" or "date:" prefix, chosen from the two
 * key sets in the companion.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

/** Un'espressione della query di una vista: field / op / value. */
data class FlowCondition(
    val field: String = "number:expectedRevenue",
    val op: String = "after",
    val values: List<String> = listOf(""),
) {
    /**
     * This is the first value, or an empty string when the list is empty, as it is for exists and
     * not_exists conditions.
     */
    val value: String get() = values.firstOrNull().orEmpty()

    fun matches(card: FlowRecord, model: FlowsModel? = null, flow: FlowRecord? = null): Boolean =
        FlowViewMatcher.matches(this, card, model, flow)

    /**
     * This condition with [text] as its value: an existence test keeps none, a "between" takes
     * the two bounds written as "from, to", and any other operator the text as its one value.
     */
    fun withValue(text: String): FlowCondition = copy(
        values = when (op) {
            "exists", "not_exists" -> emptyList()
            "between" -> text.split(',', limit = 2).map(String::trim).let { if (it.size == 2) it else it + "" }
            else -> listOf(text)
        },
    )

    fun json(): JSONObject {
        val obj = JSONObject().put("field", field).put("op", op)
        // Existence operators write no value key at all. One value is written as a plain string
        // and several as an array, and parse accepts either shape.
        if (op !in setOf("exists", "not_exists")) {
            obj.put("value", if (values.size == 1) values.first() else JSONArray(values))
        }
        return obj
    }

    companion object {
        val NUMBER_KEYS = setOf("expectedRevenue", "weightedExpectedRevenue", "probability")
        val DATE_KEYS = setOf("createdAt", "generatedAt", "lastActivityAt", "expectedCloseDate")

        /** Legge una condition canonica (o il wrapper condition di un filtro legacy). */
        fun parse(o: JSONObject): FlowCondition {
            // An "operator" key marks the legacy shape, so it is routed through legacy() before
            // any canonical field is read.
            if (o.has("operator")) {
                return legacy(
                    o.text("field"),
                    o.text("operator"),
                    o.text("value"),
                )
            }
            val values = when (val raw = o.opt("value")) {
                is JSONArray -> (0 until raw.length()).map { raw.optString(it) }
                // A missing value or a JSON null gives an empty list. Numbers and booleans become
                // their string form.
                null, JSONObject.NULL -> emptyList()
                else -> listOf(raw.toString())
            }
            // "eq" is passed as the fallback op for objects that lack one.
            return FlowCondition(o.text("field"), o.text("op", "eq"), values)
        }

        /** Compat: un filtro Android legacy mappato sul vocabolario canonico. */
        fun legacy(field: String, operator: String, value: String): FlowCondition {
            // "tags" diventa "tag" solo per le condizioni sul campo semplice
            val name = if (field == "tags") "tag" else field
            return when {
                // hasRelations and urgency are checked before any operator, so whatever operator
                // they carry is ignored.
                field == "hasRelations" -> FlowCondition("relation", "exists", emptyList())
                field == "urgency" -> FlowCondition("derived:urgency", "eq", listOf(value))
                // older_days wins on any field and ahead of the date mapping. For example,
                // createdAt with " 7 " becomes age:createdAt after "7".
                operator == "older_days" -> FlowCondition("age:$field", "after", listOf(value.trim()))
                // gte and lte become one-sided between ranges with an empty bound. For example,
                // gte 100 becomes between ["100", ""].
                field in NUMBER_KEYS -> when (operator) {
                    "gt" -> FlowCondition("number:$field", "after", listOf(value))
                    "lt" -> FlowCondition("number:$field", "before", listOf(value))
                    "gte" -> FlowCondition("number:$field", "between", listOf(value, ""))
                    "lte" -> FlowCondition("number:$field", "between", listOf("", value))
                    "empty" -> FlowCondition("number:$field", "not_exists", emptyList())
                    "contains" -> FlowCondition("number:$field", "contains", listOf(value))
                    else -> FlowCondition("number:$field", "eq", listOf(value))
                }
                // date_min and date_max force the date mapping even for fields outside DATE_KEYS.
                // Unknown operators fall back to "on".
                field in DATE_KEYS || operator in setOf("date_min", "date_max") -> when (operator) {
                    "gt" -> FlowCondition("date:$field", "after", listOf(value))
                    "lt" -> FlowCondition("date:$field", "before", listOf(value))
                    "gte", "date_min" -> FlowCondition("date:$field", "between", listOf(value, ""))
                    "lte", "date_max" -> FlowCondition("date:$field", "between", listOf("", value))
                    "empty" -> FlowCondition("date:$field", "not_exists", emptyList())
                    else -> FlowCondition("date:$field", "on", listOf(value))
                }
                // Only these plain-field branches use the renamed name, so "tags" becomes "tag"
                // only here.
                operator == "empty" -> FlowCondition(name, "not_exists", emptyList())
                operator == "contains" -> FlowCondition(name, "contains", listOf(value))
                else -> FlowCondition(name, "eq", listOf(value))
            }
        }
    }
}
