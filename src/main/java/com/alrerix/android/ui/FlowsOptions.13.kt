/*
 * Builds the Compose card composer used to create or edit an entry of the selected flow.
 * FlowCardComposer reads the loaded flow record, takes its property definitions from the model's
 * draft config and keeps a local JSON draft string. A KeyboardDock shows one summary row per
 * property, and each row opens a keyboard panel for stage choice, extra properties, date shortcuts
 * with a typed field, or option chips. A RunButton below the dock stays disabled until the needed
 * fields have text, then hands the property list to model.submitFlowCard.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

/** Rich card composer: a summary row that opens a keyboard panel per property. */
@Composable
fun FlowCardComposer(model: FlowsModel, onOpenPremium: () -> Unit) {
    // Every remember(key) below resets when the selected flow or the add mode changes, so
    // switching either one drops local edits, extra selections and the open row.
    val key = "flow-composer:${model.flowsState.selectedFlowId}:${model.flowsState.addMode}"
    val flowsState = model.flowsState
    val actions = model.actions(onOpenPremium)
    // Only a Loaded flows state gives a record; otherwise fm is null and properties is empty, so
    // no summary rows or panels are built.
    val record = (model.flows.value as? RemoteState.Loaded)?.value
    val fm = record?.let { model.draftConfig(it) }
    val properties = fm?.createProperties ?: emptyList()
    val stages = model.stages

    // The draft is held as a JSON string, and the next line reparses it only when that string
    // changes, so the whole composition reads one parsed object.
    val draftRaw = remember(key) { mutableStateOf(flowsState.draft) }
    val draft = remember(draftRaw.value) { JSONObject(draftRaw.value) }
    fun flowCardComposerSet(k: String, v: String) {
        draftRaw.value = JSONObject(flowsState.draft).put(k, v).toString()
    }
    // Seeded once per key from addingPropertyValues; the "more" panel adds or removes property
    // keys in this list.
    val extraValues = remember(key) { mutableStateOf(addingPropertyValues(properties, flowsState.draft)) }
    val dockState = rememberKeyboardDockState()
    // Null when no stage id equals pendingStageId; requiredKeys is computed for that stage, so the
    // required set can change with the chosen stage.
    val selectedStage = stages.firstOrNull { text(it, "id") == flowsState.pendingStageId }
    val requiredKeys = properties.requiredKeys(selectedStage)
    val keySet = properties.map { it.key }.toSet()
    var openKey by remember(key) { mutableStateOf<String?>(null) }

    // The title is a filled/total counter: all properties in add mode, only required keys
    // otherwise. For example, 2 of 5 required keys with non-empty text shows "2/5".
    KeyboardDock(
        keyboardState = dockState,
        title = if (flowsState.addMode) {
            "${properties.count { text(draft, it.key)?.isNotEmpty() == true }}/${properties.size}"
        } else {
            "${requiredKeys.count { text(draft, it)?.isNotEmpty() == true }}/${requiredKeys.size}"
        },
        summary = {
            if (flowsState.addMode) {
                // A property with no draft text falls back to its values joined by spaces; an
                // empty join becomes null.
                properties.forEach { property ->
                    val value = text(draft, property.key)
                        ?: property.values?.joinToString(" ")?.takeIf { it.isNotEmpty() }
                    // Tapping a row marks it as selected through openKey and raises the keyboard.
                    SummaryItem(property.label, value, selected = openKey == property.key) {
                        openKey = property.key
                        dockState.showKeyboard()
                    }
                }
            } else {
                // Required keys without a matching property definition are skipped instead of
                // being shown as rows.
                requiredKeys.forEach { propertyKey ->
                    val property = properties.firstOrNull { it.key == propertyKey } ?: return@forEach
                    val value = text(draft, propertyKey)
                        ?: property.values?.joinToString(" ")?.takeIf { it.isNotEmpty() }
                    SummaryItem(property.label, value, selected = openKey == propertyKey) {
                        openKey = propertyKey
                        dockState.showKeyboard()
                    }
                }
            }
        },
    ) { opened ->
        val property = properties.firstOrNull { it.key == opened }
        when {
            // Picking a stage stores its id in the local draft and also writes "__stageChosen" =
            // true straight into flowsState.draft.
            opened == "stage" -> KeyboardPanel(
                label = tr("Etapa", "Stage"),
                onOpen = { dockState.showKeyboard() },
            ) {
                PanelChips {
                    stages.forEach { stage ->
                        ChoiceRow(
                            label = stageLabel(stage),
                            selected = text(stage, "id") == selectedStage?.let { text(it, "id") },
                            onClick = {
                                flowCardComposerSet("stage", text(stage, "id"))
                                flowsState.draft = JSONObject(flowsState.draft)
                                    .put("__stageChosen", true).toString()
                                dockState.showKeyboard()
                            },
                        )
                    }
                }
            }
            // Lists toggle chips for extra properties; a tap flips the key's membership in
            // extraValues without touching the draft.
            opened == "more" -> KeyboardPanel(
                label = tr("Más propiedades", "More properties"),
                onOpen = { dockState.showKeyboard() },
            ) {
                PanelChips {
                    properties.forEach { property ->
                        if (property.key in keySet) return@forEach
                        val selected = extraValues.value.contains(property.key)
                        ChoiceRow(
                            label = property.label,
                            selected = selected,
                            onClick = {
                                val next = extraValues.value.toMutableList()
                                if (selected) next.remove(property.key) else next.add(property.key)
                                extraValues.value = next
                            },
                        )
                    }
                }
            }
            // Date shortcuts are measured from model.now, converted to a calendar date in the
            // device's default time zone.
            property?.kind == "date" -> {
                val month = Instant.ofEpochMilli(model.now)
                    .atZone(ZoneId.systemDefault()).toLocalDate()
                // Only the first 10 characters are compared, so a stored value with a time suffix
                // still matches its ISO date chip.
                val value = text(draft, property.key).take(10)
                KeyboardPanel(
                    label = property.label,
                    onOpen = { dockState.showKeyboard() },
                ) {
                    PanelChips {
                        val dates = listOf(
                            tr("Hoy", "Today") to month,
                            tr("Mañana", "Tomorrow") to month.plusDays(1),
                            tr("Fin de semana", "Weekend") to month.plusDays(
                                (6 - month.dayOfWeek.value).toLong().coerceAtLeast(1)),
                            tr("La próxima semana", "Next week") to month.plusDays(
                                (8 - month.dayOfWeek.value).toLong()),
                            tr("En 1 mes", "In 1 month") to month.plusMonths(1),
                            tr("En 2 meses", "In 2 months") to month.plusMonths(2),
                            tr("En 3 meses", "In 3 months") to month.plusMonths(3),
                        )
                        dates.forEach { (label, date) ->
                            ChoiceRow(label, selected = value == date.toString(),
                                onClick = { flowCardComposerSet(property.key, date.toString()) })
                        }
                        // Typed input is reformatted by FlowTextRules.formatMmddyyyy before it is
                        // stored, while the chips store LocalDate.toString() in yyyy-mm-dd form.
                        PlainField(
                            label = "",
                            value = value,
                            onValueChange = {
                                flowCardComposerSet(property.key, FlowTextRules.formatMmddyyyy(it))
                            },
                            keyboardType = KeyboardType.Number,
                        )
                    }
                }
            }
            // Each option chip stores its exact text and is selected when the draft value is equal
            // to it.
            property?.kind == "choice" -> {
                KeyboardPanel(
                    label = property.label,
                    onOpen = { dockState.showKeyboard() },
                ) {
                    PanelChips {
                        property.options.forEach { option ->
                            ChoiceRow(
                                label = option,
                                selected = text(draft, property.key) == option,
                                onClick = {
                                    flowCardComposerSet(property.key, option)
                                    dockState.showKeyboard()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    // A non-null editingEntryId switches the label to save; otherwise the button creates a new
    // entry.
    RunButton(
        label = if (flowsState.editingEntryId != null) {
            tr("GUARDAR", "SAVE")
        } else {
            tr("CREAR ENTRADA", "CREATE ENTRY")
        },
        enabled = if (flowsState.addMode) {
            // In add mode every property must have non-empty draft text, not only the required
            // ones.
            properties.all { text(draft, it.key)?.isNotEmpty() == true }
        } else {
            requiredKeys.all { text(draft, it)?.isNotEmpty() == true } &&
                properties.none { it.key == "stage" } || text(draft, "stage")?.isNotEmpty() == true
        },
        modifier = Modifier.fillMaxWidth(),
        onClick = { model.submitFlowCard(properties) },
    )
}
