/*
 * Answers and applies the assistant's actions on tasks, projects, Flows cards and activities,
 * tags, versions, relations and the library's notes and folders. Reads return JSON built from the
 * local stores; writes go through the same store calls the screens use, so each one queues its
 * outbox operation and is synced later. Every write returns status "saved_on_device" with the ids
 * it touched and records the domain it changed in pending, which the repository wakes.
 */
package com.alrerix.android.assistant

import com.alrerix.android.flows.FlowsStore
import com.alrerix.android.flows.text
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.archiveFolder
import com.alrerix.android.local.editorTagLinks
import com.alrerix.android.local.editorTags
import com.alrerix.android.local.moveNotes
import com.alrerix.android.local.queueEditorRelation
import com.alrerix.android.local.queueEditorTag
import com.alrerix.android.local.restoreNote
import com.alrerix.android.local.updateFolder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device-side actions of the assistant over one account's notes store; world gives the
 * account's Flows store.
 */
class AssistantActions(private val notes: LocalNotesStore, private val world: AssistantWorld) {
    /** Domains ("tasks", "flows", "notes") changed since the repository last woke them. */
    val pending: MutableSet<String> = linkedSetOf()

    /**
     * Built on first use from the notes store, so a read or write that never touches tasks never
     * creates the task store.
     */
    private val tasks by lazy { LocalTasksStore(notes) }

    /**
     * Throws IllegalStateException "flows_unavailable" when the world has no Flows store, so every
     * card, flow and activity action fails here; list_trash calls world.flows() itself and just
     * leaves cards out.
     */
    private fun flows(): FlowsStore = world.flows() ?: error("flows_unavailable")

    /** Pages of 30 items with a nextOffset, the shape every list action answers with. */
    private fun page(items: List<JSONObject>, args: JSONObject, scope: String): JSONObject {
        // The offset is clamped to 0..size. With 65 items and offset 30 the page holds items
        // 30..59 and nextOffset is 60; with offset 60 it holds 60..64 and nextOffset is null
        // because 90 is not below 65. A negative offset reads as 0, and a too-large one gives an
        // empty page.
        val start = args.optInt("offset", 0).coerceIn(0, items.size)
        return JSONObject()
            .put("scope", scope)
            .put("total", items.size)
            .put("nextOffset", if (start + PAGE < items.size) start + PAGE else JSONObject.NULL)
            .put("items", JSONArray(items.drop(start).take(PAGE)))
    }

    /**
     * Finds archived tasks too, so complete_task and get_task work on trashed tasks. The id,
     * archived and syncStatus from the row overwrite any keys of the same name in the stored JSON.
     * A missing row throws IllegalArgumentException "task_unavailable".
     */
    private fun taskJson(id: String): JSONObject {
        val row = requireNotNull(tasks.dao.task(id)) { "task_unavailable" }
        return JSONObject(row.json).put("id", row.id).put("archived", row.archived)
            .put("syncStatus", row.syncStatus)
    }

    /**
     * A missing card and a deleted card both throw "card_unavailable"; update_card and
     * create_activity call this only for that check or for the card id.
     */
    private fun cardJson(id: String): JSONObject {
        val row = flows().dao.row("card", id)?.takeUnless { it.deleted } ?: throw IllegalArgumentException("card_unavailable")
        return JSONObject(row.json).put("id", row.id)
    }

    /**
     * The domain is recorded before the receipt is built, so the repository wakes it even if the
     * caller drops the result. Null values are stored as JSON null, so each named key is always
     * present.
     */
    private fun saved(domain: String, vararg fields: Pair<String, Any?>): JSONObject {
        pending += domain
        return JSONObject().put("status", "saved_on_device").also { out ->
            fields.forEach { (key, value) -> out.put(key, value ?: JSONObject.NULL) }
        }
    }

