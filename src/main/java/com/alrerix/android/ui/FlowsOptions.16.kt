/*
 * Drives the quick new-flow panel. Picking a preset stores its index in FlowsState and clears the
 * error. Creating checks the typed name, builds a JSON config from the preset and sends it through
 * FlowActions. The shared submitting flag blocks a second create until the success callback clears
 * it.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowPreset
import com.alrerix.android.flows.flowPresets
import com.alrerix.android.flows.presetFields
import com.alrerix.android.flows.stage
import com.alrerix.android.flows.tr
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private fun flowQuickNewPick(state: FlowsState, error: MutableState<String>, preset: FlowPreset) {
    error.value = ""
    // indexOf gives -1 when the preset is not in flowPresets.
    state.preset = flowPresets.indexOf(preset)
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
