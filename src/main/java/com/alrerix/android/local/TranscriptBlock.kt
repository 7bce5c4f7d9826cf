/*
 * Holds one transcript block and its ordered speaker turns, and serializes the whole block to a
 * JSONObject.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

data class TranscriptBlock(
    val label: String,
    val blockId: String,
    val source: String,
    val turns: List<TranscriptTurn>,
    val text: String,
) {
    /**
     * Each turn is nested through its own toJson, and the turns keep their list order in the
     * JSONArray.
     */
    fun toJson(): JSONObject = JSONObject().put("label", label).put("blockId", blockId).put("source", source).put("turns", JSONArray(turns.map { it.toJson() })).put("text", text)
}
