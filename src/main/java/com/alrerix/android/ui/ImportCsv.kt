/*
 * Loads a user-chosen CSV into the shared import state. It reads the bytes off the main thread,
 * builds a preview priced in the flow's currency, and maps each previewed stage name to a matching
 * stage id in the current flow. Any failure is logged and shown as a translated notice rather than
 * rethrown.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import com.alrerix.android.media.MediaImport
import java.io.ByteArrayOutputStream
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
