/*
 * JSON helpers for flow records: listing array elements, defaulting missing arrays and strings,
 * deep-copying by reserializing, and shallow-merging a patch onto a copy.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

@Throws(JSONException::class)
fun JSONObject.copyJson(): JSONObject = JSONObject(toString())

/**
 * isNull is true for both an absent key and a JSON null, so either returns fallback rather than
 * the text "null".
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

@Throws(JSONException::class)
fun JSONObject.merge(patch: JSONObject): JSONObject {
    val next = copyJson()
    // Top-level patch keys overwrite; a nested object is replaced whole, and the receiver stays
    // unchanged.
    patch.keys().forEach { next.put(it, patch.get(it)) }
    return next
}
