/*
 * Renders a flow card's property controls: a flow row of chips for property values plus a
 * next-step chip, and a row of accessory buttons that open property editors, the next-step sheet
 * or an overflow panel. Both rows share the selection state and the keyboard dock, so a property
 * counts as active when the selected card panel or the dock panel equals its key. Taps on chips
 * and buttons go through edit, and tapping an already active button instead closes the selection
 * and brings back the keyboard. The pending next step is stored as a "__nextStep" object inside
 * the draft JSON.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject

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
    selectedState: MutableState<String>
) {
    // Each chip's label comes from shown and is empty when that returns null. Removing a chip sets
    // the property's key to an empty string through set rather than deleting the key.
    properties.forEach { property ->
        PropertyChip(
            label = shown(values, record, property) ?: "",
            iconKey = property.icon,
            onClick = remember(dock, actions, property) {
                { editPropertyCard(property, dock, actions, draftState, selectedState) }
            },
            onRemove = remember(flowState, property) {
                { set(flowState, draftState, property.key, "") }
            },
            active = readCardPanel(selectedState) == property.key ||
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
    selectedState: MutableState<String>
) {
    edit(dock, actions, draftState, selectedState, property)
}

@Composable
private fun RowScope.flowCardAccessoryBar(
    properties: List<CardProperty>,
    values: JSONObject,
    flowState: FlowsState,
    dock: KeyboardDockState,
    rowKeys: Set<String>,
    actions: FlowActions,
    selectedState: MutableState<String>,
    draftState: MutableState<String>
) {
    // Only properties whose key is in rowKeys get their own button; all others are reached through
    // the more button.
    properties.filter { it.key in rowKeys }.forEach { prop ->
        AccessoryButton(
            icon = prop.icon,
            label = prop.label,
            active = readCardPanel(selectedState) == prop.key ||
                dock.panel == prop.key,
            hasValue = !text(values, prop.key).isBlank(),
            onClick = remember(prop, dock, actions) {
                { togglePropertyCard(prop, dock, selectedState, actions, draftState) }
            }
        )
    }
    // Opens the DraftTask sheet, just like tapping the next-step chip.
    AccessoryButton(
        icon = "event_upcoming",
        label = tr("Siguiente paso", "Next step"),
        hasValue = values.has("__nextStep"),
        onClick = remember(flowState) {
            { flowState.sheet = FlowSheet.DraftTask }
        }
    )
    // Marked as having a value when any property outside the row is filled in
    AccessoryButton(
        icon = "more_horiz",
        label = tr("Más propiedades", "More properties"),
        active = dock.panel == CARD_PANEL_MORE,
        hasValue = properties.any {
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
    selectedState: MutableState<String>,
    actions: FlowActions,
    draftState: MutableState<String>
) {
    // Uses the same active test as the chips, so a second tap on an active property clears the
    // selection and shows the keyboard instead of reopening the editor.
    if (readCardPanel(selectedState) == property.key || dock.panel == property.key) {
        writeCardPanel(selectedState, null)
        dock.showKeyboard()
    } else {
        edit(dock, actions, draftState, selectedState, property)
    }
}

private fun openMorePanel(
    dock: KeyboardDockState,
    selectedState: MutableState<String>
) {
    // Clears the selected property first, so no property button stays active while the more panel
    // is open.
    writeCardPanel(selectedState, null)
    dock.openPanel(CARD_PANEL_MORE)
}
