/*
 * Wraps one property value for a row together with its display settings and sync status, parsing
 * the raw JSON in valueJson again on each property read. The row shows when a revision or issue
 * exists or, under "when_set", when propertyHasValue is true.
 */
package com.alrerix.android.properties

import org.json.JSONObject

data class PropertyRow(
    val field: PropertyField,
    val valueJson: String,
    val pinned: Boolean = false,
    val visibility: String = "when_set",
    val order: Int = 0,
    val pending: Boolean = false,
    val error: String? = null,
    val operationId: String? = null,
    val displayValue: String? = null,
) {
    /**
     * A new JSONObject is built on every access, and malformed valueJson throws here.
     */
    val data: JSONObject
        get() = JSONObject(valueJson)
    val value: Any?
        get() {
            val raw = data.opt("value")
            return if (present(raw)) raw else null
        }
    val revision: Long
        get() = data.optLong("revision")
    val removed: Boolean
        get() = data.optBoolean("removed")
    val issue: String?
        get() {
            val value = data.opt("issue")
            return if (value == null || !present(value)) null else value.toString()
        }
    /**
     * A row counts as applied only when it has a revision key and is not removed.
     */
    val applied: Boolean
        get() = data.has("revision") && !removed
    val visible: Boolean
        get() {
            if (removed) return false
            // An issue or error forces the row visible even if its visibility setting is "never".
            if (issue != null || error != null) return true
            return when (visibility) {
                "never" -> false
                "always" -> true
                else -> propertyHasValue(value)
            }
        }
}
