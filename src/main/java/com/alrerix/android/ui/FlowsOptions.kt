/*
 * Builds row-scoped label slots for the flow view and filter options. Each function returns a
 * lambda that renders tr-localized text. The palette is read only when the caller's composition
 * runs that lambda.
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.FLOW_DATE_KEYS
import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowCondition
import com.alrerix.android.flows.FlowCsv
import com.alrerix.android.flows.FlowFilterGroup
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowPreset
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSavedView
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.activityRef
import com.alrerix.android.flows.array
import com.alrerix.android.flows.cardErrors
import com.alrerix.android.flows.flowAmount
import com.alrerix.android.flows.flowDateMillis
import com.alrerix.android.flows.flowPresets
import com.alrerix.android.flows.isLeadTask
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.newRule
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.presetFields
import com.alrerix.android.flows.stage
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable private fun clearAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Limpiar", "Clear"), size = 13, color = LocalNotesPalette.current.primary)
}

@Composable private fun newViewAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Nueva vista", "New view"), color = LocalNotesPalette.current.primary)
}

/**
 * No color is given here or in allCausesText, so NText uses its default color.
 */
@Composable private fun clearViewAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Quitar vista", "Clear view"))
}

@Composable private fun allCausesText(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Todas las causas", "All causes"))
}

/**
 * Draws the bookmark_add symbol at size 19 in the primary color, a 6dp spacer, and then the label,
 * all laid out in the caller's Row.
 */
@Composable private fun saveAsViewAction(): @Composable (RowScope.() -> Unit) = {
    Symbol("bookmark_add", 19, LocalNotesPalette.current.primary)
    Spacer(Modifier.width(6.dp))
    NText(tr("Guardar como vista", "Save as view"), color = LocalNotesPalette.current.primary)
}

/*
 * Shows the options for whichever sheet the flows screen has open. It first works out a title from
 * the current sheet. Card and event sheets go to their own composables. Flow, stage and selection
 * sheets build tile lists that ActionSheet splits into primary and secondary groups. Every other
 * sheet, and any sheet whose flow, card or stage row is missing, falls through to a HalfSheet.
 * Each tile reads the FlowsModel rows or preferences, changes FlowsState, sends writes through
 * FlowActions, and most of them end with closeFlowOptions(state).
 */
/** Renders the options sheet that matches [state]'s current sheet. */
@Composable
fun FlowOptions(model: FlowsModel, state: FlowsState, actions: FlowActions) {
  // Either lookup can come back null when the id matches no row, so the branches below test them
  // before use.
  val flow = model.row("flow", state.flowId)
  val card = model.row("card", state.cardId)
  // The stage is looked up by id in the flow's "stages" list, and it is null when the flow is
  // missing or no entry matches.
  val stage = flow?.list("stages")?.firstOrNull { it.text("id") == state.stageId }
  // The title is worked out for every sheet, but only the stage, selection and fallback branches
  // use it.
  val title = when (state.sheet) {
    FlowSheet.Flow -> flow?.name ?: tr("Flujos", "Flows")
    FlowSheet.Stage -> tr("Etapa", "Stage") + " · " + (stage?.stageLabel ?: "")
    FlowSheet.Card -> card?.name ?: ""
    FlowSheet.NewCard -> tr("Nueva tarjeta en", "New card in") + " " + (flow?.name ?: "")
    FlowSheet.Filters -> tr("Filtrar y ordenar", "Filter and sort")
    FlowSheet.Views -> tr("Vistas", "Views")
    FlowSheet.StageConfig -> tr("Editar etapa", "Edit stage")
    FlowSheet.Cause -> tr("Causa", "Cause")
    FlowSheet.Edit -> state.editLabel
    FlowSheet.SelectStage, FlowSheet.DraftStage -> tr("Etapa", "Stage")
    FlowSheet.Selection -> tr("Tarjetas seleccionadas", "Selected cards")
    FlowSheet.Move -> tr("Mover a otro flujo", "Move to another flow")
    FlowSheet.Goal -> tr("Meta", "Goal")
    FlowSheet.Rejected -> tr("Cambios sin guardar", "Unsaved changes")
    FlowSheet.StageDelete -> tr("Eliminar etapa", "Delete stage")
    FlowSheet.NextStep -> tr("Siguiente paso", "Next step")
    FlowSheet.Record -> tr("Registro manual", "Manual log")
    FlowSheet.Task, FlowSheet.DraftTask -> tr("Programar actividad", "Schedule activity")
    FlowSheet.LinkTask -> tr("Vincular tarea", "Link task")
    FlowSheet.Mirrors -> tr("Proyectos espejo", "Mirror projects")
    FlowSheet.PickFlow -> tr("Cambiar de flujo", "Change flow")
    // The same edit sheet is titled "Edit log" or "Edit activity" depending on whether the row it
    // targets has the type "event".
    FlowSheet.EventEdit -> {
      val activity = model.rows.firstOrNull { it.id == state.eventId }
      if (activity?.type == "event") tr("Editar registro", "Edit log")
      else tr("Editar actividad", "Edit activity")
    }
    else -> tr("Actividad", "Activity")
  }
  when {
    // A Card sheet with no resolved card falls through to the HalfSheet branch.
    state.sheet == FlowSheet.Card && card != null ->
      FlowCardActions(model, state, actions, card) { closeFlowOptions(state) }
    // When the event row is gone, closing runs inside LaunchedEffect, so it happens once after
    // composition and not while composing.
    state.sheet == FlowSheet.Event -> {
      val event = model.rows.firstOrNull { it.id == state.eventId }
      if (event != null) FlowEventActions(model, state, actions, card, event) { closeFlowOptions(state) }
      else LaunchedEffect(Unit) { closeFlowOptions(state) }
    }
    state.sheet == FlowSheet.Flow && flow != null -> {
      // listOfNotNull drops the conditional tiles: Saved views appears only on the Flow page, and
      // Paste only when the clipboard has entries.
      val actionsList = listOfNotNull(
        tile("open_in_new", "Abrir", "Open", verb = Verb.Open) {
          state.open(flow); closeFlowOptions(state)
        },
        if (state.page == FlowPage.Flow)
          tile("bookmarks", "Vistas guardadas", "Saved views") { state.step(FlowSheet.Views) } else null,
        tile("add_card", "Nueva tarjeta", "New card", verb = Verb.CreateInside) {
          // The flow is opened before addCard receives its id.
          state.open(flow); state.addCard(flow.id)
        },
        tile("view_column", "Nueva etapa", "New stage", verb = Verb.CreateInside) {
          // New stage and Configure both go through config(flow, state, 1).
          config(flow, state, 1)
        },
        // The chosen file is read into the state's import preview, which the Boards tab shows.
        tile("upload_file", "Importar CSV", "Import CSV") { actions.importFile(); closeFlowOptions(state) },
        tile("add", "Nuevo flujo", "New flow") { state.newFlow() },
        tile("edit", "Renombrar", "Rename", verb = Verb.Rename) { editFlowName(state, flow) },
        tile("content_copy", "Duplicar", "Duplicate", verb = Verb.Duplicate) {
          actions.duplicate(flow)
          state.notice = tr(
            "La copia lleva la configuración, sin tarjetas. Aparece al sincronizar.",
            "The copy keeps the setup, without cards. It appears after syncing.",
          )
          closeFlowOptions(state)
        },
        if (state.clipboard.isNotEmpty()) tile("content_paste", "Pegar tarjetas",
          "Paste cards", verb = Verb.Paste) { pasteFirstStage(model, state, actions, flow) } else null,
        tile(
          "push_pin",
          if (JSONObject(model.preferences["pins"] ?: "{}").optBoolean(flow.id)) "Desfijar" else "Fijar",
          if (JSONObject(model.preferences["pins"] ?: "{}").optBoolean(flow.id)) "Unpin" else "Pin",
          verb = Verb.Pin,
        ) {
          // The pins are stored as a JSON object that maps flow ids to booleans. A missing
          // preference or key reads as false, so the first tap stores true and the next stores
          // false.
          val pins = JSONObject(model.preferences["pins"] ?: "{}")
          pins.put(flow.id, !pins.optBoolean(flow.id))
          actions.preference("pins", pins)
          closeFlowOptions(state)
        },
        tile("link", "Copiar enlace", "Copy link", verb = Verb.CopyLink) {
          // The link uses the flow's "_id" text, falls back to flow.id, and is URI-encoded.
          actions.copy("alrerix://ref/v1/flow/" + Uri.encode(flow.text("_id", flow.id))); closeFlowOptions(state)
        },
        tile("download", "Exportar", "Export", verb = Verb.Export) {
          actions.export(flow.name, FlowCsv.export(model.flowCards(flow))); closeFlowOptions(state)
        },
        tile("tune", "Configurar", "Configure", verb = Verb.Configure) {
          config(flow, state, 1)
        },
        tile("delete", "Eliminar", "Delete", verb = Verb.Delete) { deleteFlow(state, flow, actions) },
      )
      // On the Flow page the first two tiles, Open and Saved views, are primary. Elsewhere only
      // Open is primary, because Saved views is not in the list there.
      ActionSheet(
        flow.name, tr("{0} tarjetas", "{0} cards", model.flowCards(flow).size),
        { closeFlowOptions(state) }, actionsList.take(if (state.page == FlowPage.Flow) 2 else 1),
        actionsList.drop(if (state.page == FlowPage.Flow) 2 else 1),
      )
    }
    // Reached when the Flow sheet is open but its flow row is missing.
    state.sheet == FlowSheet.Flow -> {
      // Without a flow: only create and retry.
      ActionSheet(
        tr("Flujos", "Flows"), null, { closeFlowOptions(state) },
        listOf(
          tile("add", "Nuevo flujo", "New flow") { state.newFlow() },
          tile("refresh", "Reintentar", "Retry") { actions.refresh(); closeFlowOptions(state) },
        ),
        emptyList(),
      )
    }
    // This branch needs both the flow and the stage. Without either one, the sheet falls through
    // to the HalfSheet.
    state.sheet == FlowSheet.Stage && flow != null && stage != null -> {
      val all = listOf(
        tile("edit", "Renombrar", "Rename", verb = Verb.Rename) { editStageName(state, stage) },
        tile("add", "Agregar tarjeta", "Add card") { addCardToStage(state, flow) },
        tile("sort_by_alpha", "Ordenar A-Z", "Sort A-Z") {
          // Only cards whose "stage" matches the open stage are reordered, and they are recorded
          // with markUndo before the command is sent.
          val localCards = model.flowCards(flow).filter { it.text("stage") == state.stageId }
          state.markUndo(localCards)
          state.sort = "manual"
          // The command targets the first card of the stage, or the flow id when the stage is
          // empty, and sends every card id ordered by name. For example, cards named B, A and C
          // send the ids in A, B, C order.
          actions.command("card", localCards.firstOrNull()?.id ?: flow.id, "crm:reorderLeads",
            JSONObject().put("orderedIds", JSONArray(localCards.sortedBy { it.name }.map { it.id })), null)
          closeFlowOptions(state)
        },
        tile("speed", "Pon un máximo de tarjetas", "Set a card maximum") { editWipLimit(state, stage) },
        tile("unfold_less", "Contraer", "Collapse") {
          // Collapsing toggles the stage id in the collapsed set: an id already there is removed,
          // and any other id is added.
          val id = requireNotNull(state.stageId)
          state.collapsed = if (id in state.collapsed) state.collapsed - id else state.collapsed + id
          closeFlowOptions(state)
        },
        tile("palette", "Color y tipo", "Color and type", verb = Verb.Configure) { openStageConfig(state, flow) },
        tile("percent", "Probabilidad", "Probability") { editProbability(state, stage) },
        tile("bolt", "Automatizar", "Automate") { addRuleToStage(state, flow, stage) },
        tile("delete", "Eliminar", "Delete", verb = Verb.Delete) { deleteStage(model, state, actions, flow, stage) },
      )
      // Primary tiles are chosen by icon name. The complement is then taken with filterNot, which
      // relies on tile equality.
      val primary = all.filter { it.icon in setOf("add", "sort_by_alpha", "unfold_less") }
      ActionSheet(
        title,
        flow.name + " · " + tr("{0} tarjetas", "{0} cards", model.flowCards(flow).count { it.text("stage") == state.stageId }),
        { closeFlowOptions(state) },
        primary,
        all.filterNot { it in primary },
      )
    }
    // Selection tiles act on state.selected rather than on a single flow or card.
    state.sheet == FlowSheet.Selection -> {
      val all = listOf(
        tile("file_copy", "Copiar", "Copy", verb = Verb.Copy) {
          // Copy and Cut store the same snapshot of the selected ids and differ only in the cut
          // flag.
          state.clipboard = state.selected.toList(); state.cut = false; closeFlowOptions(state)
        },
        tile("content_cut", "Cortar", "Cut", verb = Verb.Cut) {
          state.clipboard = state.selected.toList(); state.cut = true; closeFlowOptions(state)
        },
        tile("push_pin", "Fijar", "Pin", verb = Verb.Pin) {
          // Unlike the single-flow toggle, this only ever sets pins to true.
          val pins = JSONObject(model.preferences["pins"] ?: "{}")
          state.selected.forEach { pins.put(it, true) }
          actions.preference("pins", pins)
          closeFlowOptions(state)
        },
      )
      // Copy and Cut are primary and ordered by their Verb's ordinal, while Pin is kept in the
      // secondary group.
      ActionSheet(
        title, tr("{0} seleccionadas", "{0} selected", state.selected.size), { closeFlowOptions(state) },
        all.filterNot { it.verb == Verb.Pin }.sortedBy { it.verb.ordinal },
        all.filter { it.verb == Verb.Pin },
      )
    }
    else -> HalfSheet(
      title, onBack = { back(state) },
      actions = { flowOptionsContent(state) },
      onDismiss = { closeFlowOptions(state) },
    ) { FlowOptionsContent(state, flow, model, card, actions, stage) }
  }
}

