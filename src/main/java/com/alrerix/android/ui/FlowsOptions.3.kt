/*
 * Helpers behind the flow options sheet. They build the labelled action tiles, handle back and
 * close navigation, open the flow config page, and apply stage edits. The edits either open a text
 * prompt through state.edit or send a whole new stages array through FlowActions after recording
 * an undo point. Navigation treats sheets opened while drafting a card differently: they return to
 * the new card sheet instead of unwinding the stack.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONObject

// Closes the options sheet; sheets opened while drafting a new card return to the new card sheet.
private fun close(state: FlowsState) {
    state.cardSpotlight = false
    state.cardSpot = null
    // The draft test here is repeated in back; the two must stay in step, or back and close will
    // disagree on where a draft sheet leads.
    state.sheet = if (state.sheet in setOf(FlowSheet.DraftTask, FlowSheet.DraftStage) || (state.sheet == FlowSheet.Edit && state.editKey.startsWith("draft:"))) FlowSheet.NewCard else FlowSheet.None
}

/**
 * Outside drafts, this pops one sheet level, and it clears the card spotlight only once no sheet
 * is left.
 */
private fun back(state: FlowsState) {
    if (state.sheet in setOf(FlowSheet.DraftTask, FlowSheet.DraftStage) || (state.sheet == FlowSheet.Edit && state.editKey.startsWith("draft:"))) close(state) else {
        state.closeTop()
        if (state.sheet == FlowSheet.None) {
            state.cardSpotlight = false
            state.cardSpot = null
        }
    }
}

/**
 * Only the "delete" key is marked destructive; the label picks the Spanish or English text through
 * tr.
 */
private fun tile(key: String, es: String, en: String, icon: String? = null, verb: Verb = Verb.Other, onClick: () -> Unit = {}) = LibraryAction(key, onClick = onClick, label = tr(es, en), icon = icon, destructive = key == "delete", verb = verb)

// Trailing action of the half sheet: a clear button while the filters sheet is open.
@Composable
private fun RowScope.flowOptionsContent(state: FlowsState) {
    if (state.sheet == FlowSheet.Filters) {
        TextAction({ state.clearFilters() }, Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text(tr("Limpiar", "Clear")) }
    }
}

/**
 * A null flow does nothing. The flow's raw JSON seeds both draft and configBase, so the config
 * page starts with no pending changes. The sheet closes last.
 */
private fun config(flow: FlowRecord?, state: FlowsState, tab: Int) {
    if (flow == null) return
    state.draft = flow.raw
    state.configBase = flow.raw
    state.configTab = tab
    state.page = FlowPage.Config
    close(state)
}

/**
 * Yields null when flow is null. Otherwise the whole stages array is rebuilt, and only the stage
 * whose id equals state.stageId gets key merged in. For example, key "wipLimit" with 3 touches
 * that one stage alone; if no id matches, the array is sent unchanged.
 */
private fun patchStage(flow: FlowRecord?, state: FlowsState, actions: FlowActions, key: String, value: Any?) = flow?.let {
    state.markUndo(listOf(it))
    actions.update("flow", it.id, JSONObject().put("stages", JSONArray(it.list("stages").map { stage -> if (text(stage, "id") == state.stageId) merge(stage, JSONObject().put(key, value)) else stage })))
}

private fun editFlowName(state: FlowsState, flow: FlowRecord) = state.edit("flow:name", tr("Renombrar", "Rename"), flow.name)

/**
 * The first stage's id is the paste target, or null when the flow has no stages.
 */
private fun pasteFirstStage(model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord) = pasteCards(model, state, actions, flow, flow.list("stages").firstOrNull()?.let { text(it, "id") }).also { close(state) }

private fun deleteFlow(state: FlowsState, flow: FlowRecord, actions: FlowActions) {
    state.markUndo(listOf(flow), trash = true)
    actions.trash("flow", listOf(flow.id), false)
    // The flow is being trashed, so the view leaves its page for Home.
    state.page = FlowPage.Home
    close(state)
}

private fun editStageName(state: FlowsState, stage: JSONObject) = state.edit("stage:name", tr("Renombrar etapa", "Rename stage"), text(stage, "name"))

private fun addCardToStage(state: FlowsState, flow: FlowRecord) = state.addCard(flow.id, state.stageId)

/**
 * A missing or zero limit is shown as an empty field, not "0".
 */
private fun editWipLimit(state: FlowsState, stage: JSONObject) = state.edit("stage:wipLimit", tr("Máximo de tarjetas", "Card maximum"), if (stage.optInt("wipLimit") > 0) text(stage, "wipLimit") else "")

private fun openStageConfig(state: FlowsState, flow: FlowRecord) {
    config(flow, state, 1)
    // This runs after config has already closed the sheet, so that close cannot dismiss
    // StageConfig.
    state.step(FlowSheet.StageConfig)
}

private fun editProbability(state: FlowsState, stage: JSONObject) = state.edit("stage:probability", tr("Probabilidad", "Probability"), text(stage, "probability", "0"))

private fun addRuleToStage(state: FlowsState, flow: FlowRecord, stage: JSONObject) {
    config(flow, state, 3)
    flowNewRule(state, flow, text(stage, "id"))
}

private fun deleteStage(model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord, stage: JSONObject) = flowDeleteStage(model, state, actions, flow, text(stage, "id"))
