/*
 * Builds the follow-up part of a flow card: a grid of action tiles that either open an editing
 * sheet or change the record's trackingStatus, the keys of the fields a card shows, one composable
 * row per key, and readable labels for flow kinds. Field keys come from the flow's "fields" list,
 * or from defaultFlowFields when there is no flow. Built-in CARD_FIELDS keys always come before
 * custom cf_ keys.
 */
package com.alrerix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject

@Composable
private fun FlowFollowUpActions(state: FlowsState, actions: FlowActions, record: FlowRecord) {
    ActionTiles(listOf(
        LibraryAction("add_task", null, null, {
            // The "Create task" and "Schedule activity" tiles do the same thing: each resets draft
            // to an empty JSON object and opens the Task sheet.
            state.draft = "{}"
            state.sheet = FlowSheet.Task
        }, tr("Crear tarea", "Create task")),
        LibraryAction("add_link", null, null, {
            state.editValue = ""
            state.sheet = FlowSheet.LinkTask
        }, tr("Vincular tarea", "Link task")),
        LibraryAction("edit_note", null, null, {
            state.editValue = ""
            state.sheet = FlowSheet.Record
        }, tr("Registro manual", "Manual log")),
        LibraryAction("event", null, null, {
            state.draft = "{}"
            state.sheet = FlowSheet.Task
        }, tr("Programar actividad", "Schedule activity")),
        LibraryAction("pause_circle", null, null, {
            // Each status change first hands the current record to state.markUndo, then sends only
            // the trackingStatus key in the update.
            state.markUndo(listOf(record))
            actions.update("card", record.id, JSONObject().put("trackingStatus", "paused"))
        }, tr("Pausar seguimiento", "Pause follow-up")),
        LibraryAction("check_circle", null, null, {
            state.markUndo(listOf(record))
            actions.update("card", record.id, JSONObject().put("trackingStatus", "completed"))
        }, tr("Completar seguimiento", "Complete follow-up")),
    ), 3, 58, true, false, false, true)
    // Reactivate is offered only for paused or completed; any other value, including a missing
    // one, shows no button.
    if (record.text("trackingStatus") in listOf("paused", "completed")) {
        TextAction({
            state.markUndo(listOf(record))
            actions.update("card", record.id, JSONObject().put("trackingStatus", "active"))
        }) {
            Text(tr("Reactivar", "Reactivate"))
        }
    }
}

/**
 * A field without an "enabled" flag counts as enabled.
 */
private fun flowEnabledFields(flow: FlowRecord?) =
    (flow?.list("fields") ?: defaultFlowFields())
        .filter { it.optBoolean("enabled", true) }
        .map { it.text("key") }
        .toSet()

/**
 * With name and address enabled, address is kept. If country is also enabled, address is dropped.
 * billingCadence is never kept by this filter.
 */
private fun flowCardFields(flow: FlowRecord?): List<String> {
    val enabled = flowEnabledFields(flow)
    // "address" is shown on its own only when the country field is not enabled
    val fixed = CARD_FIELDS.map { it.first }.filter {
        (it in enabled && it !in setOf("billingCadence", "address")) ||
            (it == "address" && "address" in enabled && "country" !in enabled)
    }
    // Custom keys come only from the flow itself, never from the defaults, so a null flow yields
    // none.
    val custom = (flow?.list("fields") ?: emptyList())
        .filter { it.text("key").startsWith("cf_") && it.optBoolean("enabled", true) }
        .map { it.text("key") }
    return fixed + custom
}

private fun flowCardRows(
    state: FlowsState,
    card: FlowRecord,
    flow: FlowRecord?,
): List<@Composable () -> Unit> {
    val items = flow?.list("fields") ?: emptyList()
    return flowCardFields(flow).mapNotNull<String, @Composable () -> Unit> { key ->
        val field = CARD_FIELDS.firstOrNull { it.first == key }
        val item = items.firstOrNull { it.text("key") == key }
        when {
            // Built-in keys always get a row, labelled from the Spanish/English pair in
            // CARD_FIELDS. mapNotNull drops custom keys that have no matching item or whose type
            // is file or checklist.
            field != null -> { { FlowCardRow(state, card, flow, key, field.second, tr(field.third.first, field.third.second)) } }
            item == null -> null
            item.text("type") in setOf("file", "checklist") -> null
            else -> { { FlowCustomRow(state, card, item) } }
        }
    }
}

/**
 * Unknown values are returned unchanged as their own label.
 */
private fun flowKindLabel(value: String) = when (value) {
    "recurring" -> tr("Recurrente", "Recurring")
    "weekly" -> tr("semanal", "weekly")
    "biweekly" -> tr("quincenal", "biweekly")
    "monthly" -> tr("mensual", "monthly")
    "quarterly" -> tr("trimestral", "quarterly")
    "annual" -> tr("anual", "annual")
    "one_time" -> tr("Único", "One-time")
    else -> value
}
