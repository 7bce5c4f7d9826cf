/*
 * Boards (crm:*) of the stand-in's data functions (see ConvexStore.kt): flows with their stages,
 * cards (leads), their notes (events), older activities, attachments, and the tasks attached to a
 * card, which show as activities "task-<taskId>". A write answers with the batch of rows it
 * changed ({flows, leads, activities, events, removed...Ids}), which the app reads as its receipt;
 * crm:listChangedSince pages the rows changed after a change number. No automation ever runs here.
 */
package standin

import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

private const val LEADS = "leads"
private const val FLOWS = "flows"

/** Card dates ("expectedCloseDate", "generatedAt") are stored as epoch milliseconds. */
private fun storedDates(fields: JSONObject) = copy(fields).also { row ->
    listOf("expectedCloseDate", "generatedAt").filter { row.has(it) && !row.isNull(it) }.forEach { key ->
        val text = row.getString(key).trim()
        row.put(key, text.toLongOrNull() ?: runCatching { Instant.parse(text).toEpochMilli() }.recoverCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .recoverCatching { LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull() ?: JSONObject.NULL)
    }
}

/** A stage's id from its name, as the app derives it: plain lowercase words joined by "_". */
private fun stages(stages: JSONArray?) = JSONArray().also { out ->
    val used = mutableSetOf<String>()
    stages?.objects()?.forEachIndexed { index, stage ->
        val base = stage.text("id") ?: Normalizer.normalize(stage.optString("name"), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(32).ifBlank { "stage_${index + 1}" }
        var id = base
        var suffix = 2
        while (!used.add(id)) id = base.take(30) + "_" + suffix++
        out.put(copy(stage).put("id", id))
    }
}

/** The activity a card's task shows as. */
private fun activity(task: JSONObject) = JSONObject().put("_id", "task-" + task.getString("_id")).put("taskId", task.getString("_id"))
    .put("leadId", task.opt("leadId")).put("summary", task.optString("title")).put("type", task.optString("activityType", "todo"))
    .put("activityType", task.optString("activityType", "todo")).put("dueAt", task.opt("dueAt") ?: JSONObject.NULL)
    .put("status", if (task.optString("status") == "completed") "done" else task.optString("status", "pending"))
    .put("createdAt", task.opt("createdAt")).put("updatedAt", task.opt("updatedAt"))

private fun Space.activities() = live("tasks").filter { it.text("leadId") != null }.map(::activity) + live("activities")

private fun batch(key: String, vararg rows: JSONObject) = JSONObject().put(key, JSONArray(rows.toList()))
private fun removed(key: String, vararg ids: String) = JSONObject().put(key, JSONArray(ids.toList()))

internal fun Space.crm(fn: String, args: JSONObject): Any? {
    val fields = copy(args).apply { remove("withReceipt"); remove("id") }
    val id = args.optString("id")
    val taskId = args.optString("taskId")
    return when (fn) {
        "list" -> JSONObject().put(FLOWS, JSONArray(live(FLOWS).sortedBy { it.optInt("order") })).put(LEADS, JSONArray(live(LEADS)))
            .put("activities", JSONArray(activities())).put("events", JSONArray(live("events")))
        "listArchived" -> JSONArray(archived(LEADS))
        "listArchivedFlows" -> JSONArray(archived(FLOWS))
        "syncHead" -> JSONObject().put("leadsWatermark", clock)
        "getLead" -> need(LEADS, id, "Lead")
        "listChangedSince" -> {
            fun changed(table: String, after: String) = JSONArray(rows(table).values.filter { changedAt(table, it.getString("_id")) > args.optLong(after) })
            fun gone(table: String, after: String) = JSONArray(dropped[table].orEmpty().filterValues { it > args.optLong(after) }.keys)
            JSONObject().put(LEADS, changed(LEADS, "leadsAfter")).put(FLOWS, changed(FLOWS, "flowsAfter"))
                .put("activities", JSONArray(rows("tasks").values.filter { it.text("leadId") != null && changedAt("tasks", it.getString("_id")) > args.optLong("activitiesAfter") }
                    .map(::activity) + changed("activities", "activitiesAfter").objects()))
                .put("removedLeadIds", gone(LEADS, "leadsAfter")).put("removedFlowIds", gone(FLOWS, "flowsAfter"))
                .put("removedActivityIds", gone("activities", "activitiesAfter"))
                .put("leadsCursor", clock).put("flowsCursor", clock).put("activitiesCursor", clock).put("tasksCursor", clock).put("hasMore", false)
        }
        "createFlow" -> batch(FLOWS, insert(FLOWS, fields.put("creationRequestId", args.opt("requestId")).put("stages", stages(args.optJSONArray("stages")))
            .put("order", live(FLOWS).size).put("archivedAt", JSONObject.NULL)))
        "updateFlow" -> {
            fields.remove("stageMoves")
            if (fields.has("stages")) fields.put("stages", stages(fields.getJSONArray("stages")))
            val moved = args.optJSONArray("stageMoves")?.objects().orEmpty().flatMap { move ->
                live(LEADS).filter { it.optString("flowId") == id && it.optString("stage") == move.optString("from") }
                    .map { patch(LEADS, it.getString("_id"), JSONObject().put("stage", move.optString("to"))) }
            }
            batch(FLOWS, patch(FLOWS, id, fields, "Flow")).put(LEADS, JSONArray(moved))
        }
        "archiveFlow" -> { patch(FLOWS, id, JSONObject().put("archivedAt", now()), "Flow"); removed("removedFlowIds", id) }
        "restoreFlow" -> batch(FLOWS, patch(FLOWS, id, JSONObject().put("archivedAt", JSONObject.NULL), "Flow"))
        "deleteFlow" -> {
            need(FLOWS, id, "Flow")
            val cards = rows(LEADS).values.filter { it.optString("flowId") == id }.map { it.getString("_id") }
            cards.forEach { drop(LEADS, it) }
            drop(FLOWS, id)
            removed("removedFlowIds", id).put("removedLeadIds", JSONArray(cards))
        }
        "duplicateFlow" -> batch(FLOWS, insert(FLOWS, copy(need(FLOWS, id, "Flow")).put("order", live(FLOWS).size).put("creationRequestId", JSONObject.NULL)))
        "reorderFlows" -> JSONObject().put(FLOWS, JSONArray(args.getJSONArray("orderedIds").strings().mapIndexed { index, flow -> patch(FLOWS, flow, JSONObject().put("order", index), "Flow") }))
        "createLead" -> batch(LEADS, newLead(fields))
        "importLeads" -> {
            val made = args.optJSONArray(LEADS)?.objects().orEmpty().map(::newLead)
            JSONObject().put(LEADS, JSONArray(made)).put("importSummary", JSONObject().put("created", made.size).put("totalRows", args.optInt("totalRows", made.size)))
        }
        "updateLead" -> batch(LEADS, patch(LEADS, id, storedDates(args.optJSONObject("patch") ?: JSONObject()), "Lead"))
        "deleteLead" -> { patch(LEADS, id, JSONObject().put("deletedAt", now()), "Lead"); removed("removedLeadIds", id) }
        "restoreLead" -> batch(LEADS, patch(LEADS, id, JSONObject().put("deletedAt", JSONObject.NULL), "Lead"))
        "purgeLead" -> { need(LEADS, id, "Lead"); drop(LEADS, id); removed("removedLeadIds", id) }
        "reorderLeads" -> {
            args.optJSONObject("move")?.let { move -> patch(LEADS, move.optString("leadId"), JSONObject().put("flowId", move.optString("flowId")).put("stage", move.optString("stage")), "Lead") }
            JSONObject().put(LEADS, JSONArray(args.getJSONArray("orderedIds").strings().mapIndexed { index, lead -> patch(LEADS, lead, JSONObject().put("orderIndex", index + 1), "Lead") }))
        }
        "addNote" -> batch("events", insert("events", JSONObject().put("leadId", args.optString("leadId")).put("eventType", "note_added").put("note", args.optString("note").trim())))
        "updateNote" -> batch("events", patch("events", args.optString("eventId"), JSONObject().put("note", args.optString("note").trim()), "Note"))
        "deleteNote" -> { need("events", args.optString("eventId"), "Note"); drop("events", args.getString("eventId")); removed("removedEventIds", args.getString("eventId")) }
        "completeActivity", "cancelActivity" -> batch("activities", patch("activities", id, JSONObject().put("status", if (fn == "cancelActivity") "canceled" else "done"), "Activity"))
        "updateActivity" -> batch("activities", patch("activities", args.text("taskId") ?: id, activityPatch(args), "Activity"))
        "deleteActivity" -> { need("activities", id, "Activity"); drop("activities", id); removed("removedActivityIds", id) }
        "attachTaskToLead" -> batch("activities", activity(patch("tasks", taskId, JSONObject().put("leadId", args.optString("leadId")), "Task")))
        "updateLeadTask" -> batch("activities", activity(patch("tasks", taskId, activityPatch(args).also { it.put("title", it.remove("summary")) }, "Task")))
        "completeLeadTask", "cancelLeadTask" -> batch("activities", activity(patch("tasks", taskId, JSONObject().put("status", if (fn == "cancelLeadTask") "canceled" else "completed"), "Task")))
        "removeLeadTask" -> { patch("tasks", taskId, JSONObject().put("archivedAt", now()), "Task"); removed("removedActivityIds", "task-$taskId") }
        "detachTaskFromLead" -> { patch("tasks", taskId, JSONObject().put("leadId", JSONObject.NULL), "Task"); removed("removedActivityIds", "task-$taskId") }
        "retryAutomationRun" -> throw FunctionError("Automation run not found")
        "exportCardContextPage" -> {
            val card = args.optString("cardId")
            page(when (args.optString("section")) {
                "tasks" -> rows("tasks").values.filter { it.optString("leadId") == card }
                "legacy_activities" -> rows("activities").values.filter { it.optString("leadId") == card }
                "events" -> rows("events").values.filter { it.optString("leadId") == card }
                "attachments" -> rows("attachments").values.filter { it.optString("leadId") == card }
                "links_from", "links_to" -> rows("entityLinks").values.filter { it.optString(if (args.optString("section") == "links_from") "fromId" else "toId") == card }
                    .map { JSONObject().put("_id", it.getString("_id")).put("aType", it.opt("fromType")).put("aId", it.opt("fromId")).put("bType", it.opt("toType")).put("bId", it.opt("toId")).put("createdAt", it.opt("createdAt")) }
                else -> throw FunctionError("Unknown section")
            }, args)
        }
        // Attachments: an upload intent hands out the storage address; adding it keeps the file on the card.
        "prepareCardAttachmentUpload" -> need(LEADS, args.optString("cardId"), "Lead").let {
            val intent = insert("attachmentIntents", fields)
            JSONObject().put("intentId", intent.getString("_id")).put("uploadUrl", backend.base + "/api/storage/upload")
        }
        "addCardAttachment" -> need("attachmentIntents", args.optString("intentId"), "Upload").let { intent ->
            rows("attachments").values.firstOrNull { it.optString("intentId") == intent.getString("_id") } ?: insert("attachments", JSONObject()
                .put("leadId", args.optString("cardId")).put("intentId", intent.getString("_id")).put("name", intent.optString("name"))
                .put("mime", intent.optString("mime")).put("size", intent.optLong("sizeBytes")).put("storageId", args.optString("storageId")))
        }
        "cancelCardAttachmentUpload" -> JSONObject().put("disposition", if (rows("attachments").values.any { it.optString("intentId") == args.optString("intentId") }) "finalized" else "canceled")
        "cardAttachmentUrl" -> JSONObject().put("url", backend.base + "/api/storage/" + need("attachments", id, "Attachment").optString("storageId"))
        "deleteCardAttachment" -> { need("attachments", id, "Attachment"); drop("attachments", id); JSONObject().put("ok", true).put("id", id) }
        else -> throw missing("crm:$fn")
    }
}

private fun Space.newLead(fields: JSONObject): JSONObject = insert(LEADS, storedDates(fields).apply {
    remove("withReceipt")
    put("orderIndex", live(LEADS).count { it.optString("flowId") == fields.optString("flowId") } + 1)
    put("deletedAt", JSONObject.NULL)
})

/** What an activity edit sends: summary, type and due time. */
private fun activityPatch(args: JSONObject) = JSONObject().put("summary", args.optString("summary").trim()).also { patch ->
    args.text("type")?.let { patch.put("type", it).put("activityType", it) }
    args.text("dueAt")?.let { due -> patch.put("dueAt", due.toLongOrNull() ?: runCatching { Instant.parse(due).toEpochMilli() }.getOrNull() ?: JSONObject.NULL) }
}
