/*
 * Keeps the local pins and saved-view preferences, queues matching change operations, and merges a
 * server preferences response back in. acceptPreferences leaves pins or views untouched while a
 * queued change with that id is still pending, so local edits are not overwritten.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

fun FlowsStore.userPreference(id: String, value: JSONObject) = db.durable {
    if (id == "pins") {
        val current = dao.preference(id)?.json ?: "{}"
        val previous = JSONObject(current)
        // Builds one op for each key of the new value whose boolean differs from the stored one.
        // Keys that appear only in the old value are not compared. Example: stored {a:true} and
        // new {a:false,b:true} give remove a and add b. An id that has a card row is sent as
        // entity:lead:<id>.
        val ops = value.keys().asSequence()
            .filter { previous.optBoolean(it) != value.optBoolean(it) }
            .map { JSONObject().put("type", if (value.optBoolean(it)) "add" else "remove")
                .put("id", if (dao.row("card", it) != null) "entity:lead:$it" else it) }
            .toList()
        if (ops.isNotEmpty()) {
            enqueue("preferences", id, "userPreferences:applyFavoriteOps",
                JSONObject().put("ops", JSONArray(ops)), null)
        }
    }
    preference(id, value)
}

fun FlowsStore.saveView(
    view: FlowSavedView,
    remove: Boolean,
    time: Long = System.currentTimeMillis(),
) = db.durable {
    // Drops any stored view with the same id and re-adds it at the end unless removing, so a save
    // replaces a view rather than duplicating it.
    val rows = JSONObject(dao.preference("views")?.json ?: "{}").array("items").objects()
        .filterNot { row -> row.text("id") == view.id }.toMutableList()
    if (!remove) rows += view.json()
    preference("views", JSONObject().put("items", JSONArray(rows)))
    enqueue("preferences", "views", "userPreferences:mergeSavedCrmViews", JSONObject().put(
        "savedCrmViews",
        JSONObject().put("version", 2).put(
            "views",
            JSONArray(listOf(view.transport(time, remove))),
        ).put("activeByScope", JSONObject()).put("updatedAt", time),
    ), null)
}

fun FlowsStore.acceptPreferences(response: JSONObject) = db.durable {
    // Local pins win while a pins change is still waiting to be sent.
    if (dao.pending().none { it.entityType == "preferences" && it.entityId == "pins" }) {
        val pins = JSONObject()
        response.array("favoriteFolderIds").let { array ->
            for (i in 0 until array.length()) {
                val remote = array.getString(i).removePrefix("entity:lead:")
                // Strips the entity:lead: prefix and maps the remote id back to a local id when
                // one is known.
                pins.put(dao.localId(remote) ?: remote, true)
            }
        }
        preference("pins", pins)
    }
    if (dao.pending().any { it.entityType == "preferences" && it.entityId == "views" }) return@durable
    val saved = response.optJSONObject("savedCrmViews")?.array("views")?.objects()
        ?.filter { it.optLong("deletedAt") <= 0 }.orEmpty().map {
            val (view, active) = FlowSavedView.fromTransport(it)
            val flow = dao.byRemote("flow", view.flowId).firstOrNull()
            view.copy(flowId = flow?.id ?: view.flowId) to active
        }
    preference("views", JSONObject().put("items", JSONArray(saved.map { it.first.json() })))
    // Active views go through saveView again, which moves them to the end of the list and queues a
    // merge op.
    saved.filter { it.second }.forEach { saveView(it.first, false) }
}
