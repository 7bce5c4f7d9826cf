/*
 * Wraps one stored record around its raw JSON string. The string is parsed once on first use, and
 * each object list is cached by key, so later calls return the same list.
 */
package com.alrerix.android.flows

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

data class FlowRecord(
    val id: String,
    val type: String,
    val raw: String
) {
    private val parsed: JSONObject by lazy(LazyThreadSafetyMode.PUBLICATION) { JSONObject(raw) }
    private val lists = ConcurrentHashMap<String, List<JSONObject>>()

    /**
     * Parses raw again on every read, so edits to the returned object never reach text, number or
     * list.
     */
    val data: JSONObject get() = JSONObject(raw)
    fun text(key: String, fallback: String = ""): String = parsed.text(key, fallback)
    fun number(key: String): Double = parsed.optDouble(key, 0.0)
    fun list(key: String): List<JSONObject> = lists.getOrPut(key) { objects(parsed.array(key)) }
    val name: String get() = text("name", text("title", text("summary", text("note", ""))))
    val flowId: String get() = text("flowId")
}
