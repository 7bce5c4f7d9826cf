/*
 * Implements FlowsRemote by forwarding each query, mutation and list query to ConvexClient with
 * the owner fixed at construction, so one instance always speaks for a single owner.
 */
package com.alrerix.android.flows

import android.content.Context
import com.alrerix.android.net.ConvexClient
import org.json.JSONArray
import org.json.JSONObject

internal class SessionRemote(
    private val context: Context,
    private val owner: String
) : FlowsRemote {
    override fun query(path: String, args: JSONObject): JSONObject =
        ConvexClient.queryObject(context, path, args, owner)

    override fun mutate(path: String, args: JSONObject): JSONObject =
        ConvexClient.mutationObject(context, path, args, owner)

    override fun queryList(path: String, args: JSONObject): JSONArray =
        ConvexClient.queryRequiredArray(context, path, args, owner)
}
