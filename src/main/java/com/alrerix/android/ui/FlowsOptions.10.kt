/*
 * Builds the action sheet for one flow card, with a short primary group (open, schedule) and a
 * larger manage group. Each action either changes FlowsState (drafts, sheet steps, clipboard, undo
 * marks) or hands off to FlowActions. Most actions then call close() to dismiss the sheet, but
 * schedule, rename and the two move actions only change state and leave it open. Duplicate, paste
 * and delete record an undo mark before acting, so the change can later be reverted through
 * restoreCard.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alrerix.android.flows.FlowCsv
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import org.json.JSONObject

@Composable
private fun FlowCardActions(model: FlowsModel, state: FlowsState, actions: FlowActions, card: FlowRecord, close: () -> Unit) {
    // A card's flowId may match either a flow's id or its "_id" text field. If neither matches,
    // this falls back to the row for the state's current flow, which can still be null.
    val flow = model.flows.firstOrNull { it.id == card.flowId || it.text("_id") == card.flowId } ?: model.row("flow", state.flowId)
    // Pins live in one JSON object string under "pins", keyed by card id. A missing preference
    // parses as "{}", so optBoolean returns false.
    val pinned = JSONObject(model.preferences["pins"] ?: "{}").optBoolean(card.id)
    val entries = listOf(
        act("open_in_new", "Abrir", "Open", Verb.Open) { state.openCard(card); actions.context(card); close() },
        act("add_task", "Programar actividad", "Schedule activity") { state.setDraft("{}"); state.step(FlowSheet.Task) },
    )
    // listOfNotNull drops the null produced when Paste is not offered, so the manage group just
    // gets shorter.
    val manage = listOfNotNull(
        act("edit", "Renombrar", "Rename", Verb.Rename) { state.renameCard(card) },
        act("swap_horiz", "Mover a etapa", "Move to stage", Verb.Move) { state.step(FlowSheet.SelectStage) },
        act("drive_file_move", "Mover", "Move", Verb.Move) { state.step(FlowSheet.Move) },
        act("push_pin", if (pinned) "Desfijar" else "Fijar", if (pinned) "Unpin" else "Pin", Verb.Pin) { model.togglePin("card", card.id, !pinned, actions); close() },
        act("content_copy", "Duplicar", "Duplicate", Verb.Duplicate) {
            // An empty subtractive mark is set first, and the callback then replaces it with the
            // list the duplicate call reports as the prior state.
            state.markUndo(emptyList(), subtractive = true)
            actions.duplicateCard(card, card.flowId, null) { before ->
                state.markUndo(before, subtractive = false)
            }
            close()
        },
        act("content_cut", "Cortar", "Cut", Verb.Cut) { state.cutCard(card); close() },
        act("file_copy", "Copiar", "Copy", Verb.Copy) { state.copyCard(card); close() },
        // Paste is offered only when something was cut or copied and the card's flow is known.
        if (state.clipboard.isNotEmpty() && flow != null) {
            act("content_paste", "Pegar", "Paste", Verb.Paste) { state.pasteCard(card.copy(flowId = flow?.id ?: card.flowId)) { before ->
                    state.markUndo(before, subtractive = true)
                    state.undoFlowChange { restored -> actions.restoreCard(restored) }
                }; close() }
        } else null,
        act("link", "Copiar enlace", "Copy link", Verb.CopyLink) { actions.copy(flowCardLink(card)); close() },
        act("download", "Exportar", "Export", Verb.Export) { actions.export(card.name, FlowCsv.export(listOf(card))); close() },
        act("delete", "Eliminar", "Delete", Verb.Delete) { state.markUndo(emptyList(), subtractive = true); actions.removeCard(card.id) { state.undoFlowChange { before -> actions.restoreCard(before) } }; close() },
    )
    // On the flow page, the card is drawn again at its on-screen bounds so it stays visible above the sheet's scrim.
    val spotlight = if (state.cardSpotlight && state.page == FlowPage.Flow && flow != null) {
        // Even when the page and flow conditions hold, a null cardSpot means no spotlight is
        // drawn.
        state.cardSpot?.let { SheetSpotlight(rect = it, content = { FlowLaneCard(model, flow, card, focus = false, modifier = Modifier.fillMaxSize()) }) }
    } else null
    ActionSheet(card.name, flowCardSummary(model, flow, card), close, entries, manage, spotlight = spotlight)
}
