/*
 * Sends a path with JSON arguments to a remote, reading through query and changing through mutate.
 */
package com.alrerix.android.properties

import org.json.JSONObject

interface PropertiesRemote {
    fun query(path: String, args: JSONObject): JSONObject
    fun mutate(path: String, args: JSONObject): JSONObject
}
