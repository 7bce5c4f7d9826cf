package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowFilterGroup
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSavedView
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.array
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr

import java.time.DateTimeException
import java.time.LocalDate
import java.util.UUID

import org.json.JSONObject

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
                                    flowOptionsClose(state)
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
                                    flowOptionsClose(state)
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
                    flowOptionsClose(state)
                }) { NText(tr("Crear vista", "Create view")) }
                TextAction(onClick = { state.activeView = null; flowOptionsClose(state) }) {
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
                    ) { NText(stageLabel(stage)) }
                }
            }
            FlowSheet.Cause -> {
                val causes = model.of("event").map { it.text("eventType") }.distinct()
                TextAction(
                    onClick = { state.cause = ""; flowOptionsClose(state) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { NText(tr("Toda la actividad", "All activity")) }
                causes.forEach { cause ->
                    TextAction(
                        onClick = { state.cause = cause; flowOptionsClose(state) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { NText(cause.flowEventLabel()) }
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
                                FlowOptionsSetStageColor(flow, state, actions, kind)
                            }
                        }
                    }
                }
                PrimaryButton(
                    label = tr("Guardar", "Save"),
                    onClick = { FlowOptionsSaveEdit(state, flow, card, actions) },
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
                            FlowOptionsSelectStage(selected, state, ids, model, actions, stage)
                        }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NText(
                            stageLabel(stage),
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
                        flowOptionsClose(state)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { NText(destination.name) }
            }
            FlowSheet.Goal -> flow?.let { target ->
                val goal = JSONObject(state.draft)
                SettingsGroup(LocalNotesPalette.current.surface) {
                    ChoiceRow(tr("Tarjetas completadas", "Completed cards"), goal.text("measure", "count") == "count") { FlowOptionsSetGoal(state, "measure", "count") }
                    ChoiceRow(tr("Importe ganado", "Won amount"), goal.text("measure") == "amount") { FlowOptionsSetGoal(state, "measure", "amount") }
                }
                FlowField(
                    tr("Meta", "Goal"),
                    goal.text("target"),
                    { FlowOptionsSetGoal(state, "target", it) },
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                SettingsGroup(LocalNotesPalette.current.surface) {
                    listOf(
                        "month" to ("" to "Month"),
                        "quarter" to ("Trimestre" to "Quarter"),
                        "year" to ("" to "Year"),
                    ).forEach { (period, label) ->
                        ChoiceRow(tr(label.first, label.second), goal.text("period", "quarter") == period) { FlowOptionsSetGoal(state, "period", period) }
                    }
                }
                FlowField(
                    tr("Fecha límite AAAA-MM-DD", "Deadline YYYY-MM-DD"),
                    goal.text("deadline"),
                    { FlowOptionsSetGoal(state, "deadline", it) },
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
                            flowOptionsClose(state)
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
                            flowOptionsClose(state)
                        }
                    },
                    modifier = Modifier.padding(16.dp),
                    height = 48,
                )
            }
            FlowSheet.Task -> card?.let { target ->
                FlowSchedule(state, actions, target, { flowOptionsClose(state) })
            }
            FlowSheet.DraftTask -> {
                FlowSchedule(state, actions, null, { flowOptionsClose(state) })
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
                        LibraryAction("", onClick = { actions.attachTask(target, id); flowOptionsClose(state) }, title = title),
                    )
                }
            }
            FlowSheet.Mirrors -> {
                val mirrors = actions.mirrors()
                if (mirrors.isEmpty()) FlowEmpty(tr("Cuando un flujo crea tareas, su proyecto espejo aparece aquí y en Tareas.", "When a flow creates tasks, its mirror project shows here and in Tasks."))
                mirrors.forEach { (flowId, name, count) ->
                    OptionRow(LibraryAction("account_tree", title = name, onClick = {
                        FlowOptionsOpenMirror(actions, flowId, state)
                    }), trailing = count.toString())
                }
            }
            FlowSheet.PickFlow -> ActionTiles(
                model.flows.map { target ->
                    LibraryAction("view_kanban", title = target.name, onClick = {
                        state.open(target); flowOptionsClose(state)
                    }, selected = target.id == flow?.id)
                } + LibraryAction("grid_view", title = tr("Todos los flujos", "All flows"), onClick = {
                    state.page = FlowPage.Home; flowOptionsClose(state)
                }),
            )
            FlowSheet.EventEdit -> model.rows.firstOrNull { it.id == state.eventId }?.let { event ->
                FlowEventForm(event, state, actions, { flowOptionsClose(state) })
            }
            else -> Unit
        }
        Spacer(Modifier.height(16.dp))
    }
}
