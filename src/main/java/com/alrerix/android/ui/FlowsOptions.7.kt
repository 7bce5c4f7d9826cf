/*
 * Renders a schedule form whose fields are read from and written back into the JSON string in
 * state.draft. Edits go through a local set helper, and pressing Schedule validates the stored
 * title and due text before either scheduling for the record or returning to the new-card sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

// Schedule form: title, due date, activity type and, for an existing record, the next-step toggle.
// Without a record the values live under "__nextStep" in the draft.
@Composable
private fun FlowSchedule(
    state: FlowsState,
    actions: FlowActions,
    record: FlowRecord?,
    close: () -> Unit,
) {
    // Snapshot taken at composition; with no record it is the nested "__nextStep" object, or an
    // empty one if that key is absent.
    val data = if (record == null) JSONObject(state.draft).optJSONObject("__nextStep") ?: JSONObject() else JSONObject(state.draft)
    fun set(key: String, value: Any?) {
        val next = JSONObject().put(key, value)
        // With no record, only the "__nextStep" entry of the draft is replaced; with a record, the
        // whole draft becomes the merged object.
        state.draft = if (record == null) JSONObject(state.draft).put("__nextStep", merge(data, next)).toString() else merge(data, next).toString()
    }
    FlowField(tr("Actividad", "Activity"), data.text("title"), { set("title", it) }, Modifier.padding(16.dp))
    FlowField(tr("Fecha y hora (AAAA-MM-DDTHH:MM)", "Date and time (YYYY-MM-DDTHH:MM)"), data.text("due"), { set("due", it) }, Modifier.padding(horizontal = 16.dp))
    SettingsGroup(LocalNotesPalette.current.surface) {
        listOf("todo" to tr("Tarea", "Task"), "call" to tr("Llamada", "Call"), "email" to tr("Correo", "Email"), "meeting" to tr("Reunión", "Meeting")).forEach { (value, label) ->
            ChoiceRow(label, data.text("type", "todo") == value) { set("type", value) }
        }
    }
    // An absent "next" reads as true, so the first tap stores false.
    if (record != null) SettingsGroup(LocalNotesPalette.current.surface) { ChoiceRow(tr("Siguiente paso", "Next step"), data.optBoolean("next", true), toggle = true) { set("next", !data.optBoolean("next", true)) } }
    PrimaryButton(tr("Programar", "Schedule"), onClick = {
        try {
            // Re-reads the draft for the latest edits; with no record and nothing typed yet,
            // getJSONObject throws and the catch shows the notice.
            val value = if (record == null) JSONObject(state.draft).getJSONObject("__nextStep") else JSONObject(state.draft)
            require(value.text("title").isNotBlank())
            // The due text is parsed as local time in the device zone; text without a time part
            // throws.
            val epoch = LocalDateTime.parse(value.text("due")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Without a record, the epoch is only stored as "dueAt", and the new-card sheet
            // reopens.
            if (record == null) { set("dueAt", epoch); state.sheet = FlowSheet.NewCard }
            else { actions.schedule(record, value.getString("title"), epoch, value.text("type", "todo"), value.optBoolean("next", true)); close() }
        } catch (e: Exception) {
            // A blank title, a missing object or an unparsable date all end here with the same
            // notice.
            state.notice = tr("Escribe la actividad y una fecha válida", "Enter the activity and a valid date")
        }
    }, modifier = Modifier.padding(16.dp), height = 48)
}
