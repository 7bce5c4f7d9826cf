/*
 * Renders an edit form for one flow record and sends the edits as a CRM update command. The
 * description is held in s.editValue, while the due date and activity type are kept as JSON text
 * in s.draft and rewritten on every change. On save, the due text is turned into an ISO instant.
 * The command name, payload shape and id key all depend on whether the record is an event, a lead
 * task or another activity.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.activityRef
import com.alrerix.android.flows.isLeadTask
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

@Composable
private fun FlowEventForm(event: FlowRecord, s: FlowsState, a: FlowActions, close: () -> Unit) {
    val leadTask = event.isLeadTask()
    // Key under which the record reference is sent with the command
    val idKey = if (leadTask) "taskId" else if (event.type == "event") "eventId" else "id"
    FlowField(tr("Descripci\u00f3n", "Description"), s.editValue, { s.editValue = it }, Modifier.padding(16.dp))
    // Malformed or empty draft text falls back to an empty object, so the fields render blank
    // instead of throwing.
    val draft = runCatching { JSONObject(s.draft) }.getOrDefault(JSONObject())
    // Only non-event records get the due date and type fields, and an event is saved with just its
    // note.
    if (event.type != "event") {
        FlowField(
            tr("Fecha y hora (AAAA-MM-DDTHH:MM)", "Date and time (YYYY-MM-DDTHH:MM)"),
            draft.text("due"),
            { s.draft = draft.put("due", it).toString() },
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
        )
        SettingsGroup(LocalNotesPalette.current.surface) {
            listOf(
                "todo" to ("Tarea" to "Task"),
                "call" to ("Llamada" to "Call"),
                "email" to ("Correo" to "Email"),
                "meeting" to ("Reuni\u00f3n" to "Meeting")
            ).forEach { (value, label) ->
                ChoiceRow(tr(label.first, label.second), draft.text("type", "todo") == value) {
                    // Each choice rewrites the whole draft string, which the next composition
                    // parses again.
                    s.draft = draft.put("type", value).toString()
                }
            }
        }
    }
    PrimaryButton(
        tr("Guardar", "Save"),
        onClick = {
            val due = draft.text("due").ifBlank { null }
            val dueAt = if (due != null) {
                try {
                    // The text is read in the device zone, so 09:30 entered in a UTC+2 zone is
                    // sent as 07:30Z.
                    LocalDateTime.parse(due).atZone(ZoneId.systemDefault()).toInstant().toString()
                } catch (e: DateTimeException) {
                    s.notice = tr("Escribe una fecha v\u00e1lida", "Enter a valid date")
                    // Invalid text aborts the save, so the form stays open and shows the notice.
                    return@PrimaryButton
                }
            } else {
                null
            }
            val command = if (event.type == "event") "updateNote" else if (leadTask) "updateLeadTask" else "updateActivity"
            val payload = if (event.type == "event") {
                JSONObject().put("note", s.editValue)
            } else {
                JSONObject().put("summary", s.editValue)
                    .put("type", draft.text("type", event.text("activityType", event.text("type", "todo"))))
                    .put("note", event.text("note", event.text("body")))
                    .put(
                        "dueAt",
                        dueAt ?: event.timestamp("dueAt").takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).toString() } ?: ""
                    )
            }
            a.command(event.type, event.id, "crm:$command", payload.put(idKey, event.activityRef), null)
            close()
        },
        modifier = Modifier.padding(16.dp),
        height = 48
    )
}
