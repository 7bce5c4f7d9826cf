/*
 * Serves the notes sync layer for one account by forwarding every call to the shared Convex client
 * with the same owner string. Generic query and mutation calls go to object endpoints. The fixed
 * readers each choose an object, array or required-array call for their endpoint. Two readers add
 * checks: preferences without format presets are rejected, and the capabilities probe turns one
 * kind of server refusal into null.
 */
package com.alrerix.android.local

import android.content.Context
import android.util.Log
import com.alrerix.android.net.ConvexClient
import org.json.JSONArray
import org.json.JSONObject

class AccountNotesRemote(
    private val context: Context,
    private val owner: String,
) : NotesRemote {
    override fun query(path: String, args: JSONObject): JSONObject =
    ConvexClient.queryObject(context, path, args, owner)

    override fun mutation(path: String, args: JSONObject): JSONObject =
    ConvexClient.mutationObject(context, path, args, owner)

    /**
     * Throws IllegalStateException("preferences_incomplete") when the response has no
     * formatPresets key, so an editor never starts from partial preferences.
     */
    override fun editorPreferences(): JSONObject =
    ConvexClient.queryObject(context, "userPreferences:get", JSONObject(), owner)
        .also {
            if (!it.has("formatPresets")) error("preferences_incomplete")
        }

    /**
     * Tags and tag links come from two separate required-array queries and are returned together
     * under the keys tags and links.
     */
    override fun editorTaxonomy(): JSONObject =
    JSONObject()
        .put("tags", ConvexClient.queryRequiredArray(context, "tags:listTags", JSONObject(), owner))
        .put("links", ConvexClient.queryRequiredArray(context, "tags:listAllTagLinks", JSONObject(), owner))

    override fun archivedFolders(): JSONArray =
    ConvexClient.queryArray(context, "folders:listArchived", JSONObject(), owner)

    override fun preferences(): JSONObject = query("userPreferences:get", JSONObject())

    override fun displayPage(args: JSONObject): JSONObject =
    query("documents:listDisplayPage", args)

    override fun profile(): JSONObject = query("users:current", JSONObject())

    override fun folders(): JSONArray =
    ConvexClient.queryArray(context, "folders:list", JSONObject(), owner)

    override fun editorRelations(): JSONArray =
    ConvexClient.queryRequiredArray(context, "entityLinks:listAllLinks", JSONObject(), owner)

    /**
     * Any other failure, including a retryable 400, reaches the caller unchanged.
     */
    override fun capabilities(): JSONObject? = try {
        query("sync:capabilities", JSONObject())
    } catch (error: ConvexClient.ConvexException) {
        // A non-retryable 400 means the server has no sync protocol; callers fall back.
        if (error.code == 400 && !error.retryable) {
            Log.w("NotesSync", "Sync protocol unavailable, using the earlier endpoints", error)
            null
        } else {
            throw error
        }
    }
}
