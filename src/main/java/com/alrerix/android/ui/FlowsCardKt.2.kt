/*
 * Renders the picker that chooses a flow card's next step from its other open activities. Tapping
 * a row snapshots the card for undo, hands the chosen activity to the actions object as the new
 * next step, and closes the sheet. A create button below starts an empty task draft and switches
 * to the task sheet. Every path works by writing fields on the shared FlowsState, which decides
 * what shows next.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.activityRef
import com.alrerix.android.flows.tr

// Next-step picker for a flow card, plus two small helpers: one opens the event sheet for an activity,
// the other sets a float state value.

// Opens the event sheet for the given activity.
private fun openActivityEvent(s: FlowsState, activity: FlowRecord) {
    s.eventId = activity.id
    s.editValue = activity.name
    s.sheet = FlowSheet.Event
}

internal fun setChecklistProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

@Composable
fun FlowNextStep(model: FlowsModel, s: FlowsState, a: FlowActions, card: FlowRecord) {
    val p = LocalNotesPalette.current
    val current = card.text("nextStepTaskId")
    // Planned activities other than the card's current next step
    val activities = model.activities(card).distinctBy { it.text("taskId", it.id) }.filter {
        it.text("status") !in setOf("completed", "done", "canceled") &&
            it.text("deletedAt").isBlank() &&
            it.id != current &&
            it.activityRef != current
    }
    // The empty message only replaces the rows; the create button below still renders.
    if (activities.isEmpty()) FlowEmpty(tr("No hay otras actividades planeadas en esta tarjeta.", "There are no other planned activities on this card."))
    activities.forEach { activity ->
        val pick = remember(s, card, a, activity) {
            {
                // The undo snapshot is taken before nextStep changes the card, so it holds the
                // prior state.
                s.markUndo(listOf(card))
                a.nextStep(card, activity)
                s.sheet = FlowSheet.None
            }
        }
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = pick).padding(horizontal = 20.dp, vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Symbol("event_upcoming", 20, p.warn)
            Column(Modifier.weight(1f)) {
                NText(activity.name, 14)
                NText(flowDueLabel(activity.text("dueAt"), model.now), 12, p.ter)
            }
        }
    }
    val createLabel = tr("Crear actividad", "Create activity")
    val create = remember(s) {
        {
            // The draft is reset to an empty JSON object so the task sheet opens blank.
            s.draft = "{}"
            s.sheet = FlowSheet.Task
        }
    }
    PrimaryButton(createLabel, "add", create, Modifier.padding(16.dp).fillMaxWidth(), 48)
}
