package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend calls keyed by path with JSON arguments; list queries return an empty array unless
 * overridden.
 */
interface FlowsRemote {
  fun query(path: String, args: JSONObject): JSONObject
  fun queryList(path: String, args: JSONObject): JSONArray = JSONArray()
  fun mutate(path: String, args: JSONObject): JSONObject
}
