/*
 * Contract for a note document that the editor writes and recovers as JSON.
 */
package com.alrerix.android.editor

import org.json.JSONObject

interface EditorDocument {
    val noteId: String
    fun write(value: JSONObject): JSONObject
    fun recovery(): JSONObject
    fun discardEngine() = false
}
