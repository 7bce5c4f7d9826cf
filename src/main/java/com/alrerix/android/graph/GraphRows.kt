/*
 * Converts graph vault rows between org.json objects and GraphInput records in both directions.
 * fromJson walks each named array and hands every object to the matching per-row reader. It drops
 * any row for which that reader returns null, so one bad row or a missing array never fails the
 * whole load. toJson writes the same arrays plus a version number, using the field names the
 * readers accept, so its output can be fed back to fromJson.
 */
package com.alrerix.android.graph

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the vault rows of a [GraphInput] from JSON and writes them back.
 * Rows without their required ids are skipped.
 */
object GraphRows {

    // The argument-first forms of the row readers' JSON helpers.
    private fun text(o: JSONObject, key: String): String? = o.text(key)
    private fun objects(array: JSONArray?): List<JSONObject> = array.objects()
    private fun strings(array: JSONArray?): List<String> = array.strings()

    // ── Wire reads — one record per row, unreadable rows skipped ───

    fun note(o: JSONObject): GraphInput.Note? {
        // A row without a readable id yields null, and fromJson drops it. Every other field is
        // optional, and a missing title falls back to the empty string that optString returns.
        val id = text(o, "id") ?: return null
        // The references list merges two sources in order: first the href of each object in
        // internalReferences, then the plain strings in references. Objects without an href are
        // dropped. The numeric fields check both presence and JSON null, so a missing or null
        // value stays null instead of reading as 0.
        return GraphInput.Note(
            id = id,
            title = o.optString("title"),
            folderId = text(o, "folderId"),
            source = text(o, "source"),
            links = strings(o.optJSONArray("links")),
            references = objects(o.optJSONArray("internalReferences")).mapNotNull { text(it, "href") } +
                strings(o.optJSONArray("references")),
            updatedAt = if (o.has("updatedAt") && !o.isNull("updatedAt")) o.optLong("updatedAt") else null,
            textSize = if (o.has("textSize") && !o.isNull("textSize")) o.optLong("textSize") else null,
        )
    }

    fun task(o: JSONObject): GraphInput.Task? {
        val id = text(o, "id") ?: return null
        return GraphInput.Task(id, o.optString("title"), text(o, "status"), text(o, "origin"),
            text(o, "leadId"), text(o, "projectId"))
    }

    /**
     * Named serves both flows and projects, which share the same id-and-name shape.
     */
    fun named(o: JSONObject): GraphInput.Named? {
        val id = text(o, "id") ?: return null
        return GraphInput.Named(id, o.optString("name"))
    }

    fun card(o: JSONObject): GraphInput.Card? {
        val id = text(o, "id") ?: return null
        // A card needs both its own id and a flowId; a card without a flowId is skipped entirely.
        val flowId = text(o, "flowId") ?: return null
        return GraphInput.Card(id, o.optString("title"), flowId, text(o, "stage"), text(o, "origin"))
    }

    fun folder(o: JSONObject): GraphInput.Folder? {
        // Folders accept either _id or id, preferring _id, and either parentId or parent_id for
        // the parent. toJson writes back only id and parentId.
        val id = text(o, "_id") ?: text(o, "id") ?: return null
        return GraphInput.Folder(id, o.optString("name"),
            text(o, "parentId") ?: text(o, "parent_id"))
    }

    fun tag(o: JSONObject): GraphInput.Tag? {
        val id = text(o, "id") ?: return null
        return GraphInput.Tag(id, o.optString("name"), text(o, "color"))
    }

    fun tagLink(o: JSONObject): GraphInput.TagLink? {
        val tagId = text(o, "tagId") ?: return null
        // All three fields are required. The inline returns inside the constructor call abandon
        // the row as soon as one of them is missing.
        return GraphInput.TagLink(tagId, text(o, "entityType") ?: return null, text(o, "entityId") ?: return null)
    }

    /**
     * An association needs all four endpoint fields, and any one missing drops the row.
     */
    fun association(o: JSONObject): GraphInput.Association? {
        return GraphInput.Association(
            text(o, "fromType") ?: return null,
            text(o, "fromId") ?: return null,
            text(o, "toType") ?: return null,
            text(o, "toId") ?: return null,
        )
    }

    // ── Serialization ──────────────────────────────────────────────

    fun toJson(input: GraphInput): JSONObject = JSONObject()
        .put("version", 1)
        .put("notes", JSONArray(input.notes.map {
            // JSONObject.put with a null value removes the key, so null optional fields such as
            // folderId or updatedAt are left out instead of written as JSON null. The reader
            // treats an absent key as null. Both reference kinds are written together under
            // references, and note reads them back as plain strings.
            JSONObject().put("id", it.id).put("title", it.title).put("folderId", it.folderId)
                .put("source", it.source).put("links", JSONArray(it.links))
                .put("references", JSONArray(it.references))
                .put("updatedAt", it.updatedAt).put("textSize", it.textSize)
        }))
        .put("tasks", JSONArray(input.tasks.map {
            JSONObject().put("id", it.id).put("title", it.title).put("status", it.status)
                .put("origin", it.origin).put("leadId", it.leadId).put("projectId", it.projectId)
        }))
        .put("flows", JSONArray(input.flows.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("cards", JSONArray(input.cards.map {
            JSONObject().put("id", it.id).put("title", it.title).put("flowId", it.flowId)
                .put("stage", it.stage).put("origin", it.origin)
        }))
        .put("projects", JSONArray(input.projects.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("folders", JSONArray(input.folders.map {
            JSONObject().put("id", it.id).put("name", it.name).put("parentId", it.parentId)
        }))
        .put("tags", JSONArray(input.tags.map {
            JSONObject().put("id", it.id).put("name", it.name).put("color", it.color)
        }))
        .put("tagLinks", JSONArray(input.tagLinks.map {
            JSONObject().put("tagId", it.tagId).put("entityType", it.entityType).put("entityId", it.entityId)
        }))
        .put("associations", JSONArray(input.associations.map {
            JSONObject().put("fromType", it.fromType).put("fromId", it.fromId)
                .put("toType", it.toType).put("toId", it.toId)
        }))

    /**
     * The version key is not checked here, and each array is read on its own, so an absent array
     * gives an empty list without affecting the others.
     */
    fun fromJson(o: JSONObject): GraphInput = GraphInput(
        notes = objects(o.optJSONArray("notes")).mapNotNull(::note),
        tasks = objects(o.optJSONArray("tasks")).mapNotNull(::task),
        flows = objects(o.optJSONArray("flows")).mapNotNull(::named),
        cards = objects(o.optJSONArray("cards")).mapNotNull(::card),
        projects = objects(o.optJSONArray("projects")).mapNotNull(::named),
        folders = objects(o.optJSONArray("folders")).mapNotNull(::folder),
        tags = objects(o.optJSONArray("tags")).mapNotNull(::tag),
        tagLinks = objects(o.optJSONArray("tagLinks")).mapNotNull(::tagLink),
        associations = objects(o.optJSONArray("associations")).mapNotNull(::association),
    )
}
