/*
 * Produces id-to-label pairs for a property editor's choices, keyed on the field kind; unknown
 * kinds and a missing repository yield an empty list.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.properties.PropertyField
import org.json.JSONObject

/** Active options for the selected editor field. */
suspend fun loadEditorOptions(
    state: PropertyState,
    field: PropertyField,
    ctx: Context,
): List<Pair<String, String>> {
    val notes = state.repository?.notes ?: return emptyList()
    // Tags prefer their mapped remote id and fall back to the local id.
    return when (field.kind) {
        "tags" -> notes.dao.editorTags().map { tag ->
            (notes.dao.mapping("tag", tag.id)?.remoteId ?: tag.id) to tag.name
        }
        "relation" -> buildList {
            // Relation ids carry a type prefix, e.g. note:42, and only items with a remote id are
            // offered.
            addAll(notes.dao.notes().filter { !it.archived && it.remoteId != null }
                .map { "note:${it.remoteId}" to it.title })
            addAll(notes.db.tasks().tasks().filter { it.remoteId != null }.map {
                "task:${it.remoteId}" to JSONObject(it.json).optString("title")
            })
            addAll(FlowsRepository.session(ctx).store.dao.live("card").filter { it.remoteId != null }.map {
                "lead:${it.remoteId}" to JSONObject(it.json).optString("name")
            })
        }
        else -> emptyList()
    }
}
