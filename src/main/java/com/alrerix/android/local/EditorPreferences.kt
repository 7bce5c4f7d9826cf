/*
 * Keeps the editor's format presets as JSON in sync state and queues each local edit as an outbox
 * operation. Saving validates the array, requires the downloaded remote copy, and chains the new
 * operation after any pending preferences operation before overwriting the local copy.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

const val EDITOR_STYLES = "editor:formatPresets"
const val EDITOR_STYLES_REMOTE = "editor:formatPresets:remote"

fun LocalNotesStore.editorStyles(): JSONArray? =
    dao.syncState(EDITOR_STYLES)?.value?.let { JSONArray(it) }

fun LocalNotesStore.saveEditorStyles(styles: JSONArray) = db.durable {
    // Allows at most 100 presets, each with schemaVersion 1, a non-blank name and 1 to 12
    // operations; any failure throws before anything is queued.
    require(styles.length() <= 100)
    for (index in 0 until styles.length()) {
        val style = styles.getJSONObject(index)
        require(style.getInt("schemaVersion") == 1)
        require(style.getString("name").isNotBlank())
        require(style.getJSONArray("operations").length() in 1..12)
    }
    // The remote presets must have been downloaded so the edit can be based on them.
    val remote = requireNotNull(dao.syncState(EDITOR_STYLES_REMOTE)) { "editor_styles_download_required" }
    // The sequence is one past the last pending preferences operation, or 1 when none is pending,
    // and that operation's id is the only dependency.
    val tail = dao.pending().lastOrNull { it.entityType == "editor_preferences" }
    val id = UUID.randomUUID().toString()
    dao.putOperation(
        OutboxOperation(
            scope,
            id,
            "editor_preferences",
            EDITOR_STYLES,
            "setFormatPresets",
            (tail?.sequence ?: 0) + 1,
            JSONObject().put("formatPresets", styles).toString(),
            null,
            baseHash = BodyCodec.hash(remote.value),
            dependsOn = JSONArray(listOfNotNull(tail?.operationId)).toString(),
            saveSessionId = UUID.randomUUID().toString(),
            deviceId = requireNotNull(dao.syncState("deviceId")).value,
        ),
    )
    dao.putSyncState(SyncState(scope, EDITOR_STYLES, styles.toString()))
}
