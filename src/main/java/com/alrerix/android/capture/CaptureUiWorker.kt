/*
 * Drains the local capture queue in the background, but only when safe mode isn't holding and the
 * active account matches the "scope" input. Before draining, it looks for a pending transcribe or
 * link operation. If one exists, it moves the work to the foreground and launches a child job that
 * copies live transcription progress into the notification. The drain result decides between retry
 * and success, and the progress job goes to stopNoticeUpdates in a finally block.
 */
package com.alrerix.android.capture

import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import android.content.Context

/** Drains the local capture queue for the account scope it was scheduled for. */
class CaptureUiWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Returning retry while safe mode holds reschedules the work instead of dropping it.
        if (SafeMode.holding) return@withContext Result.retry()
        val active = NotesRepository.account(applicationContext)
        // When the active account's key differs from the scheduled scope, the work ends as success
        // without draining, so stale work is never retried.
        if (active?.key() != inputData.getString("scope")) return@withContext Result.success()
        try {
            val repo = CaptureUiRepository.open(applicationContext)
            val notice = foreground(repo)
            try {
                // A true result from drain reschedules the work; false completes it.
                if (repo.drain()) Result.retry() else Result.success()
            } finally {
                stopNoticeUpdates(notice)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic handler below can't turn it into a retry.
            throw error
        } catch (error: Exception) {
            Log.e("CaptureUi", "Local queue unavailable", error)
            Result.retry()
        }
    }

    /**
     * Moves the work to the foreground while a transcription or link is pending and launches a
     * job that keeps the notification's progress current.
     */
    private suspend fun CoroutineScope.foreground(repo: CaptureUiRepository): Job? {
        // Only the first pending transcribe or link operation drives the notice; if there is none,
        // nothing goes to the foreground and the job is null.
        val ambiguous = repo.local.dao.pending().firstOrNull {
            it.command in setOf("transcribe", "link")
        } ?: return null
        // A link operation with no resolvable capture starts with a null id, which the progress
        // job fills in later; other commands fall back to the operation's own captureId.
        var captureId = LinkSource.captureOf(ambiguous) ?: if (ambiguous.command == "link") {
            null
        } else {
            ambiguous.captureId
        }
        val title = captureId
            ?.let { repo.local.dao.row(it)?.title }
            ?.takeIf { it.isNotBlank() }
        val context = applicationContext
        try {
            // The waiting state is shown only in retry_wait and only when FileFailure treats the
            // stored error as retrying.
            val waiting = ambiguous.state == "retry_wait" &&
                FileFailure.retrying(ambiguous.error)
            val notice = TranscriptionNotice.running(context, title, null, waiting)
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(
                    TranscriptionNotice.RUNNING,
                    notice,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else ForegroundInfo(TranscriptionNotice.RUNNING, notice)
            setForeground(info)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            TechLog.w("capture", "Transcription not moved to the foreground", error)
            // A failure to go foreground is logged, and the drain still runs without a progress
            // job.
            return null
        }
        return launch {
            TranscriptionProgress.live.map { states ->
                // A link capture only gets its id once the operation has been processed.
                captureId = captureId ?: repo.local.dao.operation(ambiguous.id)?.let {
                    LinkSource.captureOf(it)
                }
                captureId?.let { states[it] }
            }.distinctUntilChanged().collect { state ->
                val current = captureId ?: return@collect
                state ?: return@collect
                // A failed chunk lookup counts as no chunks, and coerceAtLeast keeps the total at
                // least 1, so zero chunks gives percent(0, 1, state).
                val chunks = runCatching {
                    CaptureRuntime.get(context).store.get(current).chunks
                }.getOrNull() ?: emptyList()
                val done = chunks.count { it.state == ChunkState.COMPLETED }
                val percent = TranscriptionProgress.percent(
                    done,
                    chunks.size.coerceAtLeast(1),
                    state,
                )
                TranscriptionNotice.update(
                    context,
                    TranscriptionNotice.running(context, title, percent),
                )
            }
        }
    }
}
