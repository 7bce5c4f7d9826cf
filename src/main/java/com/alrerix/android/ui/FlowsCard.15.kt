/*
 * Draws the activity part of a flow record card: planned activities that are still open, a history
 * list that can be made compact, and a refresh control. Rows read from FlowsModel and change
 * shared FlowsState fields such as draft, selected, sheet, compact and the date fields; setting
 * sheet is what opens an editor. Work such as completing, retrying or refreshing goes through
 * FlowActions. openEventRecord picks the sheet from a record's collection and fills the state
 * fields first, then sets the sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.getActivityRef
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import org.json.JSONObject

// Planned activities and event history of a flow record, with a refresh button at the end.
@Composable
private fun FlowCardActivity(model: FlowsModel, state: FlowsState, actions: FlowActions, record: FlowRecord) {
    val palette = LocalNotesPalette.current
    val more = tr("Más acciones", "More actions")
    // Activities that share a taskId (or id, when taskId is missing) keep only the first one. Any
    // with status completed, done or canceled, or whose activity ref is in trashedTasks, are then
    // dropped. Two activities with taskId "t1" give one row.
    val activities = model.activities(record).distinctBy { it.text("taskId", it.id) }.filter { activity ->
        activity.text("status") !in listOf("completed", "done", "canceled") && getActivityRef(activity) !in state.trashedTasks
    }

    Box(Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 2.dp)) {
        GroupLabel(tr("Planeadas", "Planned"))
    }

    activities.forEach { activity ->
        val openMenu = { flowPlannedMenu(state, activity) }
        val task = flowEventTask(activity)
        // A tap opens the linked task when flowEventTask returns a non-blank value. Otherwise it
        // falls back to the same menu that a long press opens.
        val rowAction = { if (task.isNotBlank()) actions.openTask(task) else openMenu() }
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onLongClickLabel = more, onClick = rowAction, onLongClick = openMenu)
                .padding(start = 20.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.size(30.dp).background(palette.warn.copy(alpha = .1f), Radius.Pill), contentAlignment = Alignment.Center) {
                // A missing or unknown activityType gets the generic "event" icon.
                val icon = when (activity.text("activityType")) {
                    "call" -> "call"
                    "email" -> "mail"
                    "meeting" -> "groups"
                    "note" -> "edit_note"
                    "upload" -> "upload_file"
                    "todo" -> "task"
                    else -> "event"
                }
                Symbol(icon, 17, palette.warn)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NText(model.eventText(activity, record), 14)
                NText("${flowDueLabel(activity.text("dueAt"), model.now)} · ${tr("tarea", "task")}", 12, palette.ter)
                if (activity.text("status") !in listOf("completed", "done", "canceled")) {
                    FlowChipWrap {
                        LibraryChip(tr("Terminada", "Completed")) { flowCompleteActivity(actions, activity) }
                        // This completes the activity, then resets draft to an empty JSON object
                        // before opening the Task sheet. The follow-up task therefore starts blank
                        // and does not carry over the old draft.
                        LibraryChip(tr("Terminar y programar", "Complete and schedule")) {
                            flowCompleteActivity(actions, activity)
                            state.draft = "{}"
                            state.sheet = FlowSheet.Task
                        }
                    }
                }
            }
            // The 32dp box with unbounded wrapContentSize lets the 48dp touch target spill past
            // its slot without making the row taller.
            Box(Modifier.size(32.dp).wrapContentSize(unbounded = true)) { TouchIcon("more_horiz", more, action = openMenu, size = 18, box = 48) }
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        GroupLabel(tr("Historial", "History"))
        Spacer(Modifier.weight(1f))
        // Turning compact on cuts each history row's vertical padding from 10dp to 4dp and hides
        // the date and type line.
        TextAction({ state.compact = !state.compact }) { NText(tr("Compacto", "Compact"), 13, palette.primary) }
    }
    val events = model.events(record)
    events.forEach { event ->
        val rowAction = { openEventRecord(state, event) }
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onLongClickLabel = more, onClick = rowAction, onLongClick = rowAction)
                .padding(horizontal = 20.dp, vertical = if (state.compact) 4.dp else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FlowEventIcon(event.text("eventType"))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NText(model.eventText(event, record), 14)
                if (!state.compact) NText("${flowDayLabel(event.timestamp("createdAt").toString(), model.now)} · ${flowEventLabel(event.text("eventType"))}", 12, palette.ter)
                // A missing payload becomes an empty object, so the lookups below fall back to
                // defaults instead of failing.
                val payload = event.data.optJSONObject("payload") ?: org.json.JSONObject()
                // noteId wins; documentId is used only when noteId is absent, and the link shows
                // only if one of them is non-blank.
                if (!payload.text("noteId", payload.text("documentId")).isNullOrBlank()) {
                    TextAction({ actions.openNote(payload.text("noteId", payload.text("documentId"))) }) { NText(tr("Abrir nota vinculada", "Open linked note"), 13, palette.primary) }
                }
                // Retry shows only for a failed run that has a runId. It sends
                // crm:retryAutomationRun with that runId to the event.
                if (!payload.text("runId").isNullOrBlank() && payload.text("status") == "failed") {
                    TextAction({ actions.command("event", event.id, "crm:retryAutomationRun", JSONObject().put("runId", payload.getString("runId")), null) }) {
                        NText(tr("Reintentar", "Retry"), 13, palette.err)
                    }
                }
            }
            TouchIcon("more_horiz", more, action = rowAction, size = 18, box = 48)
        }
    }
    // The whole 48dp strip takes the click and asks actions.context to reload this record. The
    // text inside draws the 42dp bordered button look.
    Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp).clickable { actions.context(record) }, contentAlignment = Alignment.Center) {
        NText(tr("Actualizar", "Refresh"), 13, modifier = Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, palette.edge, RoundedCornerShape(12.dp)).wrapContentHeight(), align = TextAlign.Center)
    }
}

/**
 * Each branch fills the editor fields and selected before setting sheet. Any collection other than
 * tasks or events opens as a Note.
 */
private fun openEventRecord(state: FlowsState, record: FlowRecord) = when (record.collection) {
    "tasks" -> {
        // The due value is dueDate, else scheduledAt, else dateInputSafe of the record id. Its
        // date part goes to whenField and its time part to endField.
        val due = record.data.optString("dueDate").ifBlank { record.data.optString("scheduledAt") }.takeIf(String::isNotBlank)
            ?: dateInputSafe(record.id)
        state.whenField = due.dateText()
        state.endField = due.timeText()
        state.draft = record.toDraft("Task")
        state.selected = record
        state.sheet = FlowSheet.Task
    }
    "events" -> {
        // The start comes from startAt, then startsAt, then the record id, each passed through
        // dateInputSafe.
        state.whenField = dateInputSafe(record.text("startAt").ifBlank { record.text("startsAt") }.ifBlank { record.id })
        state.draft = record.toDraft("Event")
        state.selected = record
        state.sheet = FlowSheet.Event
    }
    else -> {
        state.draft = record.toDraft("Note")
        state.selected = record
        // noteView is reset to false each time a record is opened as a note.
        state.noteView = false
        state.sheet = FlowSheet.Note
    }
}
