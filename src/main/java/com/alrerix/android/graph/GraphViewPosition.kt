/*
 * A node's saved position and pin flag, written as JSON with the keys id, x, y and pinned.
 */
package com.alrerix.android.graph

import org.json.JSONObject

data class GraphViewPosition(val id: String, val x: Double, val y: Double, val pinned: Boolean) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("x", x).put("y", y).put("pinned", pinned)
}