    /** Answers one of [READS]; null for any other action. */
    fun read(action: String, args: JSONObject): JSONObject? = when (action) {
        "list_tasks" -> {
            // A missing key reads as an empty string through optString, so a missing value and a
            // blank value both mean no filter.
            val project = args.optString("projectId").ifBlank { null }
            val status = args.optString("status").ifBlank { null }
            // Archived tasks are dropped first, then the filters match the stored JSON fields
            // exactly; taskType falls back to "task" when the stored task has none.
            page(
                tasks.dao.tasks().filter { !it.archived }
                    .map { JSONObject(it.json).put("id", it.id) }
                    .filter { project == null || it.optString("projectId") == project }
                    .filter { status == null || it.optString("status") == status }
                    .map { task ->
                        JSONObject().put("id", task.getString("id")).put("title", task.optString("title"))
                            .put("status", task.optString("status")).put("dueAt", task.opt("dueAt") ?: JSONObject.NULL)
                            .put("projectId", task.opt("projectId") ?: JSONObject.NULL)
                            .put("taskType", task.optString("taskType", "task"))
                    },
                args,
                "downloaded_local_tasks",
            )
        }
        "get_task" -> taskJson(args.getString("taskId")).also { task ->
            requireNotNull(tasks.dao.task(args.getString("taskId"))).bodyRef?.let { task.put("body", notes.body(it)) }
        }
        "list_projects" -> page(
            tasks.dao.projects().filter { !it.archived }.map {
                // The project name comes from the stored JSON and is an empty string when absent.
                JSONObject().put("id", it.id).put("name", JSONObject(it.json).optString("name"))
            },
            args,
            "downloaded_local_projects",
        )
        "list_flows" -> page(
            flows().dao.live("flow").map { row ->
                val flow = JSONObject(row.json)
                // A flow without a stages array lists no stages instead of failing.
                JSONObject().put("id", row.id).put("name", flow.text("name"))
                    .put("stages", JSONArray((0 until (flow.optJSONArray("stages")?.length() ?: 0)).map { index ->
                        flow.getJSONArray("stages").getJSONObject(index).let { stage ->
                            JSONObject().put("id", stage.text("id")).put("name", stage.text("name"))
                        }
                    }))
            },
            args,
            "downloaded_local_flows",
        )
        "list_cards" -> {
            // For card rows, parent holds the flow id and kind holds the stage id, and the filters
            // below compare them exactly.
            val flowId = args.optString("flowId").ifBlank { null }
            val stage = args.optString("stage").ifBlank { null }
            page(
                flows().dao.live("card")
                    .filter { (flowId == null || it.parent == flowId) && (stage == null || it.kind == stage) }
                    .map { row ->
                        val card = JSONObject(row.json)
                        // A card with no parent or kind reports JSON null for flowId or stage.
                        JSONObject().put("id", row.id).put("name", card.text("name")).put("flowId", row.parent ?: JSONObject.NULL)
                            .put("stage", row.kind ?: JSONObject.NULL).put("updatedAt", row.at)
                    },
                args,
                "downloaded_local_cards",
            )
        }
        "get_card" -> cardJson(args.getString("cardId")).also { card ->
            card.put("activities", JSONArray(flows().dao.children("task", listOf(card.getString("id"))).filter { !it.deleted }.map { row ->
                JSONObject(row.json).put("id", row.id)
            }))
        }
        "list_tags" -> {
            // A null tag list means the editor tags were never downloaded, so the read fails
            // instead of answering with an empty list.
            val tags = notes.editorTags() ?: throw IllegalStateException("editor_tags_download_required")
            val links = notes.editorTagLinks()
            // Without a noteId, onNote is false for every tag.
            val noteId = args.optString("noteId").ifBlank { null }
            // For each tag, every link is scanned; count is the number of links whose tagId equals
            // the tag's _id.
            page(
                (0 until tags.length()).map { tags.getJSONObject(it) }.map { tag ->
                    val members = (0 until links.length()).map { links.getJSONObject(it) }
                        .filter { it.optString("tagId") == tag.optString("_id") }
                    JSONObject().put("id", tag.optString("_id")).put("name", tag.optString("name"))
                        .put("count", members.size)
                        .put("onNote", noteId != null && members.any { it.optString("entityId") == noteId })
                },
                args,
                "downloaded_local_tags",
            )
        }
        "list_versions" -> {
            // Unlike list_relations, this read throws IllegalArgumentException "note_unavailable"
            // when the note is not stored locally.
            val noteId = args.getString("noteId")
            requireNotNull(notes.dao.note(noteId)) { "note_unavailable" }
            page(
                notes.dao.versions(noteId).map {
                    JSONObject().put("id", it.id).put("title", it.title).put("origin", it.origin).put("createdAt", it.createdAt)
                },
                args,
                "downloaded_local_versions",
            )
        }
        "list_relations" -> {
            val noteId = args.getString("noteId")
            // Relations are matched in both directions, and each item names the note on the other
            // end. Its title is JSON null when that note is not stored on the device.
            page(
                notes.dao.editorRelations().filter { it.fromId == noteId || it.toId == noteId }.map { relation ->
                    val other = if (relation.fromId == noteId) relation.toId else relation.fromId
                    JSONObject().put("noteId", other).put("title", notes.dao.note(other)?.title ?: JSONObject.NULL)
                },
                args,
                "downloaded_local_relations",
            )
        }
        "list_trash" -> page(
            notes.dao.notes().filter { it.archived }.map { JSONObject().put("type", "note").put("id", it.id).put("title", it.title) } +
                notes.dao.folders().filter { it.archived }.map { JSONObject().put("type", "folder").put("id", it.id).put("title", it.name) } +
                tasks.dao.tasks().filter { it.archived }.map { JSONObject().put("type", "task").put("id", it.id).put("title", JSONObject(it.json).optString("title")) } +
                (world.flows()?.trashed().orEmpty()).filter { it.type == "card" }.map {
                    // The trash is paged after notes, folders, tasks and cards are joined in that
                    // order, so one page can mix kinds. Cards are left out when there is no Flows
                    // store.
                    JSONObject().put("type", "card").put("id", it.id).put("title", JSONObject(it.json).text("name"))
                },
            args,
            "downloaded_local_trash",
        )
        else -> null
    }

