/*
 * Builds the option rows and dock content for the flow card composer. Picking an option writes
 * into the shared draft MutableState values through flowCardEdit, flowCardSet or flowCardSetDraft,
 * then usually calls showKeyboard so typing can resume after the choice. The dock content builds
 * its subtitle and property chips from the draft JSON. It then wires the ComposerCard callbacks
 * for staging, parking and creating to FlowsState, and hands the option list and body to
 * flowCardOptionsSection and flowCardBody.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.tr
import java.time.LocalDate
import org.json.JSONObject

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
            title = flowCardShown(activeStage, activeCard, p) ?: p.label,
            icon = p.icon,
        ) {
            flowCardEdit(keyboard, actions, cardTitle, flowDraft, p)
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
            flowCardSet(flows, flowDraft, property.key, day.toString())
            keyboard.showKeyboard()
        }
    }
    // Unlike the preset rows, this row writes no value to flows. It only gives dateDraft the
    // property key before the keyboard opens.
    ChoiceRow(tr("Escribir fecha", "Type a date"), icon = "keyboard") {
        flowCardSetDraft(dateDraft, property.key); keyboard.showKeyboard()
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
    flowCardSet(flows, flowDraft, property.key, value)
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
    val subtitle = "${activeCard.name} · ${activeStage?.let { stageLabel(it) } ?: ""}"
    // Visibility depends on the draft values, so a property appears as a chip once flowCardShown
    // finds something for it in draftValues.
    val shownProperties = cardProperties.filter { flowCardShown(draftValues, activeCard, it) != null }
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
        onStage = { flowCardSetDraft(stageValue, null); keyboard.openPanel("stage") },
        onPark = { flows.parkCard() },
        stageSymbol = "view_kanban",
        propertyChoices = propertyChoices,
        dockPages = {
            KeyboardAccessoryBar(
                title = tr("Propiedades de la tarjeta", "Card properties"),
                containerColor = palette.raised,
                borderColor = palette.alt,
                primary = {
                    AccessoryButton(
                        symbol = "arrow_upward",
                        description = if (flows.submitting) tr("Guardando", "Saving") else tr("Crear tarjeta", "Create card"),
                        tint = palette.primary,
                    ) { flowCardCreate(flows, activeCard, stages, actions, flowDraft) }
                },
            ) {
                flowCardOptionsSection(
                    cardProperties, draftValues, flows, keyboard, chosen, actions, stageValue, flowDraft,
                )
            }
        },
    ) {
        // The card body receives the same draft, flows and focus requesters as the dock, so edits
        // in either place act on one shared state.
        flowCardBody(
            draftValues, titleFocus, palette, flows, activeCard, stages, actions, cardProperties, flowDraft,
            stageValue, propertyFocus,
        )
    }
}
