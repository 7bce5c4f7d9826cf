/*
 * Turns a graph overlay action into the payload that the editor's tag queue expects, then hands it
 * over with ids rewritten to local ones. The tag being changed and, for a merge, the tag absorbing
 * it both go through the same tag mapping lookup. When no mapping exists, the given id is used
 * unchanged.
 */
package com.alrerix.android.graph

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.queueEditorTag

import org.json.JSONObject

/** The color given to a tag created from the graph. */
const val GRAPH_TAG_DEFAULT_COLOR = "indigo"

/**
 * Queue a tag mutation from the graph's detail overlay.
 *
 * The dispatch is the notes editor's `queueEditorTag`.
 *
 * What this adds is resolving the ids the graph holds to the store's local ids — a tag is
 * identified by the id the caller *read*, and a merge names its target the same way.
 *
 * @return the result of `queueEditorTag`.
 */
fun LocalNotesStore.queueGraphTag(command: String, remoteId: String?, value: String): String {
    val payload = JSONObject()
    // A command not listed here leaves the payload empty but is still passed through.
    when (command) {
        "createTag" -> payload.put("name", value).put("color", GRAPH_TAG_DEFAULT_COLOR)
        "renameTag" -> payload.put("name", value)
        "setTagColor" -> payload.put("color", value)
        // The absorbing tag may itself be a not-yet-synced local row; resolve it to the store's id.
        "mergeTags" ->
            payload.put("targetId", dao.localMapping("tag", value)?.localId ?: value)
    }
    // Resolve the tag's own id to the local entity's id when a mapping exists.
    val owner = remoteId?.let { dao.localMapping("tag", it)?.localId ?: it }
    // The owner stays null when remoteId is null.
    return queueEditorTag(command, owner, payload)
}
