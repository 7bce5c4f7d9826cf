/*
 * Holds the card's checklist and activity helpers. Checklist edits open a state prompt keyed
 * "checklist:<fieldKey>:<index or add>", and saving rewrites the card's whole customFields array.
 * The activity helpers branch on isLeadTask to choose between lead-task and generic activity
 * handling.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.getActivityRef
import com.alrerix.android.flows.isLeadTask
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

// Replaces the checklist custom field of the card with the given items, keeping the other fields.
private fun saveChecklistField(
    state: FlowsState,
    record: FlowRecord,
    actions: FlowActions,
    field: JSONObject,
    items: List<JSONObject>,
) {
    // The undo snapshot is taken before the update, so it holds the record's prior fields.
    state.markUndo(listOf(record))
    // The filter drops every entry with the same key, including duplicates, and then appends the
    // new one. The checklist therefore moves to the end, with its items stored as a JSON string.
    actions.update(
        "card",
        record.id,
        JSONObject().put(
            "customFields",
            JSONArray(
                record.list("customFields").filter { it.text("key") != field.text("key") } +
                    JSONObject()
                        .put("key", field.text("key"))
                        .put("value", JSONArray(items).toString()),
            ),
        ),
    )
}

/**
 * The index in the key tells the edit result which item to replace, and the prompt starts with the
 * item's current text.
 */
private fun editChecklistItem(state: FlowsState, field: JSONObject, index: Int, item: JSONObject) {
    state.edit(
        "checklist:" + field.text("key") + ":" + index,
        tr("Editar elemento", "Edit item"),
        item.text("text"),
    )
}

private fun addChecklistItem(state: FlowsState, field: JSONObject) {
    state.edit(
        "checklist:" + field.text("key") + ":add",
        tr("Agregar elemento", "Add item"),
        "",
    )
}

/**
 * Non-lead tasks give "". Otherwise taskId is used, and _id is used only for records of type
 * "task".
 */
fun flowEventTask(event: FlowRecord): String {
    if (!isLeadTask(event)) return ""
    return event.text("taskId").ifBlank {
        if (event.type == "task") event.text("_id") else ""
    }
}

private fun flowPlannedMenu(s: FlowsState, event: FlowRecord) {
    s.eventId = event.id
    s.editValue = event.name
    // Due time is shown in local time, truncated to minutes; no due date gives an empty value.
    val due = timestamp(event, "dueAt").takeIf { it > 0L }?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime()
            .withSecond(0).withNano(0).toString()
    }
    s.draft = JSONObject()
        .put("type", event.text("activityType", event.text("type", "todo")))
        .put("due", due ?: "")
        .toString()
    s.sheet = FlowSheet.Event
}

fun flowCompleteActivity(a: FlowActions, activity: FlowRecord) {
    // The command name and the payload key switch together on isLeadTask.
    a.command(
        activity.type,
        activity.id,
        if (isLeadTask(activity)) "crm:completeLeadTask" else "crm:completeActivity",
        JSONObject().put(if (isLeadTask(activity)) "taskId" else "id", getActivityRef(activity)),
        null,
    )
}
