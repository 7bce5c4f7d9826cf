/*
 * The Boards tab: the account's flows from the flows view model, one chosen at a time, with its
 * cards laid out in the flow table. A flow or card asked for from elsewhere (the drawer, a note,
 * the graph) becomes the chosen one. The flow's name opens its options, the add button the new
 * card composer (or the new flow sheet when there is none), and an opened card its editor. The
 * Config page edits the flow's stages, and a CSV chosen from the options is previewed before its
 * rows are imported.
 */
package com.alrerix.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsViewModel
import kotlinx.coroutines.launch

/**
 * The Boards tab. [navigate] switches module, [openAccount] opens the account sheet and
 * [openActivity] the activity panel; its tune icon opens the board's filter and sort sheet.
 */
@Composable
fun FlowsScreen(
    model: AppViewModel,
    navigate: (Int) -> Unit,
    openAccount: () -> Unit,
    openActivity: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Keyed by account, as the graph keys it, so each account gets its own flows.
    val flows: FlowsViewModel = viewModel(key = "flows-${model.tasksAccountKey}")
    val state = remember(model.tasksAccountKey) { FlowsState() }
    LaunchedEffect(model.tasksAccountKey) { flows.start() }
    LaunchedEffect(model.requestedFlowId) {
        model.requestedFlowId?.let {
            state.flowId = it.ifEmpty { null }
            model.requestedFlowId = null
        }
    }
    // The drawer's flow row asks for that flow's options.
    LaunchedEffect(model.requestedFlowActions) {
        model.requestedFlowActions?.let {
            state.flowId = it
            state.sheet = FlowSheet.Flow
            model.requestedFlowActions = null
        }
    }
    LaunchedEffect(model.requestedCardId) {
        model.requestedCardId?.let {
            state.cardId = it
            state.page = FlowPage.Card
            model.requestedCardId = null
        }
    }
    val data = flows.model
    val all = data.of("flow")
    val flow = all.firstOrNull { it.id == state.flowId } ?: all.firstOrNull()
    // The shown flow is the state's flow, which the options, composer and editor read, and the focus whose events the cards show.
    LaunchedEffect(flow?.id, state.flowId) { model.openFlowId = flow?.id; flows.focus(flow?.id); flow?.let { state.flowId = it.id } }
    val card = data.row("card", state.cardId)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val csv = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { importCsv(state, flows, context, it) } }
    }
    val actions = FlowActions(
        create = { type, payload, callback -> flows.create(type, payload) { callback(it) } },
        update = { type, id, patch -> flows.update(type, id, patch) },
        trash = { type, ids, restore -> flows.trash(type, ids, restore) },
        refresh = { flows.refresh() },
        command = flows::command, preference = flows::preference, duplicate = flows::duplicate, duplicateCard = flows::duplicateCard,
        context = flows::context, schedule = flows::schedule, saveView = flows::saveView, importCards = flows::importCards,
        discard = flows::discard, keepNote = flows::keepNote, nextStep = flows::nextStep,
        importFile = { csv.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain")) },
    )
    Box(Modifier.fillMaxSize()) {
        // An opened card fills the tab with its editor; closing it goes back to the flow.
        if (state.page == FlowPage.Card && card != null) FlowCardEditor(data, state, actions, card, openAccount)
        else if (state.page == FlowPage.Config && flow != null) FlowConfigPage(state, actions, flow)
        else Column(Modifier.fillMaxSize().testTag("flows")) {
            ModuleBar(2)
            Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 8.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                NText(flow?.name ?: et("Flujos", "Flows"), 22, palette.text, FontWeight.SemiBold, Modifier.weight(1f).clickable { state.sheet = FlowSheet.Flow }.testTag("flows-title"), maxLines = 1)
                Box(Modifier.clickable { flow?.let { state.newCard(it.id) } ?: state.newFlow() }.padding(8.dp).testTag("flows-add")) { Symbol("add", 22, palette.primary) }
                Box(Modifier.clickable(onClick = openActivity).padding(8.dp)) { Symbol("notifications", 22, palette.sec) }
                Box(Modifier.clickable { state.sheet = FlowSheet.Filters }.padding(8.dp).testTag("flows-filters")) { Symbol("tune", 22, palette.sec) }
                Box(Modifier.clickable(onClick = openAccount).padding(8.dp)) { Symbol("account_circle", 22, palette.sec) }
            }
            if (all.size > 1) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    all.forEach { each -> LibraryChip(each.name, active = each.id == flow?.id, onClick = { state.flowId = each.id }) }
                }
            }
            flows.notice?.let { InlineNotice(body = it, onDismiss = { flows.notice = null }, modifier = Modifier.padding(horizontal = 16.dp)) }
            when {
                flow != null -> FlowTable(data, state, actions, flow, state.cards(data, flow))
                data.loading -> NText(et("Cargando…", "Loading…"), 14, palette.sec, modifier = Modifier.padding(16.dp))
                else -> NText(et("Aún no hay flujos.", "No flows yet."), 14, palette.sec, modifier = Modifier.padding(16.dp))
            }
        }
        // The tab's own messages (a refused date, a saved log note, a discarded change …) show over whichever page is open until closed.
        state.notice.takeIf { it.isNotEmpty() }?.let { InlineNotice(body = it, onDismiss = { state.notice = "" }, modifier = Modifier.align(Alignment.TopCenter).padding(16.dp).background(palette.bg, Radius.card)) }
        // The open sheet: a new flow, a new card, or the options of the flow, stage, card or selection.
        when (state.sheet) {
            FlowSheet.None -> Unit
            FlowSheet.NewFlow -> FlowQuickNew(state, actions)
            FlowSheet.NewCard -> FlowCardComposer(data, state, actions)
            else -> FlowOptions(data, state, actions)
        }
        if (flow != null) FlowImportSheet(state, actions, flow)
    }
}
