/*
 * Every set call is preceded by an exportIsCurrent check against the state supplier, so the
 * outcome of a request that is no longer current changes nothing.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import com.alrerix.android.net.UsageEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one resolved export: share it through a chooser (closing the panel,
 * since the target app takes over) or save it to Downloads (keeping the panel
 * open with the saved file). File work runs on `Dispatchers.IO`; state is only
 * updated while [request] is still the current one.
 */
internal suspend fun performExport(
    result: Result<ExportPayload>,
    share: Boolean,
    ctx: Context,
    set: (ExportState?) -> Unit,
    format: ExportFormat,
    request: ExportRequest,
    state: () -> ExportState?,
) {
    try {
        // A failed result rethrows here, taking the same error path as failures in the steps
        // below.
        val payload = result.getOrThrow()
        if (share) {
            val intent = withContext(Dispatchers.IO) {
                shareExportChooser(
                    ctx,
                    request.title,
                    payload,
                    ctx.getString(L.ExportShare.res),
                )
            }
            if (!exportIsCurrent(state, request)) return
            ctx.startActivity(intent)
            set(null)
        } else {
            val saved = withContext(Dispatchers.IO) {
                // A payload without a name uses the request title, or the heading when the title
                // is blank.
                val name = payload.name
                    ?: request.title.ifBlank { request.heading }
                saveToDownloads(ctx, name, payload)
            }
            // Recorded before the currency check, so a completed save is counted even if its state
            // is dropped.
            UsageEvents.exported(format.extension)
            if (!exportIsCurrent(state, request)) return
            set(ExportState(request, saved = saved, format = format))
        }
    } catch (e: CancellationException) {
        // Rethrown so the coroutine stops instead of reporting cancellation as an export error.
        throw e
    } catch (e: Exception) {
        Log.e("Export", "Export failed", e)
        // An ExportProblem message is shown as-is; any other exception gets the generic failure
        // string.
        if (!exportIsCurrent(state, request)) return
        set(
            ExportState(
                request,
                error = (e as? ExportProblem)?.message
                    ?: ctx.getString(L.ExportFailure.res),
                format = format,
            ),
        )
    }
}

