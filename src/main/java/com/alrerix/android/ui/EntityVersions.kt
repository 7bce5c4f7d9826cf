/*
 * Resolves an entity's remote id and uses it to list and create versions through the remote
 * entityEditor functions. readEntityVersions and saveEntityVersion build their arguments the same
 * way and return early when no remote id exists. Listed rows are parsed into EntityVersion values
 * sorted newest first.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.EditorVersion
import com.alrerix.android.local.editorVersionSummary
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import org.json.JSONArray
import org.json.JSONObject

// Known version origins; anything else falls back to "manual".
private val ENTITY_VERSION_ORIGINS = setOf("manual", "ai", "dictation", "transcription")

// Parses version rows into entity versions, newest first.
fun entityVersions(rows: JSONArray, scope: AccountScope, entityId: String): List<EntityVersion> =
    (0 until rows.length())
        .mapNotNull { index -> rows.optJSONObject(index) }
        .map { row ->
            val content = row.optString("content")
            // An origin that is missing or outside the known set becomes "manual"; for example
            // "import" gives "manual".
            val origin = row.optString("origin").takeIf { it in ENTITY_VERSION_ORIGINS }
                ?: "manual"
            // The id prefers "_id" and falls back to "id" when that is blank. The summary is
            // stored as a JSON string with a single "summary" key. Rows without createdAt read as
            // 0 and sort last.
            EntityVersion(
                version = EditorVersion(
                    scope,
                    row.optString("_id").ifBlank { row.optString("id") },
                    entityId,
                    row.optString("title"),
                    null,
                    origin,
                    row.optLong("createdAt"),
                    metadata = JSONObject().put("summary", editorVersionSummary(content)).toString(),
                ),
                content = content,
            )
        }
        .sortedByDescending { it.version.createdAt }

/**
 * Uses plain string equality, so any change, even in whitespace, needs a version, and a null
 * newest always does.
 */
fun entityNeedsVersion(current: String, newest: String?): Boolean = current != newest

// Tasks resolve their remote id from the task row or the id mapping; other
// kinds from the flow card row.
fun entityRemoteId(context: Context, kind: String, entityId: String): String? =
    if (kind == "task") {
        val store = NotesRepository.session(context).store
        // The task row's remote id wins; the mapping is used only when the row is missing or has
        // no remote id.
        store.db.tasks().task(entityId)?.remoteId
            ?: store.dao.mapping("task", entityId)?.remoteId
    } else {
        // Every kind other than "task" is looked up as a "card" row.
        FlowsRepository.session(context).store.dao.row("card", entityId)?.remoteId
    }

private fun entityVersionArgs(context: Context, kind: String, entityId: String): JSONObject? {
    val remoteId = entityRemoteId(context, kind, entityId) ?: return null
    // The request carries the remote id, not the local entity id.
    return JSONObject().put("module", entityTranscriptModule(kind)).put("entityId", remoteId)
}

// Reads the entity's versions; null when it has no remote id yet.
fun readEntityVersions(context: Context, kind: String, entityId: String): List<EntityVersion>? {
    val args = entityVersionArgs(context, kind, entityId) ?: return null
    val rows = ConvexClient.queryRequiredArray(
        context,
        "entityEditor:listVersions",
        args,
        CaptureRuntime.owner(context),
    )
    // The parsed versions keep the local entityId passed in, not the remote id used in the query.
    return entityVersions(rows, NotesRepository.account(context) ?: AccountScope("", ""), entityId)
}

// Writes one snapshot; false when the entity has no remote id yet.
fun saveEntityVersion(
    context: Context,
    kind: String,
    entityId: String,
    title: String,
    content: String,
    origin: String = "manual",
): Boolean {
    val args = entityVersionArgs(context, kind, entityId) ?: return false
    args.put("title", title).put("content", content).put("origin", origin)
    ConvexClient.mutationObject(
        context,
        "entityEditor:createVersion",
        args,
        CaptureRuntime.owner(context),
    )
    // True means the mutation call returned; its result is not inspected.
    return true
}
