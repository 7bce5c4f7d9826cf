/*
 * Runs an export build off the caller's thread and reports the outcome through a callback rather
 * than throwing.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the export payload on the IO dispatcher and hands the outcome, success or
// failure, to done.
internal suspend fun runExportRequest(
    done: (Result<ExportPayload>) -> Unit,
    model: AppViewModel,
    id: String,
    format: ExportFormat,
) {
    // done runs back on the caller's dispatcher once withContext returns.
    done(runCatching {
        withContext(Dispatchers.IO) { model.exportNoteRequest(id, format) }
    }.onFailure { if (it is CancellationException) throw it })
}