    /** Applies one task, project, note, folder, tag, version or relation write; null for others. */
    fun write(action: String, args: JSONObject): JSONObject? = when (action) {
        "create_task" -> {
            // New tasks always start in "inbox"; a missing content gives an empty body, and a
            // blank taskType becomes "task".
            val input = JSONObject().put("title", args.getString("title"))
                .put("body", args.optString("content"))
                .put("status", "inbox")
                .put("taskType", args.optString("taskType", "task").ifBlank { "task" })
            // Optional fields are added only when set: a blank projectId or priority is skipped,
            // and a dueAt that is zero, negative or missing is skipped.
            args.optString("projectId").ifBlank { null }?.let { input.put("projectId", it) }
            args.optLong("dueAt").takeIf { it > 0 }?.let { input.put("dueAt", it) }
            args.optString("priority").ifBlank { null }?.let { input.put("priority", it) }
            val metadata = JSONObject()
            args.optString("recurrence").ifBlank { null }?.let { metadata.put("recurrence", it) }
            // A recurring task without a recurrence fails with IllegalArgumentException before
            // anything is created.
            if (input.getString("taskType") == "recurring") require(metadata.has("recurrence")) { "recurrence_required" }
            if (input.getString("taskType") == "habit") {
                // A habit defaults to a target of 3 per "week" when those arguments are missing.
                metadata.put("habitTarget", args.optInt("habitTarget", 3)).put("habitPeriod", args.optString("habitPeriod", "week"))
            }
            if (input.getString("taskType") == "vice") {
                // A vice without a positive start time is taken to start now.
                metadata.put("viceStartedAt", args.optLong("viceStartedAt").takeIf { it > 0 } ?: System.currentTimeMillis())
            }
            // Metadata is sent only when one of the type rules or the recurrence filled it.
            if (metadata.length() > 0) input.put("metadata", metadata)
            // The receipt echoes the title as stored by create, not the argument.
            tasks.create(input).let { saved("tasks", "taskId" to it.id, "title" to JSONObject(it.json).optString("title")) }
        }
        "update_task" -> {
            val patch = JSONObject()
            // A blank value is skipped, so these fields can be changed but not cleared here.
            listOf("title", "status", "priority", "projectId").forEach { key -> args.optString(key).ifBlank { null }?.let { patch.put(key, it) } }
            args.optLong("dueAt").takeIf { it > 0 }?.let { patch.put("dueAt", it) }
            // Content is applied whenever the key exists, so an empty content clears the body.
            if (args.has("content")) patch.put("body", args.getString("content"))
            // A call that sets nothing fails with IllegalArgumentException instead of queueing an
            // empty update.
            require(patch.length() > 0) { "nothing_to_update" }
            tasks.update(args.getString("taskId"), patch).let { saved("tasks", "taskId" to it.id) }
        }
        "complete_task" -> {
            val id = args.getString("taskId")
            // The lookup also throws "task_unavailable" for an unknown id before check is reached.
            val status = taskJson(id).optString("status")
            // check toggles; a task already completed stays as it is.
            if (status == "completed") JSONObject().put("taskId", id).put("status", "unchanged")
            else tasks.check(id).let { saved("tasks", "taskId" to it.id) }
        }
        "complete_activity" -> {
            val id = args.getString("taskId")
            // The row's deleted flag is not checked here, unlike cardJson.
            val row = flows().dao.row("task", id) ?: throw IllegalArgumentException("activity_unavailable")
            // The remote id is used when the activity has one, otherwise the local id; the row's
            // current JSON goes with the queued operation.
            flows().enqueue("task", row.id, "crm:completeLeadTask", JSONObject().put("taskId", row.remoteId ?: row.id), JSONObject(row.json))
            saved("flows", "taskId" to id)
        }
        "trash_task", "restore_task" -> {
            val id = args.getString("taskId")
            // One branch serves both actions: true archives the task and false restores it.
            tasks.archive(id, action == "trash_task")
            saved("tasks", "taskId" to id)
        }
        "create_project" -> tasks.createProject(args.getString("title")).let { saved("tasks", "projectId" to it.id) }
        "move_note" -> {
            val id = args.getString("noteId")
            // A blank folderId means the note moves to the root, and the receipt then reports
            // folderId as JSON null.
            val folder = args.optString("folderId").ifBlank { null }
            // A target folder that is missing or archived fails with IllegalArgumentException
            // "folder_unavailable" before the move.
            folder?.let { requireNotNull(notes.dao.folder(it)?.takeUnless { row -> row.archived }) { "folder_unavailable" } }
            notes.moveNotes(setOf(id), folder)
            saved("notes", "noteId" to id, "folderId" to folder)
        }
        "trash_note" -> {
            val id = args.getString("noteId")
            // check throws IllegalStateException when the note is missing or already archived,
            // since null?.archived is not false.
            check(notes.dao.note(id)?.archived == false) { "note_unavailable" }
            notes.archive(id)
            saved("notes", "noteId" to id)
        }
        "restore_note" -> {
            val id = args.getString("noteId")
            // The flag returned by restoreNote is reported as movedToRoot.
            val moved = notes.restoreNote(id)
            saved("notes", "noteId" to id, "movedToRoot" to moved)
        }
        "rename_folder" -> {
            val id = args.getString("folderId")
            notes.updateFolder(id, name = args.getString("title"))
            // The name is read back after the update, so the receipt shows the stored value; it is
            // JSON null when the folder row is absent.
            saved("notes", "folderId" to id, "name" to notes.dao.folder(id)?.name)
        }
        "move_folder" -> {
            val id = args.getString("folderId")
            // A blank parentId is passed as null together with move = true.
            notes.updateFolder(id, parentId = args.optString("parentId").ifBlank { null }, move = true)
            saved("notes", "folderId" to id)
        }
        "trash_folder", "restore_folder" -> {
            val id = args.getString("folderId")
            // True trashes the folder and false restores it.
            notes.archiveFolder(id, action == "trash_folder")
            saved("notes", "folderId" to id)
        }
        "tag_note", "untag_note" -> {
            val noteId = args.getString("noteId")
            // The tag is trimmed, and a name that is blank after trimming fails with
            // "tag_required".
            val name = args.getString("tag").trim()
            require(name.isNotBlank()) { "tag_required" }
            val tags = notes.editorTags() ?: throw IllegalStateException("editor_tags_download_required")
            // The first tag whose name matches case-insensitively is used, so "Work" finds an
            // existing "work".
            val existing = (0 until tags.length()).map { tags.getJSONObject(it) }
                .firstOrNull { it.optString("name").equals(name, ignoreCase = true) }?.optString("_id")
            if (action == "untag_note") {
                // Untagging needs an existing tag; an unknown name fails with
                // IllegalArgumentException "tag_unavailable".
                val tagId = existing ?: throw IllegalArgumentException("tag_unavailable")
                notes.queueEditorTag("detachTag", tagId, JSONObject().put("entityId", noteId).put("entityType", "note"))
                saved("notes", "noteId" to noteId, "tagId" to tagId)
            } else {
                // A missing tag is queued for creation in gray first, and the id that call returns
                // is used for the attach queued next.
                val tagId = existing ?: notes.queueEditorTag("createTag", null, JSONObject().put("name", name).put("color", "gray"))
                notes.queueEditorTag("attachTag", tagId, JSONObject().put("entityId", noteId).put("entityType", "note"))
                saved("notes", "noteId" to noteId, "tagId" to tagId)
            }
        }
        "save_version" -> {
            val id = args.getString("noteId")
            // The version records "assistant" as its origin; a blank title is passed as null.
            val version = notes.saveVersion(id, "assistant", args.optString("title").ifBlank { null })
            saved("notes", "noteId" to id, "versionId" to version.id)
        }
        "relate_notes", "unrelate_notes" -> {
            val id = args.getString("noteId")
            val target = args.getString("targetId")
            // True queues a relation between the two notes and false queues its removal.
            notes.queueEditorRelation(id, target, action == "relate_notes")
            saved("notes", "noteId" to id, "targetId" to target)
        }
        else -> null
    }

