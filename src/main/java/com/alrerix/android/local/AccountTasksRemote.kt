/*
 * Passes task reads and mutations to the shared Convex client under one account's owner string,
 * with array reads kept apart from object reads.
 */
package com.alrerix.android.local

import android.content.Context
import com.alrerix.android.net.ConvexClient
import org.json.JSONArray
import org.json.JSONObject

class AccountTasksRemote(
    private val context: Context,
    private val owner: String,
) : TasksRemote {
    override fun array(path: String, args: JSONObject): JSONArray =
        ConvexClient.queryArray(context, path, args, owner)

    override fun query(path: String, args: JSONObject): JSONObject =
        ConvexClient.queryObject(context, path, args, owner)

    override fun mutate(path: String, args: JSONObject): JSONObject =
        ConvexClient.mutationObject(context, path, args, owner)
}
