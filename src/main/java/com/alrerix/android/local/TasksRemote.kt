/*
 * Server access for tasks. Callers pass a path and JSON args; array reads are kept apart from
 * object reads and from mutations.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

interface TasksRemote {
    fun array(path: String, args: JSONObject = JSONObject()): JSONArray
    fun query(path: String, args: JSONObject): JSONObject
    fun mutate(path: String, args: JSONObject): JSONObject
}
