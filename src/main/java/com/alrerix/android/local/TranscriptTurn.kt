/*
 * Holds one speaker turn of a transcript and serializes it to a JSONObject.
 */
package com.alrerix.android.local

import org.json.JSONObject

data class TranscriptTurn(
    val speakerId: String,
    val name: String,
    val time: String,
    val ord: Int,
    val start: Double,
    val text: String,
    val audioSource: String? = null,
) {
    /**
     * The audioSource key is written only when the value is non-null, so a null leaves the key
     * absent instead of storing a JSON null.
     */
    fun toJson(): JSONObject = JSONObject().put("speakerId", speakerId).put("name", name).put("time", time).put("ord", ord).put("start", start).put("text", text).also { obj -> audioSource?.let { obj.put("audioSource", it) } }
}
