/*
 * Builds the action sheet for one activity on a flow card and turns each choice into a FlowActions
 * call or a FlowsState change. Which entries appear depends on whether the event is a lead task
 * and whether its type is "event". Commands go through actions.command with a "crm:" prefix and a
 * JSON payload, and every handler except Edit then calls close.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.activityRef
import com.alrerix.android.flows.isLeadTask
import com.alrerix.android.flows.tr
import org.json.JSONObject

// Builds one entry of the event action sheet; only the "delete" entry is marked destructive.
private fun FlowEventAction(
    icon: String,
    spanishLabel: String,
    englishLabel: String,
    verb: Verb = Verb.Other,
    hint: String? = null,
    onClick: () -> Unit,
): LibraryAction {
    val label = tr(spanishLabel, englishLabel)
    return LibraryAction(
        id = icon,
        onClick = onClick,
        label = label,
        hint = hint,
        destructive = icon == "delete",
        verb = verb,
    )
}

// Action sheet for a single activity of a flow card: open, edit, unlink, cancel and delete.
@Composable
private fun FlowEventActions(model: FlowsModel, state: FlowsState, actions: FlowActions, card: FlowRecord?, event: FlowRecord, close: () -> Unit) {
    val leadTask = event.isLeadTask()
    // The payload key depends on the kind of record: lead tasks use "taskId", records of type
    // "event" use "eventId", and anything else uses "id". The value is always event.activityRef.
    val activityKey = when {
        leadTask -> "taskId"
        event.type == "event" -> "eventId"
        else -> "id"
    }
    val task = flowEventTask(event)
    // A lead task whose flowEventTask is blank has no task id to open or trash, so linkReason
    // becomes the hint on Open and also on Delete, where it takes precedence over mutableReason.
    val noBackingTask = leadTask && task.isBlank()
    val linkReason = if (noBackingTask) tr("Disponible cuando la tarea se sincronice", "Available once the task syncs") else null
    // Only records of type "event" whose eventType is not "note_added" get this hint on Edit and
    // Delete. A "note_added" event or a non-event record leaves it null.
    val mutableReason = if (event.type == "event" && event.text("eventType") != "note_added") {
        tr("Registra un cambio del sistema", "Records a system change")
    } else {
        null
    }

    // Local helper that sends, for example, "cancelActivity" as "crm:cancelActivity" with the
    // event's type and id, then closes the sheet.
    fun command(type: String) {
        actions.command(
            event.type,
            event.id,
            "crm:$type",
            JSONObject().put(activityKey, event.activityRef),
            null,
        )
        close()
    }

    fun remove() {
        // Lead tasks are trashed at once, while other records are only stored in
        // state.deletingEvent.
        when {
            // After trashTask completes, the task id is added to trashedTasks and an undo is
            // registered with a task record built from that id and "{}".
            leadTask -> actions.trashTask(task, true) {
                state.trashedTasks = state.trashedTasks + task
                state.markUndo(listOf(FlowRecord(task, "task", "{}")), true)
            }
            else -> state.deletingEvent = event
        }
        close()
    }

    // With a card, the title comes from model.eventText; without one it falls back to event.name.
    ActionSheet(
        title = card?.let { model.eventText(event, it) } ?: event.name,
        description = if (event.type == "event") {
            flowEventLabel(event.text("eventType"))
        } else {
            flowDueLabel(event.text("dueAt"), model.now)
        },
        onDismiss = close,
        actions = listOfNotNull(
            if (leadTask) {
                FlowEventAction(
                    icon = "open_in_new",
                    spanishLabel = "Abrir",
                    englishLabel = "Open",
                    verb = Verb.Open,
                    hint = linkReason,
                ) {
                    actions.openTask(task)
                    close()
                }
            } else {
                null
            },
        ),
        destructiveActions = listOfNotNull(
            FlowEventAction(
                icon = "edit",
                spanishLabel = "Editar",
                englishLabel = "Edit",
                hint = mutableReason,
            ) {
                // Edit moves the sheet to FlowSheet.EventEdit without calling close, so the sheet
                // stays open for the next step.
                state.step(FlowSheet.EventEdit)
            },
            if (leadTask) {
                FlowEventAction(
                    icon = "link_off",
                    spanishLabel = "Desvincular",
                    englishLabel = "Unlink",
                ) {
                    command("detachTaskFromLead")
                }
            } else {
                null
            },
            if (event.type == "event") {
                null
            } else {
                FlowEventAction(
                    icon = "cancel",
                    spanishLabel = "Cancelar actividad",
                    englishLabel = "Cancel activity",
                ) {
                    // Cancel appears only for records whose type is not "event"; a lead task sends
                    // "cancelLeadTask" and every other record sends "cancelActivity".
                    command(if (leadTask) "cancelLeadTask" else "cancelActivity")
                }
            },
            FlowEventAction(
                icon = "delete",
                spanishLabel = "Eliminar",
                englishLabel = "Delete",
                verb = Verb.Delete,
                hint = linkReason ?: mutableReason,
            ) {
                remove()
            },
        ),
    )
}
