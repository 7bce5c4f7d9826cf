/*
 * Holds a property definition as raw JSON text and reads each field by reparsing that text on
 * every access; input() rebuilds a copy from the parsed fields.
 */
package com.alrerix.android.properties

import org.json.JSONArray
import org.json.JSONObject

data class PropertyField(val json: String) {
    val data: JSONObject
        get() = JSONObject(json)

    /**
     * getString throws when a key is absent, so required fields fail fast on malformed
     * definitions.
     */
    val id: String
        get() = data.getString("id")

    val key: String
        get() = data.getString("key")

    val label: String
        get() = data.getString("label")

    val kind: String
        get() = data.getString("kind")

    val options: List<JSONObject>
        get() = data.optJSONArray("options")?.objects().orEmpty()

    val config: JSONObject
        get() = data.optJSONObject("config") ?: JSONObject()

    /**
     * legacyType defaults to kind when absent; both must be in PROPERTY_KINDS.
     */
    val supported: Boolean
        get() = kind in PROPERTY_KINDS &&
            data.optString("legacyType", kind) in PROPERTY_KINDS

    fun input(): JSONObject = JSONObject()
        .put("key", key)
        .put("label", label)
        .put("kind", kind)
        .put("options", JSONArray(options))
        .put("config", config)
}
