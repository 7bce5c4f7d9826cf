/*
 * Implements AssistantRemote by forwarding each call to ApiClient or ConvexClient with the stored
 * context and owner, so every request is bound to that owner. The agent call streams events
 * through onEvent and returns the final JSON object.
 */
package com.alrerix.android.assistant

import android.content.Context
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

class AccountAssistantRemote(
    private val context: Context,
    private val owner: String,
) : AssistantRemote {
    override fun agent(
        body: JSONObject,
        onEvent: (JSONObject) -> Boolean,
    ): JSONObject = ApiClient.streamAssistant(context, owner, body, onEvent)

    override fun cancel(operationId: String) = ApiClient.cancelAssistant(operationId)

    override fun query(
        path: String,
        args: JSONObject,
    ): JSONObject = ConvexClient.queryObject(context, path, args, owner)

    override fun mutation(
        path: String,
        args: JSONObject,
    ): JSONObject = ConvexClient.mutationObject(context, path, args, owner)

    /**
     * A null body selects a GET, and any other body is serialized and POSTed. The raw response is
     * then parsed as a JSONObject, which throws JSONException if the text is not a JSON object.
     */
    override fun api(
        path: String,
        body: JSONObject?,
    ): JSONObject {
        val raw =
            if (body == null) {
                ApiClient.getBound(context, path, owner)
            } else {
                ApiClient.postJsonBound(context, path, body.toString(), owner)
            }
        return JSONObject(raw)
    }
}
