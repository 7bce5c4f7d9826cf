/*
 * Reads and writes graph views through ConvexClient for one fixed owner, and mutations are always
 * parsed as objects.
 */
package com.alrerix.android.graph

import android.content.Context
import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

class AccountGraphViewsRemote(
    private val context: Context,
    private val owner: String,
) : GraphViewsRemote {
    /**
     * Only graphViews:list is read as a required array, and every other query path is read as an
     * object.
     */
    override fun query(path: String, args: JSONObject): Any? =
        if (path == "graphViews:list") {
            ConvexClient.queryRequiredArray(context, path, args, owner)
        } else {
            ConvexClient.queryObject(context, path, args, owner)
        }

    override fun mutation(path: String, args: JSONObject): JSONObject =
        ConvexClient.mutationObject(context, path, args, owner)
}