/*
 * Helpers behind the flow options sheet. They build the labelled action tiles, handle back and
 * close navigation, open the flow config page, and apply stage edits. The edits either open a text
 * prompt through state.edit or send a whole new stages array through FlowActions after recording
 * an undo point. Navigation treats sheets opened while drafting a card differently: they return to
 * the new card sheet instead of unwinding the stack.
 */
// Closes the options sheet; sheets opened while drafting a new card return to the new card sheet.
internal fun closeFlowOptions(state: FlowsState) {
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
    if (state.sheet in setOf(FlowSheet.DraftTask, FlowSheet.DraftStage) || (state.sheet == FlowSheet.Edit && state.editKey.startsWith("draft:"))) closeFlowOptions(state) else {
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
    closeFlowOptions(state)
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
private fun pasteFirstStage(model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord) = pasteCards(model, state, actions, flow, flow.list("stages").firstOrNull()?.let { text(it, "id") }).also { closeFlowOptions(state) }

private fun deleteFlow(state: FlowsState, flow: FlowRecord, actions: FlowActions) {
    state.markUndo(listOf(flow), trash = true)
    actions.trash("flow", listOf(flow.id), false)
    // The flow is being trashed, so the view leaves its page for Home.
    state.page = FlowPage.Home
    closeFlowOptions(state)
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

/** Opens the rule editor on a new rule that fires when a card enters [stageId]. */
internal fun flowNewRule(state: FlowsState, flow: FlowRecord, stageId: String?) {
    state.flowId = flow.id
    // The rule being edited is kept apart from the flow's draft, which holds the whole config.
    state.configDraft = newRule(stageId).toString()
    state.page = FlowPage.Rule
}

/**
 * Deletes a stage of [flow]. An empty stage goes at once; a stage holding cards first asks where
 * they go. The last stage of a flow is kept.
 */
internal fun flowDeleteStage(model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord, stageId: String) {
    if (flow.list("stages").none { text(it, "id") != stageId }) {
        state.notice = tr("Un flujo necesita al menos una etapa.", "A flow needs at least one stage.")
        closeFlowOptions(state)
        return
    }
    state.stageId = stageId
    if (model.flowCards(flow).none { it.text("stage") == stageId }) removeStage(state, actions, flow, stageId, null)
    else state.sheet = FlowSheet.StageDelete
}

/**
 * Sends the flow's stages without [stageId]; with a [destination], its cards move there in the same
 * update.
 */
private fun removeStage(state: FlowsState, actions: FlowActions, flow: FlowRecord, stageId: String, destination: String?) {
    state.markUndo(listOf(flow))
    val patch = JSONObject().put("stages", JSONArray(flow.list("stages").filter { text(it, "id") != stageId }))
    if (destination != null) {
        patch.put("stageMoves", JSONArray().put(JSONObject().put("from", stageId).put("to", destination)))
    }
    actions.update("flow", flow.id, patch)
    closeFlowOptions(state)
}

/** Where the cards of the stage being deleted go: one row per other stage of the flow. */
@Composable
private fun FlowStageDestination(model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord) {
    val stageId = state.stageId ?: return
    val count = model.flowCards(flow).count { it.text("stage") == stageId }
    NText(
        tr("Elige a qué etapa pasan sus {0} tarjetas.", "Choose the stage its {0} cards move to.", count),
        13,
        LocalNotesPalette.current.sec,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 8.dp),
    )
    flow.list("stages").filter { text(it, "id") != stageId }.forEach { destination ->
        TextAction(
            onClick = { removeStage(state, actions, flow, stageId, text(destination, "id")) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { NText(destination.stageLabel) }
    }
}

/** The open stage's settings: its name, colour, probability, card maximum and kind. */
@Composable
private fun FlowStageSettings(model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord?) {
    val stage = flow?.list("stages")?.firstOrNull { text(it, "id") == state.stageId }
    if (flow == null || stage == null) {
        FlowEmpty(tr("Esta etapa ya no existe.", "This stage no longer exists."))
        return
    }
    val count = model.flowCards(flow).count { it.text("stage") == state.stageId }
    SettingsGroup(LocalNotesPalette.current.surface) {
        ChoiceRow(tr("Nombre", "Name") + " · " + stage.stageLabel) { editStageName(state, stage) }
        ChoiceRow(tr("Color", "Colour") + " · " + text(stage, "color").ifBlank { tr("Automático", "Automatic") }) {
            state.edit("stage:color", tr("Color y tipo", "Color and type"), text(stage, "color"))
        }
        ChoiceRow(tr("Probabilidad", "Probability") + " · " + text(stage, "probability", "0") + " %") { editProbability(state, stage) }
        ChoiceRow(
            tr("Máximo de tarjetas", "Card maximum") + " · " +
                if (stage.optInt("wipLimit") > 0) "$count / ${text(stage, "wipLimit")}" else tr("Sin máximo", "No maximum"),
        ) { editWipLimit(state, stage) }
    }
    SettingsGroup(LocalNotesPalette.current.surface) {
        listOf(
            "open" to tr("Abierta", "Open"),
            "won" to tr("Cierre ganado", "Won"),
            "lost" to tr("Cierre perdido", "Lost"),
        ).forEach { (kind, label) ->
            ChoiceRow(label, text(stage, "kind", "open") == kind) { patchKind(kind, flow, state, actions) }
        }
    }
    FlowWipHelp(Modifier.padding(start = 20.dp, end = 20.dp, top = 8.dp))
}

@Composable
internal fun FlowOptionsContent(
    state: FlowsState,
    flow: FlowRecord?,
    model: FlowsModel,
    card: FlowRecord?,
    actions: FlowActions,
    configuration: JSONObject?,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (state.sheet) {
            FlowSheet.Filters -> FlowFilterOptions(model, state)
            FlowSheet.Views -> {
                JSONObject(model.preferences["views"] ?: "{}").array("items").objects()
                    .map { FlowSavedView.parse(it) }
                    .filter { it.flowId == state.flowId }
                    .forEach { saved ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextAction(
                                onClick = {
                                    state.activeView = if (state.activeView == saved.id) null else saved.id
                                    closeFlowOptions(state)
                                },
                                modifier = Modifier.weight(1f),
                            ) { NText(saved.name) }
                            TouchIcon(
                                "edit",
                                tr("Editar vista", "Edit view"),
                                size = 48,
                                onClick = {
                                    state.view = saved
                                    state.page = FlowPage.View
                                    closeFlowOptions(state)
                                },
                            )
                        }
                    }
                TextAction(onClick = {
                    state.view = FlowSavedView(
                        UUID.randomUUID().toString(),
                        "",
                        state.flowId.orEmpty(),
                        groups = listOf(FlowFilterGroup()),
                    )
                    state.page = FlowPage.View
                    closeFlowOptions(state)
                }) { NText(tr("Crear vista", "Create view")) }
                TextAction(onClick = { state.activeView = null; closeFlowOptions(state) }) {
                    NText(tr("Quitar vista", "Remove view"))
                }
            }

            FlowSheet.StageConfig -> FlowStageSettings(model, state, actions, flow)
            FlowSheet.DraftStage -> flow?.let { target ->
                target.list("stages").forEach { stage ->
                    TextAction(
                        onClick = {
                            state.draft = JSONObject(state.draft).put("stage", stage.text("")).toString()
                            state.sheet = FlowSheet.NewCard
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { NText(stage.stageLabel) }
                }
            }
            FlowSheet.Cause -> {
                val causes = model.of("event").map { it.text("eventType") }.distinct()
                TextAction(
                    onClick = { state.cause = ""; closeFlowOptions(state) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { NText(tr("Toda la actividad", "All activity")) }
                causes.forEach { cause ->
                    TextAction(
                        onClick = { state.cause = cause; closeFlowOptions(state) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { NText(flowEventLabel(cause)) }
                }
            }
            FlowSheet.Edit -> {
                val customId = state.editKey.substringAfter("custom:", "")
                val field = flow?.list("fields")?.firstOrNull { it.text("key") == customId }
                val choices = when {
                state.editKey == "revenueKind" -> listOf("one_time" to tr("Único", "One-time"), "recurring" to tr("Recurrente", "Recurring"))
                state.editKey == "billingCadence" -> listOf(
                    "weekly" to tr("Semanal", "Weekly"),
                    "" to tr("Quincenal", ""),
                    "monthly" to tr("Mensual", "Monthly"),
                    "quarterly" to tr("Trimestral", "Quarterly"),
                    "annual" to tr("Anual", "Annual"),
                )
                state.editKey.startsWith("view:") ->
                    state.view?.groups?.getOrNull(state.editKey.split(*charArrayOf())[1].toInt())
                        ?.conditions?.getOrNull(state.editKey.split(*charArrayOf())[2].toInt())
                        ?.field?.viewChoices(flow) ?: emptyList()
                else -> field?.array("options")?.let { options ->
                    (0 until options.length()).map { options.getString(it) to options.getString(it) }
                }.orEmpty()
                }
                if (choices.isEmpty()) {
                    FlowField(
                        state.editLabel,
                        state.editValue,
                        { state.editValue = it },
                        Modifier.padding(16.dp),
                        placeholder = if (state.editKey == "stage:wipLimit") tr("Sin máximo", "No maximum") else null,
                    )
                    if (state.editKey == "stage:wipLimit") FlowWipHelp(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp))
                } else {
                    SettingsGroup(LocalNotesPalette.current.surface) {
                        choices.forEach { (value, label) ->
                            ChoiceRow(label, state.editValue == value) { state.editValue = value }
                        }
                    }
                }
                if (state.editKey == "stage:color") {
                    SettingsGroup(LocalNotesPalette.current.surface) {
                        listOf(
                            "open" to ("Abierta" to "Open"),
                            "" to ("Cierre ganado" to ""),
                            "lost" to ("Cierre perdido" to "Lost"),
                        ).forEach { (kind, label) ->
                            ChoiceRow(tr(label.first, label.second), configuration?.text("kind") == kind) {
                                patchKind(kind, flow, state, actions)
                            }
                        }
                    }
                }
                PrimaryButton(
                    label = tr("Guardar", "Save"),
                    onClick = { applyEdit(state, flow, card, actions, this) },
                    modifier = Modifier.padding(16.dp),
                    height = 48,
                )
            }
            FlowSheet.SelectStage -> {
                val ids = state.selected.ifEmpty { setOfNotNull(state.cardId) }
                val current = ids.singleOrNull()?.let { id -> model.row("card", id)?.text("stage") }
                flow?.list("stages")?.forEach { stage ->
                    val selected = stage.text("") == current
                    val palette = LocalNotesPalette.current
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(MaterialTheme.shapes.small)
                        .clickable(role = Role.Button) {
                            moveCardsToStage(selected, state, ids, model, actions, stage)
                        }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NText(
                            stage.stageLabel,
                            color = if (selected) palette.primary else palette.text,
                            modifier = Modifier.weight(1f),
                        )
                        if (selected) Symbol("check", 18, palette.primary)
                    }
                }
            }
            FlowSheet.Move -> model.flows.forEach { destination ->
                TextAction(
                    onClick = {
                        val ids = state.selected.ifEmpty { setOfNotNull(state.cardId) }
                        state.markUndo(ids.mapNotNull { model.row("card", it) })
                        ids.forEach {
                            actions.update("card", it, JSONObject().put("flowId", destination.id).put("stage", destination.list("stages").firstOrNull()?.text("")))
                        }
                        closeFlowOptions(state)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { NText(destination.name) }
            }
            FlowSheet.Goal -> flow?.let { target ->
                val goal = JSONObject(state.draft)
                SettingsGroup(LocalNotesPalette.current.surface) {
                    ChoiceRow(tr("Tarjetas completadas", "Completed cards"), goal.text("measure", "count") == "count") { setDraftValue(state, "measure", "count") }
                    ChoiceRow(tr("Importe ganado", "Won amount"), goal.text("measure") == "amount") { setDraftValue(state, "measure", "amount") }
                }
                FlowField(
                    tr("Meta", "Goal"),
                    goal.text("target"),
                    { setDraftValue(state, "target", it) },
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                SettingsGroup(LocalNotesPalette.current.surface) {
                    listOf(
                        "month" to ("" to "Month"),
                        "quarter" to ("Trimestre" to "Quarter"),
                        "year" to ("" to "Year"),
                    ).forEach { (period, label) ->
                        ChoiceRow(tr(label.first, label.second), goal.text("period", "quarter") == period) { setDraftPeriod(period, state) }
                    }
                }
                FlowField(
                    tr("Fecha límite AAAA-MM-DD", "Deadline YYYY-MM-DD"),
                    goal.text("deadline"),
                    { setDraftValue(state, "deadline", it) },
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                PrimaryButton(
                    label = tr("Guardar meta", "Save goal"),
                    onClick = {
                        val draft = JSONObject(state.draft)
                        val amount = FlowAmount.parse(draft.text("target"))
                        val deadline = draft.text("deadline")
                        // A blank deadline is allowed; otherwise it has to be an ISO date.
                        val validDate = deadline.isBlank() || try {
                            LocalDate.parse(deadline)
                            true
                        } catch (_: DateTimeException) {
                            false
                        }
                        if (amount != null && amount.isFinite() && amount > 0.0 && validDate) {
                            val config = JSONObject()
                                .put("measure", draft.text("measure", "count"))
                                .put("target", amount)
                                .put("deadline", deadline.ifBlank { null } ?: JSONObject.NULL)
                                .put("source", "completed")
                                .put("period", draft.text("period", "quarter"))
                                .put("showInMetrics", true)
                                .apply { if (draft.text("measure") == "amount") put("targetAmount", amount) }
                            actions.update("flow", target.id, JSONObject().put("goalConfig", config))
                            closeFlowOptions(state)
                        } else {
                            state.notice = tr("Indica una meta y fecha válidas", "Enter a valid goal and date")
                        }
                    },
                    modifier = Modifier.padding(16.dp),
                    height = 48,
                )
            }
            FlowSheet.Rejected -> FlowRejections(model, state, actions)
            FlowSheet.StageDelete -> flow?.let { FlowStageDestination(model, state, actions, it) }
            FlowSheet.NextStep -> card?.let { FlowNextStep(model, state, actions, it) }
            FlowSheet.Record -> card?.let { target ->
                FlowField(
                    tr("", "What happened"),
                    state.editValue,
                    { state.editValue = it },
                    Modifier.padding(16.dp),
                )
                PrimaryButton(
                    label = tr("Guardar registro", "Save log"),
                    onClick = {
                        if (state.editValue.isNotBlank()) {
                            actions.command(
                                "event",
                                UUID.randomUUID().toString(),
                                "crm:addNote",
                                JSONObject().put("leadId", target.id).put("note", state.editValue),
                                JSONObject()
                                    .put("leadId", target.id)
                                    .put("note", state.editValue)
                                    .put("createdAt", System.currentTimeMillis())
                                    .put("eventType", "note_added"),
                            )
                            closeFlowOptions(state)
                        }
                    },
                    modifier = Modifier.padding(16.dp),
                    height = 48,
                )
            }
            FlowSheet.Task -> card?.let { target ->
                FlowSchedule(state, actions, target, { closeFlowOptions(state) })
            }
            FlowSheet.DraftTask -> {
                FlowSchedule(state, actions, null, { closeFlowOptions(state) })
            }
            FlowSheet.LinkTask -> card?.let { target ->
                FlowField(
                    tr("Buscar tareas", "Search tasks"),
                    state.editValue,
                    { state.editValue = it },
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    false,
                )
                val options = actions.linkableTasks().filter { state.editValue.isBlank() || it.second.contains(state.editValue, ignoreCase = true) }.take(60)
                if (options.isEmpty()) FlowEmpty(tr("No hay tareas sin tarjeta que coincidan.", "No unlinked tasks match."))
                options.forEach { (id, title) ->
                    OptionRow(
                        LibraryAction("", onClick = { actions.attachTask(target, id); closeFlowOptions(state) }, title = title),
                    )
                }
            }
            FlowSheet.Mirrors -> {
                val mirrors = actions.mirrors()
                if (mirrors.isEmpty()) FlowEmpty(tr("Cuando un flujo crea tareas, su proyecto espejo aparece aquí y en Tareas.", "When a flow creates tasks, its mirror project shows here and in Tasks."))
                mirrors.forEach { (flowId, name, count) ->
                    OptionRow(LibraryAction("account_tree", title = name, onClick = {
                        closeAndOpenMirror(actions, flowId, state)
                    }), trailing = count.toString())
                }
            }
            FlowSheet.PickFlow -> ActionTiles(
                model.flows.map { target ->
                    LibraryAction("view_kanban", title = target.name, onClick = {
                        state.open(target); closeFlowOptions(state)
                    }, selected = target.id == flow?.id)
                } + LibraryAction("grid_view", title = tr("Todos los flujos", "All flows"), onClick = {
                    state.page = FlowPage.Home; closeFlowOptions(state)
                }),
            )
            FlowSheet.EventEdit -> model.rows.firstOrNull { it.id == state.eventId }?.let { event ->
                FlowEventForm(event, state, actions, { closeFlowOptions(state) })
            }
            else -> Unit
        }
        Spacer(Modifier.height(16.dp))
    }
}

private fun closeAndOpenMirror(actions: FlowActions, id: String, state: FlowsState) {
    closeFlowOptions(state)
    actions.openMirror(id)
}
private fun moveCardsToStage(multi: Boolean, state: FlowsState, selected: Set<String>, model: FlowsModel, actions: FlowActions, stage: JSONObject) {
    if (!multi) {
        state.markUndo(selected.mapNotNull { model.row("card", it) })
        selected.forEach { actions.update("card", it, JSONObject().put("stage", stage.text(""))) }
    }
    closeFlowOptions(state)
}
private fun patchKind(kind: String, record: FlowRecord?, state: FlowsState, actions: FlowActions) = patchStage(record, state, actions, "kind", kind)
private fun applyEdit(state: FlowsState, selectedFlow: FlowRecord?, selectedCard: FlowRecord?, actions: FlowActions, flowView: ColumnScope) {
    try {
        // Flow and stage edits snapshot the flow, view and draft edits snapshot nothing, the rest the card.
        val undoRecord = when {
            state.editKey.startsWith("view:") || state.editKey.startsWith("draft:") -> null
            state.editKey.startsWith("flow:") || state.editKey.startsWith("stage:") -> selectedFlow
            else -> selectedCard
        }
        if (undoRecord != null && !state.editKey.startsWith("stage:")) state.markUndo(listOf(undoRecord))
        if (state.editKey.startsWith("view:")) {
            val parts = state.editKey.split(*charArrayOf())
            val groupIndex = parts[1].toInt()
            val conditionIndex = parts[2].toInt()
            val view = requireNotNull(state.view)
            state.view = view.copy(groups = view.groups.mapIndexed { changedGroupIndex, group ->
                if (changedGroupIndex != groupIndex) group
                else group.copy(conditions = group.conditions.mapIndexed { currentConditionIndex, condition ->
                if (currentConditionIndex == conditionIndex) condition.withValue(state.editValue) else condition
            })
        })
        } else if (state.editKey.startsWith("draft:")) {
            state.draft = JSONObject(state.draft).put(state.editKey.substringAfter(':'), state.editValue).toString()
            state.sheet = FlowSheet.NewCard
            return
        } else if (state.editKey.startsWith("flow:") && selectedFlow != null) {
            actions.update("flow", selectedFlow.id, JSONObject().put(state.editKey.substringAfter(':'), state.editValue))
        } else if (state.editKey.startsWith("stage:")) {
            val field = state.editKey.substringAfter(':')
            require(field != "name" || state.editValue.isNotBlank())
            val value = when {
                field == "wipLimit" && state.editValue.isBlank() -> JSONObject.NULL
                field !in listOf("probability", "wipLimit") -> state.editValue
                else -> state.editValue.toInt().also { require(it >= 0 && (field != "probability" || it <= 100)) }
            }
            patchStage(selectedFlow, state, actions, field, value)
        } else if (state.editKey.startsWith("checklist:") && selectedCard != null) {
            require(state.editValue.isNotBlank())
            val parts = state.editKey.split(*charArrayOf())
            val key = parts[1]
            val raw = selectedCard.list("customFields").firstOrNull { it.text("key") == key }?.text("value")
            val values = raw.orEmpty().let { if (it.isBlank()) JSONArray() else JSONArray(it) }.objects().toMutableList()
            if (parts[2] == "add") {
                values += JSONObject().put("", java.util.UUID.randomUUID().toString()).put("text", state.editValue.trim()).put("checked", false)
            } else {
                val index = parts[2].toInt()
                values[index] = values[index].merge(JSONObject().put("text", state.editValue.trim()))
            }
            actions.update("card", selectedCard.id, JSONObject().put("customFields", JSONArray(selectedCard.list("customFields").filterNot { it.text("key") == key } + JSONObject().put("key", key).put("value", JSONArray(values).toString()))))
        } else if (state.editKey == "custom:add" && selectedCard != null) {
            actions.update("card", selectedCard.id, JSONObject().put("customFields", JSONArray(selectedCard.list("customFields") + JSONObject().put("key", "" + java.util.UUID.randomUUID()).put("value", state.editValue))))
        } else if (state.editKey.startsWith("custom:") && selectedCard != null) {
            val key = state.editKey.substringAfter(':')
            val type = selectedFlow?.list("fields").orEmpty().find { it.text("key") == key }?.text("type")
            require(type !in setOf("number", "percent", "currency") || FlowAmount.parse(state.editValue) != null)
            if (type == "date" && state.editValue.isNotBlank()) {
                try {
                    LocalDate.parse(state.editValue.take(10))
                } catch (e: DateTimeParseException) {
                    throw IllegalArgumentException(e)
                }
            }
            val value = if (type in setOf("number", "percent", "currency")) FlowAmount.parse(state.editValue)?.let { amount -> FlowAmount.stored(amount).orEmpty() } ?: ""
            else state.editValue
            actions.update("card", selectedCard.id, JSONObject().put("customFields", JSONArray(selectedCard.list("customFields").filterNot { it.text("key") == key } + JSONObject().put("key", key).put("value", value))))
        } else if (selectedCard != null) {
            val value = when {
                state.editKey == "expectedRevenue" || state.editKey == "probability" -> {
                    val amount = requireNotNull(FlowAmount.parse(state.editValue))
                    require(!amount.isNaN() && !amount.isInfinite() && amount >= 0 && (state.editKey != "probability" || amount <= 100))
                    amount
                }
                state.editKey == "tags" -> state.editValue.split(',').map(String::trim).filter(String::isNotBlank).also {
                    require(it.size <= 12 && it.all { tag -> tag.length <= 80 })
                }.let { JSONArray(it) }
                state.editKey in FLOW_DATE_KEYS -> state.editValue.also {
                    if (it.isNotBlank()) require(flowDateMillis(it) != null)
                }
                else -> state.editValue
            }
            actions.update("card", selectedCard.id, JSONObject().put(state.editKey, value))
        }
        closeFlowOptions(state)
    } catch (_: IllegalArgumentException) {
        state.notice = tr("Revisa el valor antes de guardar", "Check the value before saving")
    }
}
private fun setDraftValue(state: FlowsState, key: String, value: Any) {
    state.draft = JSONObject(state.draft).put(key, value).toString()
}
private fun setDraftPeriod(value: String, state: FlowsState) = setDraftValue(state, "period", value)

/*
 * Draws a flow's filter options sheet and turns its choices into a saved view. Every control reads
 * and writes fields of the shared FlowsState, so the tab strip, the controls for each tab, the
 * save action and the count button all work on the same choices. The save action puts the value,
 * date, relation, urgency, stage and tag choices into one condition group and the origin choice
 * into a second group. It then stores the view, switches the page to View and closes the sheet.
 * The bottom button only closes the sheet, and its count is the size of what state.cards returns
 * for the current choices.
 */
// Filter options sheet: one tab per filter kind, the controls of the selected tab,
// an action that saves the filters as a view, and a button that shows the matching cards.
@Composable
private fun FlowFilterOptions(model: FlowsModel, state: FlowsState) {
    // The flow row is looked up by state.flowId and may be null. When it is null, the stage list
    // is empty, the currency symbol becomes an empty string and the "Over" preset is not shown.
    val flow = model.row("flow", state.flowId)
    // A tab's position is the index that both `when` blocks below switch on. Reordering or
    // inserting a tab means changing those branches as well.
    val tabs = listOf(
        tr("Etapa", "Stage"),
        tr("Cómo llegó", "How it arrived"),
        tr("Valor", "Value"),
        tr("Relaciones", "Relations"),
        tr("Fecha", "Date"),
        tr("Etiquetas", "Tags"),
        tr("Orden", "Sort"),
    )
    PillTabs(tabs = tabs, selected = state.filterTab, onSelect = { state.filterTab = it })
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top) {
        // Only tabs 0 to 5 have an explanatory note. The Sort tab at index 6 falls to null, so no
        // note text is drawn for it.
        val note = when (state.filterTab) {
            0 -> tr("En qué etapa está la tarjeta", "The stage the card is in")
            1 -> tr(
                "A mano, desde una nota, importada, por una automatización o convertida",
                "By hand, from a note, imported, by an automation or converted",
            )
            2 -> tr("Cuánto vale la tarjeta", "How much the card is worth")
            3 -> tr("Si tiene tareas o notas vinculadas y su próximo paso", "Whether it has linked tasks or notes and its next step")
            4 -> tr("La fecha de la tarjeta, entre dos días", "The card date, between two days")
            5 -> tr("Las etiquetas de la tarjeta", "The tags of the card")
            else -> null
        }
        if (note != null) {
            NText(
                note,
                12,
                localNotesPalette.current.ter,
                modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 8.dp),
            )
        }
        when (state.filterTab) {
            0 -> SettingsGroup(localNotesPalette.current.surface) {
                // Each stage row works as a toggle. Tapping the selected stage sets the filter
                // back to blank, and tapping another stage selects its id. A blank filter adds no
                // stage condition when the view is saved.
                flow?.list("stages")?.forEach { stage ->
                    val id = stage.text("id")
                    val label = stage.stageLabel
                    ChoiceRow(label, state.stageFilter == id) {
                        state.stageFilter = if (state.stageFilter == id) "" else id
                    }
                }
            }
            1 -> SettingsGroup(localNotesPalette.current.surface) {
                // This uses the same toggle pattern as stages: tapping the active origin clears
                // sourceFilter to blank.
                flowOrigins.forEach { origin ->
                    val label = flowOriginLabel(origin)
                    ChoiceRow(label, state.sourceFilter == origin) {
                        state.sourceFilter = if (state.sourceFilter == origin) "" else origin
                    }
                }
            }
            2 -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both bounds are stored as the raw text typed. Nothing is parsed here, and
                    // the save action only trims them before passing them on.
                    FlowField(tr("Mínimo", "Minimum"), state.minimum, { state.minimum = it }, Modifier.weight(1f), amount = FlowAmountVisual(flow?.let(::flowSymbol).orEmpty()))
                    FlowField(tr("Máximo", "Maximum"), state.maximum, { state.maximum = it }, Modifier.weight(1f), hint = tr("Sin límite", "No limit"), amount = FlowAmountVisual(flow?.let(::flowSymbol).orEmpty()))
                }
                SettingsGroup(localNotesPalette.current.surface) {
                    flow?.let {
                        // The preset label is 100,000 formatted by the flow's own amount
                        // formatting. Tapping it sets only the minimum and leaves any maximum as
                        // it was.
                        val over = tr("Más de", "Over") + " " + flowAmount(it, 100_000.0)
                        ChoiceRow(over) { state.minimum = "100000" }
                    }
                    // Setting both bounds to "0" makes the saved value condition between "0" and
                    // "0".
                    ChoiceRow(tr("Sin valor", "No value")) {
                        state.minimum = "0"; state.maximum = "0"
                    }
                    // This flag only decides which revenue field the value range is checked
                    // against when the view is saved.
                    ChoiceRow(tr("Ponderado", "Weighted"), state.weighted, toggle = true) {
                        state.weighted = !state.weighted
                    }
                }
            }
            3 -> {
                SettingsGroup(localNotesPalette.current.surface) {
                    // Choosing "any" later becomes an exists condition with no values, while
                    // "task" or "note" becomes an equality check on the relation.
                    listOf(
                        "any" to tr("Con relaciones", "Has relations"),
                        "task" to tr("Con tareas", "With tasks"),
                        "note" to tr("Con notas", "With notes"),
                    ).forEach { (value, label) ->
                        ChoiceRow(label, state.relation == value) {
                            state.relation = if (state.relation == value) "" else value
                        }
                    }
                }
                SettingsGroup(localNotesPalette.current.surface) {
                    // The chosen urgency is saved as an equality condition on the "activity"
                    // field.
                    listOf(
                        "overdue" to tr("Vencidos", "Overdue"),
                        "today" to tr("Para hoy", "Due today"),
                        "none" to tr("Sin siguiente paso", "No next step"),
                    ).forEach { (value, label) ->
                        ChoiceRow(label, state.urgency == value, leadingIcon = "event_upcoming") {
                            state.urgency = if (state.urgency == value) "" else value
                        }
                    }
                }
            }
            4 -> {
                SettingsGroup(localNotesPalette.current.surface) {
                    // Unlike the other rows, this choice is not a toggle: tapping the selected
                    // field keeps it. It only picks which date the From/Until range applies to.
                    listOf("expectedCloseDate", "generatedAt", "createdAt").forEach { value ->
                        val label = flowFieldLabel(value)
                        ChoiceRow(label, state.dateField == value) { state.dateField = value }
                    }
                }
                // The dates are kept as typed. No check of the date format happens here.
                FlowField(tr("Desde AAAA-MM-DD", "From YYYY-MM-DD"), state.dateFrom, { state.dateFrom = it })
                FlowField(tr("Hasta AAAA-MM-DD", "Until YYYY-MM-DD"), state.dateTo, { state.dateTo = it })
            }
            5 -> FlowField(tr("Etiqueta", "Tag"), state.tagFilter, { state.tagFilter = it })
            // The sort choice is stored in state.sort only. The save action builds no condition
            // from it.
            6 -> SettingsGroup(localNotesPalette.current.surface) {
                listOf(
                    "manual" to ("Manual" to "Manual"),
                    "recent" to ("Reciente" to "Recent"),
                    "name" to ("Nombre" to "Name"),
                    "value" to ("Valor" to "Value"),
                    "generated" to ("Generación" to "Generated"),
                ).forEach { (value, label) ->
                    ChoiceRow(tr(label.first, label.second), state.sort == value) { state.sort = value }
                }
            }
        }
        TextAction({
            // Turn the chosen filters into a saved view and open it
            val conditions = mutableListOf<FlowCondition>()
            // The field key is "number:" followed by the revenue field name. For example, with
            // weighted on, the key is "number:weightedExpectedRevenue".
            val valueField = if (state.weighted) "number:weightedExpectedRevenue" else "number:expectedRevenue"
            // Either bound may be blank. For example, a minimum of "500" and an empty maximum give
            // the values ["500", ""].
            if (state.minimum.isNotBlank() || state.maximum.isNotBlank()) {
                conditions += FlowCondition(valueField, "between", listOf(state.minimum.trim(), state.maximum.trim()))
            }
            if (state.dateFrom.isNotBlank() || state.dateTo.isNotBlank()) {
                // The field key joins "date:" with the chosen date field. For example, createdAt
                // gives "date:createdAt", with the trimmed From and Until texts as the two values.
                conditions += FlowCondition("date:" + state.dateField, "between", listOf(state.dateFrom.trim(), state.dateTo.trim()))
            }
            if (state.relation.isNotBlank()) {
                conditions += if (state.relation == "any") {
                    FlowCondition("relation", "exists", emptyList())
                } else {
                    FlowCondition("relation", "eq", listOf(state.relation))
                }
            }
            if (state.urgency.isNotBlank()) {
                conditions += FlowCondition("activity", "eq", listOf(state.urgency))
            }
            if (state.stageFilter.isNotBlank()) {
                conditions += FlowCondition("stage", "eq", listOf(state.stageFilter))
            }
            if (state.tagFilter.isNotBlank()) {
                conditions += FlowCondition("tag", "contains", listOf(state.tagFilter.trim()))
            }
            // A new random id is made on every save, so saving the same filters twice produces two
            // distinct views.
            val id = UUID.randomUUID().toString()
            // A missing flow id is stored as an empty string rather than null.
            val flowId = state.flowId ?: ""
            // The origin filter matches either the source or the origin field
            val sourceGroups = if (state.sourceFilter.isBlank()) {
                emptyList()
            } else {
                listOf(
                    FlowFilterGroup(
                        false,
                        listOf(
                            FlowCondition("source", "eq", listOf(state.sourceFilter)),
                            FlowCondition("origin", "eq", listOf(state.sourceFilter)),
                        ),
                    )
                )
            }
            // The main group uses FlowFilterGroup's defaults and holds every non-origin condition,
            // and the origin group is appended after it. With nothing chosen, the view still has
            // one group, with an empty condition list.
            state.view = FlowSavedView(id, "", flowId, groups = listOf(FlowFilterGroup(conditions = conditions)) + sourceGroups)
            // Switching the page to View and closing the sheet shows the newly built view right
            // away.
            state.page = FlowPage.View
            state.sheet = FlowSheet.None
        }, horizontal = PaddingValues(horizontal = 4.dp)) {
            Text(tr("Guardar como vista", "Save as view"))
        }
        HorizontalDivider(color = localNotesPalette.current.alt)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
            // The count is recomputed from the current state on each recomposition. Tapping the
            // button closes the sheet without saving a view.
            PrimaryButton(
                text = tr("Ver", "View") + " " + state.cards(model, flow).size + " " + tr("tarjetas", "cards"),
                onClick = { state.sheet = FlowSheet.None },
                height = 48,
            )
        }
    }
}

/*
 * Renders a schedule form whose fields are read from and written back into the JSON string in
 * state.draft. Edits go through a local set helper, and pressing Schedule validates the stored
 * title and due text before either scheduling for the record or returning to the new-card sheet.
 */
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

/*
 * Builds the action sheet for one activity on a flow card and turns each choice into a FlowActions
 * call or a FlowsState change. Which entries appear depends on whether the event is a lead task
 * and whether its type is "event". Commands go through actions.command with a "crm:" prefix and a
 * JSON payload, and every handler except Edit then calls close.
 */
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

/*
 * Renders an edit form for one flow record and sends the edits as a CRM update command. The
 * description is held in s.editValue, while the due date and activity type are kept as JSON text
 * in s.draft and rewritten on every change. On save, the due text is turned into an ISO instant.
 * The command name, payload shape and id key all depend on whether the record is an event, a lead
 * task or another activity.
 */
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

/*
 * Builds the action sheet for one flow card, with a short primary group (open, schedule) and a
 * larger manage group. Each action either changes FlowsState (drafts, sheet steps, clipboard, undo
 * marks) or hands off to FlowActions. Most actions then call close() to dismiss the sheet, but
 * schedule, rename and the two move actions only change state and leave it open. Duplicate, paste
 * and delete record an undo mark before acting, so the change can later be reverted.
 */
@Composable
private fun FlowCardActions(model: FlowsModel, state: FlowsState, actions: FlowActions, card: FlowRecord, close: () -> Unit) {
    // A card's flowId may match either a flow's id or its "_id" text field. If neither matches,
    // this falls back to the row for the state's current flow, which can still be null.
    val flow = model.flows.firstOrNull { it.id == card.flowId || it.text("_id") == card.flowId } ?: model.row("flow", state.flowId)
    // Pins live in one JSON object string under "pins", keyed by card id. A missing preference
    // parses as "{}", so optBoolean returns false.
    val pinned = JSONObject(model.preferences["pins"] ?: "{}").optBoolean(card.id)
    val entries = listOf(
        cardAction("open_in_new", "Abrir", "Open", Verb.Open) { state.openCard(card); actions.context(card); close() },
        cardAction("add_task", "Programar actividad", "Schedule activity") { state.draft = "{}"; state.step(FlowSheet.Task) },
    )
    // listOfNotNull drops the null produced when Paste is not offered, so the manage group just
    // gets shorter.
    val manage = listOfNotNull(
        cardAction("edit", "Renombrar", "Rename", Verb.Rename) { renameCard(state, card) },
        cardAction("swap_horiz", "Mover a etapa", "Move to stage", Verb.Move) { state.step(FlowSheet.SelectStage) },
        cardAction("drive_file_move", "Mover", "Move", Verb.Move) { state.step(FlowSheet.Move) },
        cardAction("push_pin", if (pinned) "Desfijar" else "Fijar", if (pinned) "Unpin" else "Pin", Verb.Pin) { togglePin(model, pinned, card, actions, close) },
        cardAction("content_copy", "Duplicar", "Duplicate", Verb.Duplicate) {
            // An empty created batch is started first, and the callback then adds the id the
            // duplicate call reports for the new card.
            state.markUndo(emptyList(), created = true)
            actions.duplicateCard(card, card.flowId, null) { id ->
                state.markCreated(id)
            }
            close()
        },
        cardAction("content_cut", "Cortar", "Cut", Verb.Cut) { cutCard(state, card, close) },
        cardAction("file_copy", "Copiar", "Copy", Verb.Copy) { copyCard(state, card, close) },
        // Paste is offered only when something was cut or copied and the card's flow is known.
        if (state.clipboard.isNotEmpty() && flow != null) {
            cardAction("content_paste", "Pegar", "Paste", Verb.Paste) { pasteCard(model, state, actions, flow, card, close) }
        } else null,
        cardAction("link", "Copiar enlace", "Copy link", Verb.CopyLink) { actions.copy(flowCardLink(card)); close() },
        cardAction("download", "Exportar", "Export", Verb.Export) { actions.export(card.name, FlowCsv.export(listOf(card))); close() },
        cardAction("delete", "Eliminar", "Delete", Verb.Delete) { trashCard(state, card, actions, close) },
    )
    // On the flow page, the card is drawn again at its on-screen bounds so it stays visible above the sheet's scrim.
    val spotlight = if (state.cardSpotlight && state.page == FlowPage.Flow && flow != null) {
        // Even when the page and flow conditions hold, a null cardSpot means no spotlight is
        // drawn.
        state.cardSpot?.let { SheetSpotlight(bounds = it, content = { FlowLaneCard(model, flow, card, focus = false, modifier = Modifier.fillMaxSize()) }) }
    } else null
    ActionSheet(card.name, flowCardSummary(model, flow, card), close, entries, manage, spotlight = spotlight)
}

/*
 * Builds the actions offered for a flow card, plus a one-line card summary. Each action helper
 * changes FlowsState or calls FlowActions, then calls done last. Cut and copy share a one-id
 * clipboard that pasteCards reads later, together with the cut flag.
 */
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
        source.list("stages")?.firstOrNull { it.text("id") == card.text("stage") }?.stageLabel
    }
    // Money appears only when flowType is "cierre"; a null flow gives neither stage nor money.
    val money = flow.takeIf { it?.text("flowType") == "cierre" }?.let {
        flowMoney(card.number("expectedRevenue"), cardCurrency(card, it), it.text("currencySymbolPosition", "prefix"))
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

/*
 * Edits, displays and submits the draft card held in FlowsState as a JSON string. Edit helpers
 * rewrite the draft on each change and clear the message. editField chooses a file picker, a dock
 * panel or the keyboard according to the property kind. createCard validates the draft, folds
 * "__custom:" keys into a customFields array, normalizes fields and sends it, and the submitting
 * flag guards it until the create callback runs.
 */
// Writes one field into the draft JSON; a blank value removes the field.
private fun FlowsState.setDraftField(message: MutableState<String>, key: String, value: String) {
    message.value = ""
    val card = JSONObject(draft)
    if (value.isBlank()) card.remove(key) else card.put(key, value)
    draft = card.toString()
}

/**
 * Returns null for a missing or blank value. Revenue is formatted as money, dates go through
 * flowDate and files show their stored name. If any of that formatting fails, the raw text is
 * returned.
 */
private fun JSONObject.shownValue(record: FlowRecord, property: CardProperty): String? {
    val raw = text(property.key)?.takeIf { it.isNotBlank() } ?: return null
    if (property.key == "expectedRevenue") {
        FlowAmount.parse(raw)?.let { amount ->
            flowMoney(
                amount,
                flowCurrency(record),
                record.text("currencySymbolPosition", "prefix"),
                false,
            )?.let { return it }
        }
    } else if (property.kind == "date") {
        return flowDate(raw, true)
    } else if (property.kind == "file") {
        flowStoredFile(raw)?.text("name")?.let { return it }
    }
    return raw
}

private fun editField(
    dock: KeyboardDockState,
    actions: FlowActions,
    message: MutableState<String>,
    text: MutableState<String?>,
    property: CardProperty,
) {
    message.value = ""
    // For file fields, pickFieldFile gets the key after the first ':'. Choice and date fields
    // clear text and open a dock panel named by the key. Any other kind sets text to the key, so
    // the keyboard edits that field.
    when (property.kind) {
        "file" -> actions.pickFieldFile(null, property.key.substringAfter(':'))
        "choice", "date" -> {
            text.value = null
            dock.openPanel(property.key)
        }
        else -> {
            text.value = property.key
            dock.showKeyboard()
        }
    }
}

internal fun FlowsState.clearOrPark(text: MutableState<String?>) {
    // While a field is being edited, this only ends that edit. The card is parked only when no
    // edit is active.
    if (text.value != null) text.value = null else parkCard()
}

internal fun FlowsState.createCard(
    record: FlowRecord,
    stages: List<JSONObject>,
    actions: FlowActions,
    message: MutableState<String>,
) {
    // Blocks a second create while one request is pending.
    if (submitting) return
    val card = JSONObject(draft).put("flowId", record.id)
    card.remove("__stageChosen")
    // A blank value counts as "0", so revenue is optional but must parse as a finite, non-negative
    // amount.
    val amount = FlowAmount.parse(card.text("expectedRevenue").ifBlank { "0" })
    if (card.text("name").isBlank() || amount == null || amount < 0 || !amount.isFinite()) {
        message.value = tr("Revisa el nombre y el valor", "Check the name and value")
        return
    }
    // "__custom:budget" becomes {"key":"budget","value":...}. For a number, percent or currency
    // field, the value is FlowAmount.stored, or the raw text if it does not parse.
    val customKeys = card.keys().asSequence().filter { it.startsWith("__custom:") }.toList()
    if (customKeys.isNotEmpty()) {
        // Numeric custom fields are stored in their normalized form.
        val customFields = customKeys.map { prefixed ->
            val key = prefixed.substringAfter(':')
            val kind = record.list("fields").firstOrNull { it.text("key") == key }?.let { it.text("type") }
            val rawValue = card.text(prefixed)
            val value = if (kind in setOf("number", "percent", "currency")) {
                FlowAmount.parse(rawValue)?.let(FlowAmount::stored) ?: rawValue
            } else {
                rawValue
            }
            JSONObject().put("key", key).put("value", value)
        }
        card.put("customFields", JSONArray(customFields))
    }
    // These keys are removed before cardErrors runs, so validation only sees the folded
    // customFields array.
    customKeys.forEach(card::remove)
    val errors = cardErrors(record, card)
    if (errors.isNotEmpty()) {
        message.value = errors.joinToString(". ")
        return
    }
    card.put("expectedRevenue", amount)
    // With no chosen stage, the first stage's id is used. An empty stage list puts null.
    if (!card.has("stage")) card.put("stage", stages.firstOrNull()?.text("id"))
    if (card.has("tags")) {
        // Splits on commas and drops blanks, so "a, b,,c" becomes ["a","b","c"].
        card.put("tags", JSONArray(card.text("tags").split(',').map(String::trim).filter(String::isNotEmpty)))
    }
    submitting = true
    // Only this callback resets submitting. It stores the returned id and closes the sheet.
    actions.create("card", card) {
        cardId = it
        submitting = false
        sheet = FlowSheet.None
    }
}

/*
 * Builds the option rows and dock content for the flow card composer. Picking an option writes
 * into the shared draft MutableState values through flowCardEdit, flowCardSet or flowCardSetDraft,
 * then usually calls showKeyboard so typing can resume after the choice. The dock content builds
 * its subtitle and property chips from the draft JSON. It then wires the ComposerCard callbacks
 * for staging, parking and creating to FlowsState, and hands the option list and body to
 * flowCardOptionsSection and flowCardBody.
 */
@Composable
private fun flowCardPropertyChoices(
    picker: List<CardProperty>,
    chosen: Set<String>,
    keyboard: KeyboardDockState,
    actions: FlowActions,
    activeStage: JSONObject,
    activeCard: FlowRecord,
    cardTitle: MutableState<String>,
    flowDraft: MutableState<String?>,
) {
    // Keys already in chosen are filtered out, so a property that is already set is not offered
    // again. The row title shows the property's current value from flowCardShown and falls back to
    // its label when that returns null.
    for (p in picker.filter { it.key !in chosen }) {
        ChoiceRow(
            title = activeStage.shownValue(activeCard, p) ?: p.label,
            icon = p.icon,
        ) {
            editField(keyboard, actions, cardTitle, flowDraft, p)
        }
    }
}

@Composable
private fun flowCardDateChoices(
    todayDate: LocalDate,
    property: CardProperty,
    keyboard: KeyboardDockState,
    current: String?,
    flows: FlowsState,
    flowDraft: MutableState<String>,
    dateDraft: MutableState<String?>,
) {
    // Every date is derived from the todayDate argument, not from the clock. For example, on day
    // 15 of a 30-day month, "End of month" resolves to day 30. On the last day of a month, "Today"
    // and "End of month" give the same date.
    val options = listOf(
        tr("Hoy", "Today") to todayDate,
        tr("Mañana", "Tomorrow") to todayDate.plusDays(1),
        tr("En una semana", "In a week") to todayDate.plusWeeks(1),
        tr("Fin de mes", "End of month") to todayDate.withDayOfMonth(todayDate.lengthOfMonth()),
    )
    for ((label, day) in options) {
        // Selection compares current with LocalDate.toString(), which is ISO yyyy-MM-dd. A stored
        // value in any other format never highlights a row.
        ChoiceRow(
            title = "$label · ${flowDate(day.toString(), true)}",
            selected = current == day.toString(),
            icon = "event",
        ) {
            // The ISO string is stored as the value, so later reads of this property get the same
            // yyyy-MM-dd text used for matching above.
            flows.setDraftField(flowDraft, property.key, day.toString())
            keyboard.showKeyboard()
        }
    }
    // Unlike the preset rows, this row writes no value to flows. It only gives dateDraft the
    // property key before the keyboard opens.
    ChoiceRow(tr("Escribir fecha", "Type a date"), icon = "keyboard") {
        dateDraft.value = property.key; keyboard.showKeyboard()
    }
}

// Sets the chosen value on the property and brings the keyboard back.
private fun flowCardSelectValue(
    property: CardProperty,
    value: String,
    keyboard: KeyboardDockState,
    flows: FlowsState,
    flowDraft: MutableState<String>,
) {
    // This uses the same path as the preset date rows: the value goes into the draft through
    // flowCardSet before the keyboard returns.
    flows.setDraftField(flowDraft, property.key, value)
    keyboard.showKeyboard()
}

@Composable
private fun ColumnScope.flowCardDockContent(
    title: String,
    activeCard: FlowRecord,
    activeStage: JSONObject?,
    keyboard: KeyboardDockState,
    flows: FlowsState,
    cardProperties: List<CardProperty>,
    stageValue: MutableState<String?>,
    draftValues: JSONObject,
    actions: FlowActions,
    flowDraft: MutableState<String>,
    palette: NotesPalette,
    stages: List<JSONObject>,
    chosen: Set<String>,
    titleFocus: FocusRequester,
    propertyFocus: FocusRequester,
) {
    // When activeStage is null, the subtitle still ends with the separator followed by an empty
    // stage label.
    val subtitle = "${activeCard.name} · ${activeStage?.stageLabel ?: ""}"
    // Visibility depends on the draft values, so a property appears as a chip once flowCardShown
    // finds something for it in draftValues.
    val shownProperties = cardProperties.filter { draftValues.shownValue(activeCard, it) != null }
    // No property row when nothing is shown and there is no pending next step.
    val propertyChoices: (@Composable RowScope.() -> Unit)? =
        if (shownProperties.isEmpty() && !draftValues.has("__nextStep")) null else {
            {
                // weight(1f) lets the chips take the width left over in the composer row and wrap
                // onto new lines.
                FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    flowCardPropertyRow(
                        shownProperties, draftValues, keyboard, actions, flows, activeCard, flowDraft, stageValue,
                    )
                }
            }
        }
    // onStage clears stageValue before opening the "stage" panel, so the panel opens with no
    // earlier stage pick.
    ComposerCard(
        title = title,
        subtitle = subtitle,
        onStage = { stageValue.value = null; keyboard.openPanel("stage") },
        onPark = { flows.parkCard() },
        stageSymbol = "view_kanban",
        propertyChoices = propertyChoices,
        dockPages = {
            KeyboardAccessoryBar(
                label = tr("Propiedades de la tarjeta", "Card properties"),
                background = palette.raised,
                topLine = palette.alt,
                fixed = {
                    AccessoryButton(
                        icon = "arrow_upward",
                        label = if (flows.submitting) tr("Guardando", "Saving") else tr("Crear tarjeta", "Create card"),
                        color = palette.primary,
                    ) { flows.createCard(activeCard, stages, actions, flowDraft) }
                },
            ) {
                flowCardAccessoryBar(
                    cardProperties, draftValues, flows, keyboard, chosen, actions, stageValue, flowDraft,
                )
            }
        },
    ) {
        // The card body receives the same draft, flows and focus requesters as the dock, so edits
        // in either place act on one shared state.
        flowCardContent(
            draftValues, titleFocus, palette, flows, activeCard, stages, actions, cardProperties, flowDraft,
            stageValue, propertyFocus,
        )
    }
}

/*
 * Renders a flow card's property controls: a flow row of chips for property values plus a
 * next-step chip, and a row of accessory buttons that open property editors, the next-step sheet
 * or an overflow panel. Both rows share the selection state and the keyboard dock, so a property
 * counts as active when the selected card panel or the dock panel equals its key. Taps on chips
 * and buttons go through edit, and tapping an already active button instead closes the selection
 * and brings back the keyboard. The pending next step is stored as a "__nextStep" object inside
 * the draft JSON.
 */
/**
 * Panel id for the overflow panel. openMorePanel opens it on the dock, and the more button
 * compares dock.panel against it to show itself as active.
 */
private const val CARD_PANEL_MORE = "more"

@Composable
private fun FlowRowScope.flowCardPropertyRow(
    properties: List<CardProperty>,
    values: JSONObject,
    dock: KeyboardDockState,
    actions: FlowActions,
    flowState: FlowsState,
    record: FlowRecord,
    draftState: MutableState<String>,
    selectedState: MutableState<String?>
) {
    // Each chip's label comes from shown and is empty when that returns null. Removing a chip sets
    // the property's key to an empty string through set rather than deleting the key.
    properties.forEach { property ->
        PropertyChip(
            label = values.shownValue(record, property) ?: "",
            iconKey = property.icon,
            onClick = remember(dock, actions, property) {
                { editPropertyCard(property, dock, actions, draftState, selectedState) }
            },
            onRemove = remember(flowState, property) {
                { flowState.setDraftField(draftState, property.key, "") }
            },
            active = selectedState.value == property.key ||
                dock.panel == property.key
        )
    }
    // Chip for the pending next step stored in the draft
    val next = values.optJSONObject("__nextStep")
    // The chip is drawn only when the values hold a "__nextStep" object, and a blank title falls
    // back to the localized "Next step" text.
    if (next != null) {
        PropertyChip(
            label = text(next, "title").ifBlank { tr("Siguiente paso", "Next step") },
            iconKey = "event_upcoming",
            onClick = remember(flowState) {
                { flowState.sheet = FlowSheet.DraftTask }
            },
            onRemove = remember(flowState) {
                {
                    // Reparses flowState.draft rather than reusing values, so the removal applies
                    // to the current draft string, which is then written back whole.
                    val updatedDraft = JSONObject(flowState.draft)
                        .apply { remove("__nextStep") }
                    flowState.draft = updatedDraft.toString()
                }
            }
        )
    }
}

private fun editPropertyCard(
    property: CardProperty,
    dock: KeyboardDockState,
    actions: FlowActions,
    draftState: MutableState<String>,
    selectedState: MutableState<String?>
) {
    editField(dock, actions, draftState, selectedState, property)
}

@Composable
private fun RowScope.flowCardAccessoryBar(
    properties: List<CardProperty>,
    values: JSONObject,
    flowState: FlowsState,
    dock: KeyboardDockState,
    rowKeys: Set<String>,
    actions: FlowActions,
    selectedState: MutableState<String?>,
    draftState: MutableState<String>
) {
    // Only properties whose key is in rowKeys get their own button; all others are reached through
    // the more button.
    properties.filter { it.key in rowKeys }.forEach { prop ->
        AccessoryButton(
            icon = prop.icon,
            label = prop.label,
            active = selectedState.value == prop.key ||
                dock.panel == prop.key,
            pinned = !text(values, prop.key).isBlank(),
            onClick = remember(prop, dock, actions) {
                { togglePropertyCard(prop, dock, selectedState, actions, draftState) }
            }
        )
    }
    // Opens the DraftTask sheet, just like tapping the next-step chip.
    AccessoryButton(
        icon = "event_upcoming",
        label = tr("Siguiente paso", "Next step"),
        pinned = values.has("__nextStep"),
        onClick = remember(flowState) {
            { flowState.sheet = FlowSheet.DraftTask }
        }
    )
    // Marked as having a value when any property outside the row is filled in
    AccessoryButton(
        icon = "more_horiz",
        label = tr("Más propiedades", "More properties"),
        active = dock.panel == CARD_PANEL_MORE,
        pinned = properties.any {
            // Example: with rowKeys {"due"} and "tags" filled in, the more button is marked even
            // when "due" is blank.
            it.key !in rowKeys && !text(values, it.key).isBlank()
        },
        onClick = remember(dock) {
            { openMorePanel(dock, selectedState) }
        }
    )
}

private fun togglePropertyCard(
    property: CardProperty,
    dock: KeyboardDockState,
    selectedState: MutableState<String?>,
    actions: FlowActions,
    draftState: MutableState<String>
) {
    // Uses the same active test as the chips, so a second tap on an active property clears the
    // selection and shows the keyboard instead of reopening the editor.
    if (selectedState.value == property.key || dock.panel == property.key) {
        selectedState.value = null
        dock.showKeyboard()
    } else {
        editField(dock, actions, draftState, selectedState, property)
    }
}

private fun openMorePanel(
    dock: KeyboardDockState,
    selectedState: MutableState<String?>
) {
    // Clears the selected property first, so no property button stays active while the more panel
    // is open.
    selectedState.value = null
    dock.openPanel(CARD_PANEL_MORE)
}

/*
 * Drives the quick new-flow panel. Picking a preset stores its index in FlowsState and clears the
 * error. Creating checks the typed name, builds a JSON config from the preset and sends it through
 * FlowActions. The shared submitting flag blocks a second create until the success callback clears
 * it.
 */
private fun flowQuickNewPick(state: FlowsState, error: MutableState<String>, preset: FlowPreset) {
    error.value = ""
    // indexOf gives -1 when the preset is not in flowPresets.
    state.preset = flowPresets.indexOf(preset)
}

// Writes the typed flow name and clears the error shown under it.
private fun flowQuickNewNameChanged(state: FlowsState, error: MutableState<String>, name: String) {
    error.value = ""
    state.newFlowName = name
}

// Builds the new flow's config from the preset and submits it; on success the created flow is opened.
private fun flowQuickNewCreate(
    state: FlowsState,
    actions: FlowActions,
    error: MutableState<String>,
    preset: FlowPreset,
    selectedPreset: FlowPreset,
) {
    // Repeated taps while a request is pending are ignored.
    if (state.submitting) return
    val name = state.newFlowName.trim()
    if (name.isEmpty()) {
        error.value = tr("Escribe el nombre del flujo", "Enter the flow name")
        return
    }
    val config =
        JSONObject()
            .put("name", name)
            .put("flowType", preset.flowType)
            .put("stages", JSONArray(preset.stages.map { stage(it) }))
            .put("fields", JSONArray(presetFields(preset.id)))
            .let { flowConfigPatch(it) }
            .put("timezone", ZoneId.systemDefault().id)
    // Any trackingStatus that flowConfigPatch added is dropped before sending.
    config.remove("trackingStatus")
    if (preset.id.isNotBlank()) config.put("presetId", preset.id)
    state.submitting = true
    actions.create("flow", config) { id ->
        state.submitting = false
        state.newFlowName = ""
        // The selection falls back to selectedPreset, not the preset that was just used.
        state.preset = flowPresets.indexOf(selectedPreset)
        state.flowId = id
        state.page = FlowPage.Flow
        state.addCard(id)
    }
}

// Picks a preset and brings up the keyboard for entering the flow name.
private fun flowQuickNewPickAndType(
    preset: FlowPreset,
    dock: KeyboardDockState,
    state: FlowsState,
    error: MutableState<String>,
) {
    // The error is cleared before the keyboard appears.
    flowQuickNewPick(state, error, preset)
    dock.showKeyboard()
}

/*
 * Renders the card for creating a flow from a preset, as a composable extension on ColumnScope. It
 * keeps no state of its own: the chosen preset arrives as a parameter, and the typed name,
 * submitting flag and open sheet live in flowsState. Error text lives in errorState. Tile taps go
 * to flowQuickNewSelectPreset and name edits go to flowQuickNewNameChanged. The create button and
 * the keyboard Done action both call flowQuickNewCreate with identical arguments, so either path
 * submits the same way.
 */
// Builds the quick-new-flow sheet: its preset tiles, create button, and name field.
@Composable
private fun ColumnScope.flowQuickNewDockContent(
    preset: FlowPreset,
    label: String,
    keyboardDock: KeyboardDockState,
    flowsState: FlowsState,
    presets: List<FlowPreset>,
    errorState: MutableState<String>,
    palette: NotesPalette,
    actions: FlowActions,
    draftPreset: FlowPreset,
    nameFocusRequester: FocusRequester,
) {
    // Opening the card asks keyboardDock for the "start" panel. Closing it sets flowsState.sheet
    // to FlowSheet.None, which is the only way this code dismisses the sheet.
    ComposerCard(
        icon = preset.icon,
        title = preset.label,
        closeDescription = label,
        onOpen = { keyboardDock.openPanel("start") },
        onClose = { flowsState.sheet = FlowSheet.None },
        content = {
            // The tiles take only the room they need, so the name field and the create button
            // below them keep theirs.
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Presets are laid out three per row. Seven presets give rows of 3, 3 and 1, and
                // the lone tile's weight(1f) makes it span the whole last row.
                presets.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A tile is marked selected when it equals the preset passed in. Tapping
                        // one only reports the choice; the highlight moves once the caller passes
                        // a new preset.
                        row.forEach { item ->
                            FlowStartTile(
                                preset = item,
                                selected = item == preset,
                                pick = {
                                    flowQuickNewPick(flowsState, errorState, item)
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        },
        lockedOpen = true,
        body = {
            KeyboardAccessoryBar(
                label = tr("Crear el flujo", "Create the flow"),
                background = palette.raised,
                topLine = palette.alt,
                fixed = {
                    AccessoryButton(
                        "arrow_upward",
                        if (flowsState.submitting) {
                            // Only the button label depends on flowsState.submitting; the click
                            // handler is the same in both states.
                            tr("Guardando", "Saving")
                        } else {
                            // This is the idle label, shown whenever submitting is false.
                            tr("Crear flujo", "Create flow")
                        },
                        Modifier.testTag("flow-new-create"),
                        color = palette.primary,
                        onClick = {
                            flowQuickNewCreate(flowsState, actions, errorState, preset, draftPreset)
                        },
                    )
                },
            ) {
                // The hint is capped at one line, so longer text is truncated inside the accessory
                // bar.
                NText(
                    tr(
                        "Etapas y campos se cambian despu\u00e9s.",
                        "Stages and fields can be changed later.",
                    ),
                    color = palette.ter,
                    fontSize = 13,
                    modifier = Modifier.padding(start = 12.dp),
                    maxLines = 1,
                )
            }
        },
        footer = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field is controlled: it shows flowsState.newFlowName, so a keystroke appears
                // only after flowQuickNewNameChanged writes it back to that state. Although
                // singleLine is false, ImeAction.Done routes the keyboard action to create rather
                // than to a newline, and the field grows to at most two lines.
                BasicTextField(
                    value = flowsState.newFlowName,
                    onValueChange = { text ->
                        flowQuickNewNameChanged(flowsState, errorState, text)
                    },
                    textStyle = TextStyle(
                        color = palette.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = skinSans,
                    ),
                    cursorBrush = SolidColor(palette.primary),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        flowQuickNewCreate(flowsState, actions, errorState, preset, draftPreset)
                    }),
                    singleLine = false,
                    maxLines = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(nameFocusRequester)
                        .testTag("flow-new-name")
                        .semantics {
                            // The field gets the same label as its placeholder, so screen readers
                            // still announce it after the placeholder is gone.
                            contentDescription = tr("Nombre del flujo", "Flow name")
                        },
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder shows only while the name is exactly empty. A single
                            // space hides it.
                            if (flowsState.newFlowName.isEmpty()) {
                                // The placeholder copies the field's size and weight so the hint
                                // sits where the typed text will appear.
                                NText(
                                    tr("Nombre del flujo", "Flow name"),
                                    color = palette.ter,
                                    fontSize = 16,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                            // inner() draws the editable text and cursor. It is drawn after the
                            // placeholder so it sits on top of it in the Box; leaving it out would
                            // make the field invisible.
                            inner()
                        }
                    },
                )
                // The error row is left out when the text is empty or whitespace. The error is
                // read through flowQuickNewError for both this check and the display below.
                if (errorState.value.isNotBlank()) {
                    // The error appears under the name field in the palette's error color.
                    NText(
                        text = errorState.value,
                        color = palette.err,
                        fontSize = 13,
                    )
                }
            }
        },
    )
}

/*
 * Renders one selectable tile for a flow preset: a miniature preview with one column per stage,
 * then the preset's label. The caller owns the selection state and passes it in, and pick runs
 * when the tile is tapped. The tile presents itself to accessibility services and tests as a
 * single radio option.
 */
/**
 * Stateless, so the selected highlight changes only when the caller recomposes with a new selected
 * value after pick.
 */
@Composable
private fun FlowStartTile(
    preset: FlowPreset,
    selected: Boolean,
    modifier: Modifier,
    pick: () -> Unit,
) {
    val c = localNotesPalette.current
    LibraryCard(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = preset.label, onClick = pick)
            .testTag("flow-start-${preset.id.ifEmpty { "blank" }}")
            .semantics(mergeDescendants = true) {
                contentDescription = preset.label
                // The receiver is required because the selected parameter shadows the semantics
                // property of the same name.
                this.selected = selected
                // The radio role with the selected flag lets screen readers announce the tile as
                // one choice among several.
                role = Role.RadioButton
            },
        padding = 12,
        selected = selected,
    ) {
        // The preview height is fixed at 34dp, and each stage column gets equal weight, so any
        // number of stages fits the tile's width.
        Row(
            Modifier.fillMaxWidth().height(34.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One miniature column per stage: a colored header bar followed by placeholder lines.
            preset.stages.forEachIndexed { index, stage ->
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.edge)
                        .padding(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(flowStageColor(com.alrerix.android.flows.stage(stage), index)),
                    )
                    // The placeholder line count cycles every five stages: for example, index 1
                    // draws 3 lines and index 6 draws 3 again.
                    repeat(listOf(2, 3, 1, 2, 1)[index % 5]) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(5.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(c.raised),
                        )
                    }
                }
            }
        }
        // The label is cut to one line, so long preset names do not change the tile's height.
        NText(
            preset.label,
            size = 13,
            color = if (selected) c.primary else c.text,
            weight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/*
 * Shared Compose pieces for flow options screens, plus the paste logic for moved or copied cards.
 * FlowWipHelp shows a fixed bilingual hint in small tertiary-colored text. PanelChips wraps
 * settings content in a scrolling, weighted column. pasteCards reads the card rows named by the
 * clipboard, records undo state first, then either reassigns those cards to one stage or
 * duplicates them into it.
 */
@Composable
fun FlowWipHelp(modifier: Modifier = Modifier) = NText(
    tr(
        "Te avisa cuando esta etapa tiene demasiadas tarjetas. Nunca te impide moverlas.",
        "It warns you when this stage has too many cards. It never stops you from moving them.",
    ),
    size = 12,
    color = LocalNotesPalette.current.ter,
    modifier = modifier,
)

@Composable
private fun ColumnScope.PanelChips(content: @Composable () -> Unit) {
    // One scroll state drives both the thumb and the scrolling, so the two stay in step.
    val scroll = rememberScrollState()
    // weight(1f) makes the panel take the column's leftover height, so long content scrolls
    // instead of pushing sibling elements out.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .scrollThumb(scroll)
            .verticalScroll(scroll)
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { SettingsGroup(LocalNotesPalette.current.surface, content = content) },
    )
}

/** Moves the clipboard cards into the given flow stage when they were cut, otherwise duplicates
 * them there; then clears the clipboard. */
private fun pasteCards(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    flow: FlowRecord,
    stage: String?,
) {
    // Clipboard ids without a card row are dropped. An empty result still marks undo and clears
    // the clipboard.
    val cards = state.clipboard.mapNotNull { model.row("card", it) }
    // Undo is marked once, before any card changes, in both branches.
    if (state.cut) {
        state.markUndo(cards)
    } else {
        state.markUndo(emptyList(), created = true)
    }
    for (card in cards) {
        if (state.cut) {
            actions.update(
                "card", card.id, JSONObject()
                    .put("flowId", flow.id)
                    .put("stage", stage),
            )
        } else {
            // state::markCreated is handed to duplicateCard as the callback for the new cards.
            actions.duplicateCard(card, flow.id, stage, state::markCreated)
        }
    }
    // The clipboard is cleared after both cut and copy, so each clipboard pastes only once.
    state.clipboard = emptyList()
}

/*
 * Builds the "new card" composer for a flow by reading the flow record and the JSON draft from
 * state. It combines a fixed set of card properties with the flow's enabled custom fields and
 * shows them in a keyboard dock over a scrim. Tapping a pinned property sets `editing`, which
 * reveals an inline field and moves focus to it. Dismissing the dock clears `editing` first and
 * parks the card only when nothing is being edited.
 */
/**
 * `kind` picks the input style: number, date, text, phone, file or choice, and `options` is
 * non-empty only for choice fields.
 */
private data class CardProperty(
    val key: String,
    val icon: String,
    val label: String,
    val kind: String,
    val options: List<String> = emptyList(),
)

@Composable
internal fun FlowCardComposer(model: FlowsModel, s: FlowsState, a: FlowActions) {
    /**
     * Nothing is drawn when no flow row matches `s.flowId`.
     */
    val record = model.row("flow", s.flowId) ?: return
    val palette = LocalNotesPalette.current
    val dock = rememberKeyboardDockState()
    val draft = JSONObject(s.draft)
    val stages = record.list("stages")
    /**
     * Uses the stage whose id equals the draft's stage, falls back to the first stage, and is null
     * if the flow has no stages.
     */
    val stage = stages.firstOrNull { text(it, "id") == text(draft, "stage") } ?: stages.firstOrNull()
    val editingState = remember { mutableStateOf<String?>(null) }
    var editing by editingState
    var input by remember { mutableStateOf("") }
    // The composer's message: what keeps the card from being created.
    val message = remember { mutableStateOf("") }
    /**
     * The revenue property is included only for flows with preset "ventas" or flow type "cierre".
     */
    val sales = record.text("presetId") == "ventas" || record.text("flowType") == "cierre"
    val fixed = listOfNotNull(
        if (sales) CardProperty("expectedRevenue", "payments", tr("Valor", "Value"), "number") else null,
        CardProperty("expectedCloseDate", "event", tr("Cierre", "Closing"), "date"),
        CardProperty("tags", "sell", tr("Etiquetas", "Tags"), "text"),
        CardProperty("phone", "call", tr("Tel\u00e9fono", "Phone"), "phone"),
        CardProperty("source", "call_received", tr("Fuente", "Source"), "text"),
    )
    // Enabled custom fields ("cf_" keys) become extra card properties.
    val custom = record.list("fields")
        .filter { text(it, "key").startsWith("cf_") && it.optBoolean("enabled", true) }
        .map { item ->
            val array = array(item, "options")
            val options = (0 until array.length()).map { array.getString(it) }
            CardProperty(
                "__custom:" + text(item, "key"),
                if (text(item, "type") == "file") "attach_file" else "info",
                text(item, "label", text(item, "key")),
                when {
                    text(item, "type") == "file" -> "file"
                    options.isNotEmpty() -> "choice"
                    text(item, "type") == "date" -> "date"
                    text(item, "type") in setOf("number", "percent", "currency") -> "number"
                    else -> "text"
                },
                options,
            )
        }
    val properties = fixed + custom
    /**
     * Only these keys get buttons below, so phone, source and custom properties never get a button
     * in this view.
     */
    val pinned = setOf("expectedRevenue", "expectedCloseDate", "tags")
    val title = remember { FocusRequester() }
    val field = remember { FocusRequester() }
    /**
     * Focuses the card's name once on first composition, and `runCatching` stops a failed focus
     * request from throwing out of the effect.
     */
    LaunchedEffect(Unit) {
        runCatching { title.requestFocus() }
    }
    /**
     * Re-runs on every change of `editing`. The inline field exists exactly when `editing` is
     * non-null, so focus is requested only then.
     */
    LaunchedEffect(editing) {
        if (editing != null) {
            runCatching { field.requestFocus() }
        }
    }
    val heading = tr("Nueva tarjeta", "New card")
    Box(Modifier.fillMaxSize()) {
        // Tapping outside the dock parks the card.
        ComposerScrim({ s.parkCard() })
        KeyboardDock(
            dock,
            Modifier.align(Alignment.BottomCenter),
            {
                // Dismissal happens in two steps: the first closes the open editor, and the next
                // parks the card.
                if (editing != null) editing = null else s.parkCard()
            },
            panel = { mode ->
                // The stage is chosen on the draft's stage sheet; the more panel lists the other
                // properties, a date property its quick dates and a choice property its options.
                if (mode == "stage") LaunchedEffect(Unit) { dock.closePanel(); s.sheet = FlowSheet.DraftStage }
                if (mode == CARD_PANEL_MORE) PanelChips {
                    flowCardPropertyChoices(properties, pinned, dock, a, draft, record, message, editingState)
                }
                properties.firstOrNull { it.key == mode }?.let { property ->
                    Text(property.label)
                    when {
                        property.kind == "date" -> PanelChips {
                            flowCardDateChoices(LocalDate.now(), property, dock, text(draft, property.key), s, message, editingState)
                        }
                        property.options.isNotEmpty() -> PanelChips {
                            property.options.forEach { option ->
                                ChoiceRow(option, text(draft, property.key) == option) { flowCardSelectValue(property, option, dock, s, message) }
                            }
                        }
                        // The panel field and the inline field both edit the same `input` state.
                        else -> OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                    }
                }
            },
        ) {
            // The full composer: the card's name, its set properties and the create button.
            flowCardDockContent(heading, record, stage, dock, s, properties, editingState, draft, a, message, palette, stages, pinned, title, field)
        }
    }
}

/*
 * Renders the editable body of a flow card from a JSONObject, passing every edit to setField
 * together with the shared errorState so any message it holds shows under the fields. Pressing
 * Done on the name field calls createFlow with the record, field definitions and actions. Done on
 * the property field clears the selected key and sends focus back to the name field. At most one
 * property input is visible at a time, picked by matching keyState against the card's properties.
 */
// Body of the flow card: the name field, the selected property field and the validation error text.
@Composable
private fun flowCardContent(
    json: JSONObject,
    nameRequester: FocusRequester,
    palette: NotesPalette,
    state: FlowsState,
    record: FlowRecord,
    fieldDefs: List<JSONObject>,
    actions: FlowActions,
    properties: List<CardProperty>,
    errorState: MutableState<String>,
    keyState: MutableState<String?>,
    valueRequester: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The shown text is read from json's "name" entry on each recomposition rather than kept
        // locally, so typing only appears once setField's change is reflected in json.
        BasicTextField(
            value = text(json, "name"),
            onValueChange = { state.setDraftField(errorState, "name", it) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(nameRequester)
                .semantics {
                    // The same tr pair serves as the placeholder below, so the spoken label and
                    // the visible hint stay identical.
                    contentDescription = tr("Nombre de la tarjeta", "Card name")
                },
            textStyle = TextStyle(
                color = palette.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = skinSans,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { state.createCard(record, fieldDefs, actions, errorState) }),
            maxLines = 3,
            cursorBrush = SolidColor(palette.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint shows only while the name is empty, and it is drawn before inner()
                    // so the typed text and cursor layer sit above it.
                    if (text(json, "name").isEmpty()) {
                        NText(tr("Nombre de la tarjeta", "Card name"), 16, palette.ter, FontWeight.Medium)
                    }
                    inner()
                }
            },
        )
        // firstOrNull means no input is shown when the key matches no property, and with duplicate
        // keys only the first is used; date fields get a format hint in the label, number opens a
        // decimal keyboard, phone a phone keyboard.
        properties.firstOrNull { it.key == keyState.value }?.let { field ->
            LibraryInput(
                label = if (field.kind == "date") "${field.label} (AAAA-MM-DD)" else field.label,
                value = text(json, field.key),
                onValueChange = { state.setDraftField(errorState, field.key, it) },
                modifier = Modifier.focusRequester(valueRequester),
                true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (field.kind) {
                        "number" -> KeyboardType.Decimal
                        "phone" -> KeyboardType.Phone
                        else -> KeyboardType.Text
                    },
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyState.value = null
                    runCatching { nameRequester.requestFocus() }
                }),
            )
        }
        // A blank or whitespace-only error is treated as no error and draws nothing.
        if (errorState.value.isNotBlank()) {
            NText(errorState.value, 13, palette.err)
        }
    }
}

