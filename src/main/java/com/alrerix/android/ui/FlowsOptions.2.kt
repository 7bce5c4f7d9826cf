/*
 * Shows the options for whichever sheet the flows screen has open. It first works out a title from
 * the current sheet. Card and event sheets go to their own composables. Flow, stage and selection
 * sheets build tile lists that ActionSheet splits into primary and secondary groups. Every other
 * sheet, and any sheet whose flow, card or stage row is missing, falls through to a HalfSheet.
 * Each tile reads the FlowsModel rows or preferences, changes FlowsState, sends writes through
 * FlowActions, and most of them end with close(state).
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.alrerix.android.flows.FlowCsv
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONObject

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
    FlowSheet.Stage -> tr("Etapa", "Stage") + " · " + (stage?.stageLabel() ?: "")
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
      FlowCardActions(model, state, actions, card) { close(state) }
    // When the event row is gone, closing runs inside LaunchedEffect, so it happens once after
    // composition and not while composing.
    state.sheet == FlowSheet.Event -> {
      val event = model.rows.firstOrNull { it.id == state.eventId }
      if (event != null) FlowEventActions(model, state, actions, card, event) { close(state) }
      else LaunchedEffect(Unit) { close(state) }
    }
    state.sheet == FlowSheet.Flow && flow != null -> {
      // listOfNotNull drops the conditional tiles: Saved views appears only on the Flow page, and
      // Paste only when the clipboard has entries.
      val actionsList = listOfNotNull(
        tile("open_in_new", "Abrir", "Open", verb = Verb.Open) {
          state.open(flow); close(state)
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
        tile("edit", "Renombrar", "Rename", verb = Verb.Rename) { renameRecord(state, flow) },
        tile("content_copy", "Duplicar", "Duplicate", verb = Verb.Duplicate) {
          actions.duplicate(flow)
          state.notice = tr(
            "La copia lleva la configuración, sin tarjetas. Aparece al sincronizar.",
            "The copy keeps the setup, without cards. It appears after syncing.",
          )
          close(state)
        },
        if (state.clipboard.isNotEmpty()) tile("content_paste", "Pegar tarjetas",
          "Paste cards", verb = Verb.Paste) { pasteCards(model, state, actions, flow) } else null,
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
          close(state)
        },
        tile("link", "Copiar enlace", "Copy link", verb = Verb.CopyLink) {
          // The link uses the flow's "_id" text, falls back to flow.id, and is URI-encoded.
          actions.copy("exampleapp://ref/v1/flow/" + Uri.encode(flow.text("_id", flow.id))); close(state)
        },
        tile("download", "Exportar", "Export", verb = Verb.Export) {
          actions.export(flow.name, FlowCsv.export(model.flowCards(flow))); close(state)
        },
        tile("tune", "Configurar", "Configure", verb = Verb.Configure) {
          config(flow, state, 1)
        },
        tile("delete", "Eliminar", "Delete", verb = Verb.Delete) { deleteRecord(state, flow, actions) },
      )
      // On the Flow page the first two tiles, Open and Saved views, are primary. Elsewhere only
      // Open is primary, because Saved views is not in the list there.
      ActionSheet(
        flow.name, tr("{0} tarjetas", "{0} cards", model.flowCards(flow).size),
        { close(state) }, actionsList.take(if (state.page == FlowPage.Flow) 2 else 1),
        actionsList.drop(if (state.page == FlowPage.Flow) 2 else 1),
      )
    }
    // Reached when the Flow sheet is open but its flow row is missing.
    state.sheet == FlowSheet.Flow -> {
      // Without a flow: only create and retry.
      ActionSheet(
        tr("Flujos", "Flows"), null, { close(state) },
        listOf(
          tile("add", "Nuevo flujo", "New flow") { state.newFlow() },
          tile("refresh", "Reintentar", "Retry") { actions.refresh(); close(state) },
        ),
        emptyList(),
      )
    }
    // This branch needs both the flow and the stage. Without either one, the sheet falls through
    // to the HalfSheet.
    state.sheet == FlowSheet.Stage && flow != null && stage != null -> {
      val all = listOf(
        tile("edit", "Renombrar", "Rename", verb = Verb.Rename) { renameStage(state, stage) },
        tile("add", "Agregar tarjeta", "Add card") { addCardToRecord(state, flow) },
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
          close(state)
        },
        tile("speed", "Pon un máximo de tarjetas", "Set a card maximum") { setCardLimit(state, stage) },
        tile("unfold_less", "Contraer", "Collapse") {
          // Collapsing toggles the stage id in the collapsed set: an id already there is removed,
          // and any other id is added.
          val id = requireNotNull(state.stageId)
          state.collapsed = if (id in state.collapsed) state.collapsed - id else state.collapsed + id
          close(state)
        },
        tile("palette", "Color y tipo", "Color and type", verb = Verb.Configure) { editColorType(state, flow) },
        tile("percent", "Probabilidad", "Probability") { editProbability(state, stage) },
        tile("bolt", "Automatizar", "Automate") { automate(state, flow, stage) },
        tile("delete", "Eliminar", "Delete", verb = Verb.Delete) { deleteStage(model, state, actions, flow, stage) },
      )
      // Primary tiles are chosen by icon name. The complement is then taken with filterNot, which
      // relies on tile equality.
      val primary = all.filter { it.icon in setOf("add", "sort_by_alpha", "unfold_less") }
      ActionSheet(
        title,
        flow.name + " · " + tr("{0} tarjetas", "{0} cards", model.flowCards(flow).count { it.text("stage") == state.stageId }),
        { close(state) },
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
          state.clipboard = state.selected.toList(); state.cut = false; close(state)
        },
        tile("content_cut", "Cortar", "Cut", verb = Verb.Cut) {
          state.clipboard = state.selected.toList(); state.cut = true; close(state)
        },
        tile("push_pin", "Fijar", "Pin", verb = Verb.Pin) {
          // Unlike the single-flow toggle, this only ever sets pins to true.
          val pins = JSONObject(model.preferences["pins"] ?: "{}")
          state.selected.forEach { pins.put(it, true) }
          actions.preference("pins", pins)
          close(state)
        },
      )
      // Copy and Cut are primary and ordered by their Verb's ordinal, while Pin is kept in the
      // secondary group.
      ActionSheet(
        title, tr("{0} seleccionadas", "{0} selected", state.selected.size), { close(state) },
        all.filterNot { it.verb == Verb.Pin }.sortedBy { it.verb.ordinal },
        all.filter { it.verb == Verb.Pin },
      )
    }
    else -> HalfSheet(
      title, { back(state) },
      actions = { OptionsHeader(state) },
      onDismiss = { close(state) },
    ) { OptionsContent(state, flow, model, card, actions, stage) }
  }
}
