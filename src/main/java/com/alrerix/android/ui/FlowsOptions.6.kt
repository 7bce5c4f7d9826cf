/*
 * Draws a flow's filter options sheet and turns its choices into a saved view. Every control reads
 * and writes fields of the shared FlowsState, so the tab strip, the controls for each tab, the
 * save action and the count button all work on the same choices. The save action puts the value,
 * date, relation, urgency, stage and tag choices into one condition group and the origin choice
 * into a second group. It then stores the view, switches the page to View and closes the sheet.
 * The bottom button only closes the sheet, and its count is the size of what state.cards returns
 * for the current choices.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowCondition
import com.alrerix.android.flows.FlowFilterGroup
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowSavedView
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.flowAmount
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import java.util.UUID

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
                    val label = stage.stageLabel()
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
                        val over = tr("Más de", "Over") + " " + it.flowAmount(100_000.0)
                        ChoiceRow(over) { state.minimum = "100000" }
                    }
                    // Setting both bounds to "0" makes the saved value condition between "0" and
                    // "0".
                    ChoiceRow(tr("Sin valor", "No value")) {
                        state.minimum = "0"; state.maximum = "0"
                    }
                    // This flag only decides which revenue field the value range is checked
                    // against when the view is saved.
                    ChoiceRow(tr("Ponderado", "Weighted"), state.weighted, weighted = true) {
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
