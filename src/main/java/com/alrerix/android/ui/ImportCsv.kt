/*
 * Loads a user-chosen CSV into the shared import state. It reads the bytes off the main thread,
 * builds a preview priced in the flow's currency, and maps each previewed stage name to a matching
 * stage id in the current flow. Any failure is logged and shown as a translated notice rather than
 * rethrown. FlowImportSheet shows that preview and imports its rows into the flow.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import com.alrerix.android.media.MediaImport
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCsv(
    state: FlowsState,
    model: FlowsViewModel,
    ctx: Context,
    uri: Uri,
) {
    try {
        val text = withContext(Dispatchers.IO) {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    // A negative count means end of stream, and the limit is checked before each
                    // write, so at most 8,388,608 bytes are ever kept.
                    if (read < 0) break
                    // Reject files larger than 8 MiB.
                    if (output.size() + read > 8_388_608) {
                        throw IllegalArgumentException("csv_too_large")
                    }
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            } ?: throw IllegalStateException("csv_unavailable")
        }
        // These fields are set one by one, so anything assigned before a later step throws keeps
        // its new value.
        state.importText = text
        val currentFlow = model.model.row("flow", state.flowId)
        // A missing flow or a blank currency falls back to MXN.
        val defaultCurrency = currentFlow?.text("currency").orEmpty().ifBlank { "MXN" }
        state.importPreview = state.importPreviewOf(text, defaultCurrency)
        state.importName = withContext(Dispatchers.IO) { MediaImport.displayName(ctx, uri) }
            ?: tr("Archivo CSV", "CSV file")
        // Names match ignoring case, and unmatched names map to an empty id; a null preview yields
        // an empty map.
        state.importMap = state.importPreview?.stages
            ?.associateWith { stageName ->
                model.model.row("flow", state.flowId)
                    ?.list("stages")
                    ?.firstOrNull { stage ->
                        stage.text("name").equals(stageName, ignoreCase = true)
                    }
                    ?.text("id")
                    .orEmpty()
            }
            .orEmpty()
    } catch (error: Exception) {
        Log.e("Flows", "CSV remains unchanged after import failure", error)
        state.notice = tr(
            "No pudimos leer el CSV. Revisa su formato y vuelve a intentarlo.",
            "Could not read the CSV. Check the format and try again.",
        )
    }
}

/**
 * The preview of the CSV read into [state]: how many cards it brings into [flow] and what it left
 * out. Import sends its rows, each stage name that importMap matched replaced by that stage's id,
 * and closes the preview.
 */
@Composable
internal fun FlowImportSheet(state: FlowsState, actions: FlowActions, flow: FlowRecord) {
    val preview = state.importPreview ?: return
    val palette = LocalNotesPalette.current
    val close = { state.importPreview = null; state.importText = ""; state.importMap = emptyMap() }
    HalfSheet(title = tr("Importar CSV", "Import CSV"), subtitle = state.importName, onDismiss = close) {
        Column(Modifier.padding(horizontal = 20.dp).testTag("flow-import"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NText(tr("{0} tarjetas para {1}", "{0} cards for {1}", preview.rows.size, flow.name), 15, palette.text)
            if (preview.discarded > 0) NText(tr("{0} filas vacías", "{0} empty rows", preview.discarded), 13, palette.ter)
            preview.errors.forEach { NText(it, 12, palette.err) }
            state.importMap.filterValues { it.isBlank() }.keys.takeIf { it.isNotEmpty() }?.let { names ->
                NText(tr("Etapas que el flujo no tiene: {0}", "Stages the flow does not have: {0}", names.joinToString(", ")), 13, palette.ter)
            }
            PrimaryButton(tr("Importar", "Import"), Modifier.testTag("flow-import-save"), enabled = preview.rows.isNotEmpty()) {
                val rows = preview.rows.map { row ->
                    state.importMap[row.text("stage")]?.takeIf { it.isNotBlank() }?.let { JSONObject(row.toString()).put("stage", it) } ?: row
                }
                actions.importCards(flow.id, rows) {}
                close()
            }
        }
    }
}
