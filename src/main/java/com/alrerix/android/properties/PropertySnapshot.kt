/*
 * Turns a raw JSON object of property definitions, values and per-field usage into a display
 * snapshot. parse joins each definition to its value and usage by fieldId, fills defaults where no
 * usage exists, and sorts rows by order. count and pins are computed again from those rows on
 * every access. A default-constructed snapshot has loaded false, which marks data not yet parsed.
 */
package com.alrerix.android.properties

import org.json.JSONObject

data class PropertySnapshot(
    val rows: List<PropertyRow> = emptyList(),
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val loaded: Boolean = false,
) {
    /** Nombre de propriétés appliquées. */
    val count: Int get() = rows.count { it.applied }

    /** Au plus deux propriétés épinglées et visibles, triées par ordre. */
    val pins: List<PropertyRow>
        get() = rows.filter { it.pinned && it.visible }.sortedBy { it.order }.take(2)

    companion object {
        /** Fusionne les définitions, valeurs et usages de `raw`
         *  en un [PropertySnapshot] d'affichage, trié par ordre. */
        fun parse(raw: JSONObject): PropertySnapshot {
            // A missing array becomes an empty map, an entry without fieldId makes getString
            // throw, and a duplicated fieldId keeps the last entry.
            val values = raw.optJSONArray("values")?.objects().orEmpty()
                .associateBy { it.getString("fieldId") }
            val uses = raw.optJSONArray("uses")?.objects().orEmpty()
                .associateBy { it.getString("fieldId") }
            val rows = (raw.optJSONArray("definitions")?.objects().orEmpty())
                .mapIndexed { index, definition ->
                    val field = PropertyField(definition.toString())
                    // Without a usage entry, the defaults follow the definition's position: the
                    // third definition (index 2) gets pinned false, visibility when_set and order
                    // 2.
                    val use = uses[field.id]
                    PropertyRow(
                        field = field,
                        valueJson = (values[field.id] ?: JSONObject()).toString(),
                        // Sans usage, seules les deux premières définitions sont épinglées.
                        pinned = use?.optBoolean("pinned") ?: (index < 2),
                        visibility = use?.optString("visibility", "when_set") ?: "when_set",
                        order = use?.optInt("order") ?: index,
                    )
                }
                .sortedBy { it.order }

            val system = raw.optJSONObject("system")
            return PropertySnapshot(
                rows = rows,
                createdAt = LongOrNull(system?.opt("createdAt")),
                updatedAt = LongOrNull(system?.opt("updatedAt")),
                loaded = true,
            )
        }

        // Only JSON numbers are accepted, so a numeric string yields null and a fractional value
        // is truncated toward zero.
        private fun LongOrNull(value: Any?): Long? = when (value) {
            is Number -> value.toLong()
            else -> null
        }
    }
}
