/*
 * Reads and writes the expected speaker count in JSON or Properties settings, preferring the
 * expectedSpeakers key and falling back to the legacy speakers key, where a legacy 3 means no
 * choice.
 */
package com.alrerix.android.capture

import org.json.JSONObject
import java.util.Properties

object SpeakerCount {
    const val LEGACY_KEY = "speakers"
    const val KEY = "expectedSpeakers"
    val RANGE = 1..20

    /** Legacy value that is read as no choice. */
    private const val LEGACY_DEFAULT = 3

    private fun legacy(value: Int?): Int? = value?.takeIf { it in RANGE && it != LEGACY_DEFAULT }

    fun read(json: JSONObject): Int? =
        when {
            // When the current key is present, it decides alone: a null or out-of-range value
            // gives null without consulting the legacy key.
            json.has(KEY) -> json.optInt(KEY).takeIf { !json.isNull(KEY) && it in RANGE }
            json.has(LEGACY_KEY) && !json.isNull(LEGACY_KEY) -> legacy(json.optInt(LEGACY_KEY))
            else -> null
        }

    /**
     * Unlike the JSON form, a missing or invalid current value here falls back to the legacy key.
     */
    fun read(properties: Properties): Int? =
        properties.getProperty(KEY)?.toIntOrNull()?.takeIf { it in RANGE }
            ?: legacy(properties.getProperty(LEGACY_KEY)?.toIntOrNull())

    /** Writes the current key and drops the legacy one. */
    fun write(json: JSONObject, count: Int?): JSONObject {
        json.remove(LEGACY_KEY)
        return if (count == null) {
            json.remove(KEY)
            json
        } else {
            // put returns the same object, so both branches return the caller's JSON.
            json.put(KEY, count)
        }
    }

    /** Moves a legacy value to the current key. */
    fun migrate(json: JSONObject): JSONObject {
        if (!json.has(LEGACY_KEY)) return json
        // A legacy 3 or an out-of-range value becomes an explicit JSON null, so the present
        // current key stops any later fallback.
        if (!json.has(KEY)) json.put(KEY, read(json) ?: JSONObject.NULL)
        json.remove(LEGACY_KEY)
        return json
    }
}
