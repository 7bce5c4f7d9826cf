/*
 * Queries take optional JSON args and return any value; mutations need args and may return null.
 */
package com.alrerix.android.graph

import org.json.JSONObject

interface GraphViewsRemote {
    fun query(path: String, args: JSONObject): Any?
    fun mutation(path: String, args: JSONObject): JSONObject
}
