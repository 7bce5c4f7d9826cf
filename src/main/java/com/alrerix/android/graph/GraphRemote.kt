/*
 * Remote call addressed by a path with JSON arguments, returning an untyped result.
 */
package com.alrerix.android.graph

import org.json.JSONObject

interface GraphRemote {
    fun query(path: String, args: JSONObject): Any?
}
