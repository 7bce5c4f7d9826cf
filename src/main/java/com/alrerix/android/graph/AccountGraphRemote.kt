/*
 * Runs graph queries through ConvexClient for one fixed owner.
 */
package com.alrerix.android.graph

import android.content.Context
import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

class AccountGraphRemote(
    private val context: Context,
    private val owner: String,
) : GraphRemote {
    /**
     * Only these four paths are read as a required array; any other path, new list paths included,
     * is read as an object.
     */
    override fun query(path: String, args: JSONObject): Any? = when (path) {
        "graphProjection:listTagProjection",
        "graphProjection:listTaskProjects",
        "entityLinks:listAllLinks",
        "folders:list",
        -> ConvexClient.queryRequiredArray(context, path, args, owner)
        else -> ConvexClient.queryObject(context, path, args, owner)
    }
}
