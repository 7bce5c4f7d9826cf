/*
 * Declares the remote calls the assistant makes: queries, mutations, raw API requests, agent turns
 * and their cancellation.
 */
package com.alrerix.android.assistant

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface AssistantRemote {
    fun query(path: String, args: JSONObject): JSONObject
    fun mutation(path: String, args: JSONObject): JSONObject
    @Throws(JSONException::class)
    fun api(path: String, body: JSONObject? = null): JSONObject
    /**
     * By default an agent turn posts the body once and never calls onEvent.
     */
    @Throws(IOException::class, JSONException::class)
    fun agent(body: JSONObject, onEvent: (JSONObject) -> Boolean): JSONObject =
        api("/v1/assistant/agent-turn", body)
    /** Cancels the [agent] call for the given operation; does nothing by default. */
    fun cancel(operationId: String) {}
}
