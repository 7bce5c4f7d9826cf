/*
 * Server access for notes. Callers pass a path and JSON args to query and mutation, and folders
 * must be implemented. The other reads default to null or an empty array.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface NotesRemote {
    fun query(path: String, args: JSONObject): JSONObject
    fun mutation(path: String, args: JSONObject): JSONObject
    fun profile(): JSONObject? = null
    fun displayPage(args: JSONObject): JSONObject? = null
    fun folders(): JSONArray
    fun capabilities(): JSONObject? = null
    fun archivedFolders(): JSONArray = JSONArray()
    @Throws(JSONException::class)
    fun editorTaxonomy(): JSONObject? = null
    fun editorRelations(): JSONArray? = null
    fun editorPreferences(): JSONObject? = null
    fun preferences(): JSONObject? = null
}
