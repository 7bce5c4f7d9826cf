package com.alrerix.android.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alrerix.android.R
import com.alrerix.android.audio.NeverLoseRecorder
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureIssue
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.TranscribeRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background job that uploads the current owner's capture chunks that are still waiting for
 * upload, and reports a combined late result once a session is fully transcribed.
 */
class RetranscribeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // While SafeMode holds, the job asks to run again later, using the exponential backoff
        // that schedule sets (30 s, then 60 s, 120 s and so on).
        if (SafeMode.holding) return@withContext Result.retry()
        val store = CaptureRuntime.get(applicationContext).store
        // With no owner there is nothing to upload, so success ends the job without a retry.
        val owner = CaptureRuntime.owner(applicationContext)
            ?: return@withContext Result.success()
        val repository = TranscribeRepository.queue(applicationContext)
        // The session list is read once, so chunks queued after this point wait for the next
        // scheduled run.
        val sessions = store.sessions.value.filter { it.owner == owner }
        if (sessions.any { session ->
                session.chunks.any { it.state == ChunkState.PENDING_UPLOAD }
            }
        ) {
            // The job moves to the foreground only when at least one chunk is pending. If that
            // fails, it logs the error and still uploads in the background.
            try {
                setForeground(
                    WorkNotice.transcription(
                        applicationContext,
                        applicationContext.getString(R.string.transcription_running_audio),
                    ),
                )
            } catch (error: CancellationException) {
                // Rethrowing cancellation keeps a stopped coroutine from being treated as an
                // ordinary foreground failure.
                throw error
            } catch (error: Exception) {
                TechLog.init(applicationContext)
                TechLog.w("work", "Work not moved to the foreground", error)
            }
        }
        // Collects across all sessions whether any failed chunk still needs another attempt.
        var retry = false
        for (session in sessions) {
            // Chunks go up in index order, so earlier audio is sent first. A failure stops only
            // this session, and the other sessions are still tried.
            for (chunk in
                session.chunks
                    .sortedBy { it.index }
                    .filter { it.state == ChunkState.PENDING_UPLOAD }
            ) {
                // A stop or an owner switch ends the run as success, not retry, and leaves the
                // remaining chunks pending. Later work for an owner runs under that owner's own
                // unique work name from schedule.
                if (isStopped || CaptureRuntime.owner(applicationContext) != owner) {
                    return@withContext Result.success()
                }
                try {
                    repository.run(session.id, chunk.id)
                    if (CaptureRuntime.owner(applicationContext) == owner) {
                        // The session is read again from the store after the upload, so lateNotice
                        // sees the chunk states that the upload just changed.
                        lateNotice(store.get(session.id)) {
                            store.orderedResults(session.id, owner).map { it.second }
                        }?.let { LateResultNotifier.notify(applicationContext, it) }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The chunk's audio stays stored, so the reported issue offers RETRY instead
                    // of losing the recording.
                    store.report(
                        CaptureIssue(
                            tr(
                                "La transcripción sigue guardada: {0}",
                                "The transcription is still saved: {0}",
                                error.message,
                            ),
                            CaptureAction.RETRY,
                        ),
                    )
                    TechLog.init(applicationContext)
                    TechLog.e("retranscribe", "chunk ${chunk.id} not sent", error)
                    // Retry later only while the failed chunk still waits for upload.
                    retry = retry ||
                        store.get(session.id).chunks.single { it.id == chunk.id }.state ==
                        ChunkState.PENDING_UPLOAD
                    // Later chunks of this session are not tried after a failure, which keeps
                    // their upload order.
                    break
                }
            }
        }
        // Retry is asked for only if some failed chunk was still pending. Otherwise the work chain
        // ends.
        if (retry) Result.retry() else Result.success()
    }

    companion object {
        /**
         * Returns null for note or external-field destinations, for a session still recording, or
         * for any chunk that is not completed. The results lambda runs only after these checks
         * pass. Example: results "Hola", " ", "mundo" give "Hola mundo", while all-blank results
         * give null.
         */
        internal fun lateNotice(session: CaptureSession, results: () -> List<String>): String? {
            // A missing anchor becomes empty, which matches neither the note value nor the
            // external-field prefix.
            val destination = session.destination.insertionAnchor.orEmpty()
            if (destination == "android-note" ||
                destination.startsWith("external-field:") ||
                session.state == CaptureState.RECORDING ||
                session.chunks.any { it.state != ChunkState.COMPLETED }
            ) {
                return null
            }
            return results()
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { null }
        }

        /**
         * Schedules no work. It only marks the take's chunk with a TRANSCRIBE issue, and returns
         * silently when there is no owner, the file is unknown, or the session belongs to another
         * owner.
         */
        fun enqueue(context: Context, take: NeverLoseRecorder.Take) {
            val store = CaptureRuntime.get(context).store
            val owner = CaptureRuntime.owner(context) ?: return
            val (session, chunk) = store.find(take.file) ?: return
            if (session.owner == owner) {
                store.updateChunk(session.id, chunk.id) {
                    it.copy(
                        issue = CaptureIssue(
                            tr(
                                "El envío anterior no guardó un recibo. Revisa esta grabación antes de transcribirla otra vez",
                                "The previous upload did not keep a receipt. Check this recording before transcribing it again",
                            ),
                            CaptureAction.TRANSCRIBE,
                        ),
                    )
                }
            }
        }

        /**
         * The session is queued in the store before scheduling, so the worker finds its chunks
         * when it reads the sessions.
         */
        fun enqueueSession(context: Context, sessionId: String) {
            CaptureRuntime.get(context).store.queue(
                sessionId,
                CaptureRuntime.requireOwner(context),
            )
            schedule(context)
        }

        /**
         * Work is unique per owner. APPEND_OR_REPLACE chains a new request after an existing one,
         * or replaces a chain that failed or was cancelled. Runs need a connected network.
         */
        fun schedule(context: Context) {
            val owner = CaptureRuntime.owner(context) ?: return
            val request = OneTimeWorkRequest.Builder(RetranscribeWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "alrerix-capture-$owner",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
