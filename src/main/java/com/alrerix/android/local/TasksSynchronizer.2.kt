/*
 * Private helpers that read each element of a JSONArray as a JSONObject, either visiting them in
 * order or collecting them into a list.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
    for (i in 0 until length()) block(getJSONObject(i))
}

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
