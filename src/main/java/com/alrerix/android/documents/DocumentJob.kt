/*
 * Holds a queued document job and converts it to and from a JSONObject, so output of json() read
 * back by of() gives the same job, except that running always comes back false.
 */
package com.alrerix.android.documents

import org.json.JSONObject

/**
 * A queued document job: the picked file and the user choices the result depends on
 * (overwrite, target note, folder), plus the runner state (error / running).
 */
data class DocumentJob(
    val id: String,
    val name: String,
    val mime: String?,
    val path: String,
    val pages: Int,
    val force: Boolean,
    val requestId: String,
    val totalPages: Int,
    val intoNote: String?,
    val folderId: String?,
    val at: Long,
    val error: String? = null,
    val running: Boolean = false,
    /** The account the job was scheduled for. */
    val account: String = "",
    /** When the job settled; null while live. */
    val finalAt: Long? = null,
) {
    /**
     * Nullable fields are written as JSONObject.NULL, so their keys are always present; running is
     * not written at all and never survives a round trip.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("mime", mime ?: JSONObject.NULL)
        .put("path", path).put("pages", pages).put("force", force)
        .put("requestId", requestId).put("totalPages", totalPages)
        .put("intoNote", intoNote ?: JSONObject.NULL)
        .put("folderId", folderId ?: JSONObject.NULL)
        .put("at", at).put("error", error ?: JSONObject.NULL)
        .put("account", account)
        .put("finalAt", finalAt ?: JSONObject.NULL)

    companion object {
        // Nullable string fields become null when the key is missing or holds JSON null, while
        // account falls back to an empty string when absent; a missing required key such as id or
        // pages makes the get calls throw JSONException.
        fun of(o: JSONObject) = DocumentJob(
            id = o.getString("id"), name = o.getString("name"),
            mime = o.optString("mime").takeUnless { o.isNull("mime") },
            path = o.getString("path"), pages = o.getInt("pages"),
            force = o.getBoolean("force"), requestId = o.getString("requestId"),
            totalPages = o.getInt("totalPages"),
            intoNote = o.optString("intoNote").takeUnless { o.isNull("intoNote") },
            folderId = o.optString("folderId").takeUnless { o.isNull("folderId") },
            at = o.getLong("at"),
            error = o.optString("error").takeUnless { o.isNull("error") },
            running = false,
            account = o.optString("account"),
            finalAt = if (o.isNull("finalAt") || !o.has("finalAt"))
                null else o.optLong("finalAt"),
        )
    }
}
