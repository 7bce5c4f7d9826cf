/*
 * Supplies label content for the flow configuration actions. Each private composable returns a
 * composable lambda that draws one NText localized with tr and colored from LocalNotesPalette, so
 * a caller can pass it as a slot. FlowConfigPage is the flow's Config page: it edits the stages of
 * the draft that the options' New stage and Configure seed from the flow, and saves what changed.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.array
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.stage
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.tr
import org.json.JSONObject

@Composable private fun deleteStageAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Eliminar etapa", "Delete stage"), color = LocalNotesPalette.current.err)
}

@Composable private fun addFieldAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Agregar campo", "Add field"), color = LocalNotesPalette.current.primary)
}

/**
 * Unlike the other lambdas here, this one has no RowScope receiver, so it fits slots that are not
 * row-scoped.
 */
@Composable private fun deleteAction(): @Composable (() -> Unit) = {
    NText(tr("Eliminar", "Delete"), color = LocalNotesPalette.current.err)
}

@Composable private fun showErrorsAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Ver errores", "Show errors"), size = 12, color = LocalNotesPalette.current.err)
}

/**
 * The Config page of [flow]: the draft's stages, a new stage added to the draft by name, and Save,
 * which sends the config keys that differ from configBase and goes back to the flow.
 */
@Composable
internal fun FlowConfigPage(state: FlowsState, actions: FlowActions, flow: FlowRecord) {
    val palette = LocalNotesPalette.current
    val draft = JSONObject(state.draft)
    var name by remember { mutableStateOf("") }
    val close = { state.page = FlowPage.Flow }
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().testTag("flow-config")) {
        Row(Modifier.fillMaxWidth().padding(4.dp, 8.dp, 8.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TouchIcon("arrow_back", tr("Volver", "Back"), onClick = close)
            NText(tr("Configurar", "Configure") + " · " + flow.name, 20, palette.text, FontWeight.SemiBold, Modifier.weight(1f), maxLines = 1)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NText(tr("Etapas", "Stages"), 13, palette.sec, FontWeight.Medium)
            objects(draft.array("stages")).forEach { NText(it.stageLabel, 15, palette.text) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                LibraryInput(value = name, onValueChange = { name = it }, modifier = Modifier.weight(1f).testTag("flow-config-stage"), singleLine = true, placeholder = tr("Nueva etapa", "New stage"))
                TextAction({
                    state.draft = draft.put("stages", draft.array("stages").put(stage(name.trim()))).toString()
                    name = ""
                }, enabled = name.isNotBlank()) { NText(tr("Agregar etapa", "Add stage"), color = palette.primary) }
            }
        }
        PrimaryButton(tr("Guardar", "Save"), Modifier.padding(16.dp).testTag("flow-config-save")) {
            val base = JSONObject(state.configBase.ifBlank { "{}" })
            val patch = flowConfigPatch(draft)
            val changed = JSONObject()
            patch.keys().forEach { key -> if (patch.get(key).toString() != base.opt(key)?.toString()) changed.put(key, patch.get(key)) }
            if (changed.length() > 0) {
                state.markUndo(listOf(flow))
                actions.update("flow", flow.id, changed)
            }
            close()
        }
    }
}
