/*
 * Refreshes one note's editor-pane Compose state each time the sync-state flow emits. Store reads
 * run on the collecting dispatcher, and their results are written on the Main dispatcher in two
 * batches: first the waiting remote body, then styles, tags, tag links and relation ids.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.SyncState
import com.alrerix.android.local.editorStyles
import com.alrerix.android.local.editorTagLinks
import com.alrerix.android.local.editorTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class EditorPaneSyncCollector(
    private val store: LocalNotesStore,
    private val id: String,
    private val remoteWaiting: MutableState<JSONObject?>,
    private val stylesReady: MutableState<Boolean>,
    private val styles: MutableState<List<JSONObject>>,
    private val tagsReady: MutableState<Boolean>,
    private val tags: MutableState<List<JSONObject>>,
    private val tagLinks: MutableState<List<JSONObject>>,
    private val relationIds: MutableState<List<String>>,
) : FlowCollector<List<SyncState>> {
    /**
     * The emitted list is never read, so each emission only triggers a full re-read of the store.
     */
    override suspend fun emit(value: List<SyncState>) {
        val waiting = store.remoteWaiting(id)
        withContext(Dispatchers.Main) {
            // Compares by JSON text, so a newly read object with the same content leaves the state
            // untouched. Two nulls also count as equal.
            if (waiting?.toString() != remoteWaiting.value?.toString()) {
                remoteWaiting.value = waiting
            }
        }
        val stylesJson = store.editorStyles()
        val tagsJson = store.editorTags()
        val links = store.editorTagLinks()
        // "type:id" of the other end of every relation touching this note
        val rels = store.dao.editorRelations().filter {
            (it.fromType == "note" && it.fromId == id) || (it.toType == "note" && it.toId == id)
        }.map { if (it.fromType == "note" && it.fromId == id) "${it.toType}:${it.toId}" else "${it.fromType}:${it.fromId}" }
        withContext(Dispatchers.Main) {
            // A null array sets the ready flag false and the list empty. An empty array sets it
            // true with an empty list, so readers can tell "not loaded" from "none".
            stylesReady.value = stylesJson != null
            styles.value = stylesJson?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }.orEmpty()
            tagsReady.value = tagsJson != null
            tags.value = tagsJson?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }.orEmpty()
            // Tag links have no ready flag and are copied element by element.
            tagLinks.value = (0 until links.length()).map { links.getJSONObject(it) }
            relationIds.value = rels
        }
    }
}