    /**
     * Applies one of [FLOW_WRITES] through the Flows store. operationId names the call, so the
     * stored receipt of an earlier run under the same id is returned instead of a second write.
     */
    fun flowWrite(action: String, args: JSONObject, operationId: String): JSONObject {
        val store = flows()
        // The receipt is kept as a store preference under this key, one per operationId.
        val key = "assistant-effect:$operationId"
        // On a repeat, the stored receipt is returned without a write and without marking flows in
        // pending. A call that threw stored nothing, so it runs again in full.
        store.dao.preference(key)?.let { return JSONObject(it.json) }
        val result = when (action) {
            "create_card" -> {
                val flow = store.dao.row("flow", args.getString("flowId"))?.takeUnless { it.deleted }
                    ?: throw IllegalArgumentException("flow_unavailable")
                // A flow without stages has an empty array here, which gives "flow_has_no_stages"
                // or "stage_unavailable" below.
                val stages = JSONObject(flow.json).optJSONArray("stages") ?: JSONArray()
                val wanted = args.optString("stage").ifBlank { null }
                // Without a stage the card goes to the first stage. Otherwise the stage matches by
                // exact id or by name ignoring case, and its id is used: with
                // [{id:"s1",name:"Lead"}], "lead" gives "s1".
                val stage = if (wanted == null) {
                    stages.optJSONObject(0)?.text("id") ?: throw IllegalStateException("flow_has_no_stages")
                } else {
                    (0 until stages.length()).map { stages.getJSONObject(it) }
                        .firstOrNull { it.text("id") == wanted || it.text("name").equals(wanted, ignoreCase = true) }
                        ?.text("id") ?: throw IllegalArgumentException("stage_unavailable")
                }
                val input = JSONObject().put("flowId", flow.id).put("name", args.getString("title")).put("stage", stage)
                    .put("origin", "assistant")
                // getDouble throws when value is present but not a number.
                if (args.has("value")) input.put("expectedRevenue", args.getDouble("value"))
                args.optString("content").ifBlank { null }?.let { input.put("description", it) }
                saved("flows", "cardId" to store.create("card", input), "flowId" to flow.id)
            }
            "update_card" -> {
                val id = args.getString("cardId")
                // Called only to fail with "card_unavailable" before an update is queued.
                cardJson(id)
                val patch = JSONObject()
                args.optString("title").ifBlank { null }?.let { patch.put("name", it) }
                if (args.has("value")) patch.put("expectedRevenue", args.getDouble("value"))
                args.optString("content").ifBlank { null }?.let { patch.put("description", it) }
                require(patch.length() > 0) { "nothing_to_update" }
                store.update("card", id, patch)
                saved("flows", "cardId" to id)
            }
            "move_card" -> {
                val id = args.getString("cardId")
                val card = cardJson(id)
                // A missing flow row leaves no stages, so every move of that card fails with
                // "stage_unavailable".
                val flow = store.dao.row("flow", card.text("flowId"))?.let { JSONObject(it.json) }
                val stages = flow?.optJSONArray("stages") ?: JSONArray()
                val wanted = args.getString("stage")
                val stage = (0 until stages.length()).map { stages.getJSONObject(it) }
                    .firstOrNull { it.text("id") == wanted || it.text("name").equals(wanted, ignoreCase = true) }
                    ?.text("id") ?: throw IllegalArgumentException("stage_unavailable")
                // Moving to the current stage writes nothing and leaves pending untouched; that
                // "unchanged" answer is still stored as the receipt.
                if (stage == card.text("stage")) JSONObject().put("cardId", id).put("status", "unchanged")
                else {
                    store.update("card", id, JSONObject().put("stage", stage))
                    saved("flows", "cardId" to id, "stage" to stage)
                }
            }
            "trash_card", "restore_card" -> {
                val id = args.getString("cardId")
                // True for restore_card and false for trash_card; the same branch serves both.
                store.trash("card", id, restore = action == "restore_card")
                saved("flows", "cardId" to id)
            }
            "create_activity" -> {
                val card = cardJson(args.getString("cardId"))
                val task = JSONObject().put("title", args.getString("title")).put("body", args.optString("content"))
                    .put("activityType", args.optString("activityType", "todo").ifBlank { "todo" })
                    .put("leadId", card.getString("id"))
                // Only a positive dueAt is stored.
                args.optLong("dueAt").takeIf { it > 0 }?.let { task.put("dueAt", it) }
                saved("flows", "taskId" to store.create("task", task), "cardId" to card.getString("id"))
            }
            else -> throw IllegalArgumentException("unsupported_action")
        }
        // Every result, including "unchanged", is stored only after the write succeeds, so a
        // repeat with the same operationId returns it.
        store.preference(key, result)
        return result
    }

    companion object {
        /**
         * Page size shared by every list read.
         */
        private const val PAGE = 30

        /** Read actions answered here rather than by the repository. */
        val READS: Set<String> = setOf(
            "list_tasks", "get_task", "list_projects", "list_flows", "list_cards", "get_card",
            "list_tags", "list_versions", "list_relations", "list_trash",
        )

        /** Card and activity writes, applied through the Flows store. */
        val FLOW_WRITES: Set<String> = setOf(
            "create_card", "update_card", "move_card", "trash_card", "restore_card", "create_activity",
        )

        /** Every write answered here; each needs permission and may be reviewed. */
        val WRITES: Set<String> = FLOW_WRITES + setOf(
            "create_task", "update_task", "complete_task", "complete_activity", "trash_task", "restore_task",
            "create_project", "move_note", "trash_note", "restore_note", "rename_folder", "move_folder",
            "trash_folder", "restore_folder", "tag_note", "untag_note", "save_version", "relate_notes",
            "unrelate_notes",
        )
    }
}
