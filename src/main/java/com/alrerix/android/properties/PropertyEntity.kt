/*
 * Identifies a note, task or lead whose properties sync, keyed as type:id.
 */
package com.alrerix.android.properties

import org.json.JSONObject

data class PropertyEntity(val type: String, val id: String) {
    init {
        require(type in setOf("note", "task", "lead"))
    }

    val key get() = "$type:$id"
    fun json(): JSONObject = JSONObject().put("type", type).put("id", id)
}