/*
 * Shows the sheet for starting a new flow: a scrim over the screen and a keyboard dock whose panel
 * lists presets, with the blank one first, and whose main area is drawn by flowQuickNewDockContent.
 * The state in s holds the open sheet and the chosen preset index. draft keeps typed text across
 * recompositions and is shared by the preset handler and the content. Tapping the scrim or
 * dismissing the keyboard sets the sheet to None.
 */
@Composable
fun FlowQuickNew(
    s: FlowsState,
    a: FlowActions,
) {
    val palette = LocalNotesPalette.current
    val keyboardState = rememberKeyboardDockState()
    // flowPresets must hold a preset with an empty id, because first throws if none matches.
    val blankPreset = flowPresets.first { it.id.isEmpty() }
    // The blank preset goes first and the rest keep their order.
    val presets = listOf(blankPreset) + flowPresets.filter { it.id.isNotEmpty() }
    // s.preset indexes flowPresets, not the reordered presets list; an index out of range, such as
    // -1, falls back to the blank preset.
    val currentPreset = flowPresets.getOrNull(s.preset) ?: blankPreset
    val draft = remember { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    // Focus the title field once; a failed focus request is ignored.
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }
    val title = tr("Nuevo flujo", "New flow")
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ComposerScrim { s.sheet = FlowSheet.None }
        KeyboardDock(
            state = keyboardState,
            modifier = Modifier.align(Alignment.BottomCenter),
            onDismiss = { s.sheet = FlowSheet.None },
            true,
            panel = {
                KeyboardPanel(
                    title = tr("Empieza con", "Start with"),
                    onKeyboard = { keyboardState.showKeyboard() },
                ) {
                    PanelChips {
                        presets.forEach { preset ->
                            val stages = preset.stages
                            // A row reads as the label, a dot, then the stage names joined by
                            // commas.
                            ChoiceRow(
                                title = "${preset.label} · ${stages.joinToString(", ") { it.name }}",
                                selected = preset == currentPreset,
                                icon = preset.icon,
                                onClick = { flowQuickNewPickAndType(preset, keyboardState, s, draft) },
                            )
                        }
                    }
                }
            },
        ) {
            // Drawn in this KeyboardDock content scope.
            flowQuickNewDockContent(
                currentPreset, title, keyboardState, s, presets, draft, palette, a, blankPreset, requester,
            )
        }
    }
}
