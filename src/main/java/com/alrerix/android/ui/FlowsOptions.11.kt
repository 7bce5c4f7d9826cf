/*
 * Builds the actions offered for a flow card, plus a one-line card summary. Each action helper
 * changes FlowsState or calls FlowActions, then calls done last. Cut and copy share a one-id
 * clipboard that pasteCards reads later, together with the cut flag.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import org.json.JSONObject

/**
 * Wraps a LibraryAction whose title tr picks from the Spanish and English strings; kind defaults
 * to Verb.Other.
 */
private fun cardAction(key: String, es: String, en: String, kind: Verb = Verb.Other, run: () -> Unit) =
    LibraryAction(
        key,
        title = tr(es, en),
        kind = kind,
        action = run,
    )

private fun renameCard(state: FlowsState, card: FlowRecord) {
    state.edit(
        "name",
        tr("Renombrar", "Rename"),
        card.name,
    )
}

private fun togglePin(
    model: FlowsModel,
    pinned: Boolean,
    card: FlowRecord,
    actions: FlowActions,
    done: () -> Unit,
) {
    // Pins are kept as a JSON string keyed by card id; when the preference is missing, this starts
    // from an empty object.
    val pins = JSONObject(model.preferences["pins"] as String? ?: "{}")
    // pinned is the card's current state, so this toggles it: a pinned card is removed and any
    // other card is added.
    if (pinned) {
        pins.remove(card.id)
    } else {
        pins.put(card.id, true)
    }
    // The whole pins object is written back, not just the changed key.
    actions.preference("pins", pins)
    done()
}

private fun cutCard(state: FlowsState, card: FlowRecord, done: () -> Unit) {
    // Only this card's id is kept; the cut flag is what tells a later paste apart from a copy.
    state.clipboard = listOf(card.id)
    state.cut = true
    done()
}

private fun copyCard(state: FlowsState, card: FlowRecord, done: () -> Unit) {
    state.clipboard = listOf(card.id)
    state.cut = false
    done()
}

private fun pasteCard(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    flow: FlowRecord,
    card: FlowRecord,
    done: () -> Unit,
) {
    pasteCards(
        model,
        state,
        actions,
        flow,
        card.text("stage").takeIf(String::isNotBlank),
    )
    done()
}

private fun trashCard(
    state: FlowsState,
    card: FlowRecord,
    actions: FlowActions,
    done: () -> Unit,
) {
    // Undo is recorded before the trash call, and the page then returns to Flow.
    state.markUndo(listOf(card), true)
    actions.trash("card", listOf(card.id), false)
    state.page = FlowPage.Flow
    done()
}

// Builds "stage · expected revenue · next step" for a card; revenue only for closing flows.
private fun flowCardSummary(model: FlowsModel, flow: FlowRecord?, card: FlowRecord): String {
    val stage = flow?.let { source ->
        source.list("stages")?.firstOrNull { it.text("id") == card.text("stage") }?.let(::stageLabel)
    }
    // Money appears only when flowType is "cierre"; a null flow gives neither stage nor money.
    val money = flow.takeIf { it?.text("flowType") == "cierre" }?.let {
        flowMoney(card.number("expectedRevenue"), card.cardCurrency(it), it.text("currencySymbolPosition", "prefix"))
    }
    // The next step matches either the activity's own id or its taskId.
    val activity = model.activities(card).firstOrNull { it.id == card.text("nextStepTaskId") || it.text("taskId") == card.text("nextStepTaskId") }
    // A dueAt of 0 or less counts as no due date.
    val due = activity?.timestamp("dueAt")?.takeIf { it > 0L }
    val next = when {
        activity == null -> tr("sin siguiente paso", "no next step")
        due == null -> tr("con siguiente paso", "next step set")
        else -> tr("siguiente paso ", "next step ") + flowDayLabel(due.toString(), model.now).lowercase()
    }
    // listOfNotNull drops a missing stage or money, so a summary can be just "next step set".
    return listOfNotNull(stage, money, next).joinToString(" · ")
}
