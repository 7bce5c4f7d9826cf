/*
 * Renders the follow-up part of a flow card in Compose: buttons that complete a record, optionally
 * open a new task sheet or switch to the next-step sheet, plus detail rows for the latest event,
 * cycle count and a linked card. All interaction goes through the shared FlowsState, whose sheet
 * and draft fields pick what opens next, and through FlowActions. Click lambdas are wrapped in
 * remember keyed on the values they capture, so they are rebuilt only when those values change.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.otherCardId
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr

/**
 * In compact mode only the primary button shows, at height 38 instead of 42, and the plain
 * Complete and next-step actions are hidden. With a null record, only the next-step link remains,
 * and only when not compact.
 */
@Composable
private fun FlowFollowUpButtons(record: FlowRecord?, compact: Boolean, state: FlowsState, actions: FlowActions, palette: NotesPalette) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        if (record != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PrimaryButton(tr("Completar y programar", "Complete and schedule"), modifier = Modifier.weight(1f), height = if (compact) 38 else 42, onClick = remember(record, actions, state) {
                    { flowFollowUpCompleteAndOpen(state, record, actions) }
                })
                if (!compact) {
                    TextAction(onClick = remember(record, actions) { { flowFollowUpComplete(record, actions) } }) { NText(tr("Completar", "Complete"), 13) }
                }
            }
        }
        if (!compact) {
            TextAction(onClick = remember(state) { { state.sheet = FlowSheet.NextStep } }) { NText(tr("Cambiar o crear otro paso", "Change or create next step"), 13, palette.primary) }
        }
    }
}

/**
 * Completion runs first. The draft is then reset to "{}" before switching to the Task sheet, so
 * that sheet does not start from an earlier draft.
 */
private fun flowFollowUpCompleteAndOpen(state: FlowsState, record: FlowRecord, actions: FlowActions) {
    flowFollowUpComplete(record, actions)
    state.draft = "{}"
    state.sheet = FlowSheet.Task
}

@Composable
internal fun FlowFollowUpDetails(model: FlowsModel, record: FlowRecord, state: FlowsState, actions: FlowActions, fullScreen: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val lastEvent = model.events(record).firstOrNull()
        // The first event returned is shown as the last one. The " · ago" suffix is added only
        // when createdAt is positive, so a zero or missing timestamp shows the event text alone.
        FlowProperty("history", tr("Último evento", "Last event"), lastEvent?.let { e -> model.eventText(e, record) + (e.timestamp("createdAt").takeIf { it > 0 }?.let { " · ${flowAgo(it, model.now)}" }.orEmpty()) } ?: tr("Sin eventos todavía", "No events yet"))
        FlowProperty(icon = "autorenew", tr("Ciclos", "Cycles"), tr("{0} de seguimiento", "{0} of follow-up", record.number("cycleCount").toInt()))
        // The linked card is matched by its id or by its stored "_id" text.
        val relatedId = model.of("link").firstNotNullOfOrNull { otherCardId(it, record) }
        val related = model.of("card").firstOrNull { it.id == relatedId || it.text("_id") == relatedId }
        if (related != null) {
            FlowProperty(icon = "link", tr("Relacionada", "Related"), related.name + " › " + tr("continuar", "continue"), onClick = remember(state, related, actions) { { state.openCard(related); actions.context(related) } })
        } else FlowProperty(icon = "link", tr("Relacionada", "Related"), tr("Sin tarjeta relacionada", "No related card"))
        // The full-screen view leaves out the follow-up action row.
        if (!fullScreen) FlowFollowUpActions(state, actions, record)
    }
}
