/*
 * Keeps one capture repository per app files directory and account, so every caller shares the
 * same local store and runtime. Callers get it through open; resume and schedule queue two unique
 * background jobs for the account, one that waits for a network connection and one that does not.
 * The instance methods first check the owner, then read or change rows and operations in the local
 * store. After a change they call wake, which by default calls schedule, so the workers pick up
 * the new state.
 */
package com.alrerix.android.capture

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.CaptureUiDatabase
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.Connectivity
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import kotlinx.coroutines.joinAll
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The wake parameter defaults to scheduling both workers; passing another lambda lets callers
 * replace that step.
 */
class CaptureUiRepository internal constructor(
    private val context: Context,
    val local: LocalCaptureUiStore,
    private val scope: AccountScope,
    private val runtime: CaptureRuntime,
    private val wake: () -> Unit = { schedule(context) },
) {
    companion object {
        /**
         * Keyed by the canonical files directory path plus the account scope key, so each account
         * on each storage root gets exactly one repository.
         */
        private val instances = ConcurrentHashMap<String, CaptureUiRepository>()

        val releasedNotes: Set<String> = ConcurrentHashMap.newKeySet()

        private fun storageTitle(): String =
            tr(
                "No se pudo actualizar la lista de grabaciones. El audio sigue guardado en el teléfono.",
                "The recordings list could not be updated. The audio is still saved on this phone.",
            )

        fun opened(): Boolean = instances.isNotEmpty()

        internal suspend fun closeOpenedForTest() =
            instances.values.toList()
                .map { repository -> repository.close() }
                .joinAll()

        fun open(context: Context): CaptureUiRepository {
            // Throws IllegalArgumentException when no account is signed in; resume checks this
            // first so it never reaches this throw.
            val scope = requireNotNull(NotesRepository.account(context))
            val owner = CaptureRuntime.requireOwner(context)
            val key = context.filesDir.canonicalPath + scope.key()
            // computeIfAbsent builds the store and database only for a new key; later calls with
            // the same key get the cached instance.
            return instances.computeIfAbsent(key) {
                CaptureUiRepository(
                    context = context.applicationContext,
                    local = LocalCaptureUiStore(CaptureUiDatabase.open(context, scope), owner),
                    scope = scope,
                    runtime = CaptureRuntime.get(context),
                )
            }
        }

        /**
         * Only transcribe operations have a batch. Malformed payload JSON, or a missing or blank
         * "batch" value (optString gives ""), yields null.
         */
        internal fun batchOf(op: CaptureOperation): String? {
            if (op.command != "transcribe") return null
            return runCatching { JSONObject(op.payload).optString("batch") }
                .getOrNull()?.takeIf { value -> value.isNotBlank() }
        }

        // Appends behind a queue that is running; a queue that nothing runs is replaced.
        internal fun policy(states: List<WorkInfo.State>): ExistingWorkPolicy =
            if (states.contains(WorkInfo.State.RUNNING)) {
                ExistingWorkPolicy.APPEND_OR_REPLACE
            } else {
                ExistingWorkPolicy.REPLACE
            }

        /**
         * Blocks on the WorkManager future. If the state can't be read, it falls back to
         * APPEND_OR_REPLACE so that any work already queued is kept.
         */
        private fun policy(manager: WorkManager, name: String): ExistingWorkPolicy =
            try {
                policy(manager.getWorkInfosForUniqueWork(name).get().map { info -> info.state })
            } catch (exception: Exception) {
                TechLog.w("capture", "capture queue state unreadable", exception)
                ExistingWorkPolicy.APPEND_OR_REPLACE
            }

        fun resume(context: Context) {
            // Returning here without an account or owner keeps open from throwing.
            if (NotesRepository.account(context) == null || CaptureRuntime.owner(context) == null) return
            val repository = open(context)
            val pending = repository.local.dao.pending()
            if (pending.isEmpty()) return
            schedule(context)
            if (!Connectivity.online(context)) {
                // When offline, each distinct batch is reported once, even if several pending
                // operations share it.
                for (files in pending.mapNotNull(::batchOf).distinct()) {
                    UsageEvents.batchWaiting("no_network", files)
                }
            }
        }

        /**
         * Does nothing without an account. Scope key "k" gives the unique names "capture-ui-k" and
         * "capture-ui-local-k".
         */
        fun schedule(context: Context) {
            val scope = NotesRepository.account(context) ?: return
            val work = WorkManager.getInstance(context)
            val input = Data.Builder().putString("scope", scope.key()).build()
            // This request runs only when a network connection is available.
            val request = OneTimeWorkRequestBuilder<CaptureUiWorker>()
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            val name = "capture-ui-${scope.key()}"
            work.enqueueUniqueWork(name, policy(work, name), request)
            val localName = "capture-ui-local-${scope.key()}"
            // This request has no constraints, so it can run while the phone is offline.
            val localRequest =
                OneTimeWorkRequestBuilder<CaptureUiLocalWorker>()
                    .setInputData(input)
                    .build()
            work.enqueueUniqueWork(localName, policy(work, localName), localRequest)
        }
    }

    class ImportIndex(internal val waiting: Map<String, List<String>>)

    // A data URI is decoded from the text after its first comma. Any other value must be an https
    // URL, or require throws. A non-success response or an empty file after copying fails a check.
    private fun saveSpeech(audio: String, file: File) {
        if (audio.startsWith("data:")) {
            val bytes = Base64.decode(audio.substringAfter(','), Base64.DEFAULT)
            DurableFiles.copy(ByteArrayInputStream(bytes), file)
        } else {
            require(Uri.parse(audio).scheme == "https")
            ApiClient.http.newCall(Request.Builder().url(audio).build()).execute().use { response ->
                check(response.isSuccessful)
                val body = requireNotNull(response.body)
                DurableFiles.copy(body.byteStream(), file)
            }
        }
        check(file.length() > 0)
    }

    fun speechFile(id: String): File? {
        checkOwner()
        // An unknown id throws IllegalArgumentException, but a row with no stored speech path
        // returns null.
        val row = requireNotNull(local.dao.row(id))
        val path = JSONObject(row.metadata).optString("speech").ifBlank { return null }
        // The stored path must be a bare file name, so "a/b.m4a" is rejected and lookups stay
        // directly under the store root.
        require(File(path).name == path)
        return File(runtime.store.root, path).takeIf(File::isFile)
    }

    fun reschedule() {
        checkOwner()
        wake()
    }

    fun retry(id: String) {
        // If this is a transcribe operation and another pending operation is transcribing the same
        // audio, TranscriptionUnderWay is thrown. Operations of the same capture are left out of
        // that check.
        checkOwner()
        local.dao.operation(id)?.let { previous ->
            if (
                previous.command == "transcribe" &&
                local.dao.rows().transcribingAudio(local.dao.pending().filterNot { operation ->
                    operation.captureId == previous.captureId
                }).any { audioId -> audioId == previous.captureId }
            ) throw TranscriptionUnderWay(
                context.getString(R.string.cui_transcription_under_way)
            )
        }

        // When the error is job_expired, the capture's expired jobs are forgotten before the
        // operation is reset.
        local.dao.operation(id)?.takeIf { it.error == "job_expired" }?.let { expired ->
            runtime.store.forgetExpiredJobs(expired.captureId, owner)
        }
        local.db.durable {
            val operation = requireNotNull(local.dao.operation(id))
            // An operation already waiting on the provider, or one stopped by
            // translation_timeout_pending, goes back to provider_pending; others go to pending. A
            // "trashed" receipt becomes null, and the error is cleared.
            local.dao.putOperation(
                operation.copy(
                    state = if (operation.state == "provider_pending" ||
                        operation.error == "translation_timeout_pending"
                    ) {
                        "provider_pending"
                    } else "pending",
                    receipt = operation.receipt.takeIf { value -> value != "trashed" },
                    error = null,
                ),
            )
            // For translations, this operation's entry is removed from translationWaitSince in the
            // same durable block.
            if (operation.command == "translate") {
                local.edit(operation.captureId) { row ->
                    JSONObject(row.metadata).apply {
                        optJSONObject("translationWaitSince")?.remove(id)
                    }.let { metadata -> row.copy(metadata = metadata.toString()) }
                }
            }
        }
        // wake runs only after the durable block, so the workers it schedules read the reset
        // operation.
        wake()
    }
}
