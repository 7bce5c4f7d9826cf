/*
 * Builds the capture screen's state for one account and keeps local capture rows in step with
 * runtime sessions. The snapshot flow joins three local DAO streams and resolves their stored text
 * references. Construction listens for default-network changes, calls reviveReadings and
 * closeFailedWithoutText, wakes the worker when rows are pending, and can start an observer that
 * passes each runtime session list to project, retrying with backoff. Network calls,
 * transcription, folding and scheduling come in as constructor functions, and the companion holds
 * state shared by every instance in the process.
 */
package com.alrerix.android.capture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.editor.JournalFolder
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.work.NotesSyncWorker
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import org.json.JSONObject

class CaptureUiRepository internal constructor(
    private val context: Context,
    val local: LocalCaptureUiStore,
    val scope: AccountScope,
    private val runtime: CaptureRuntime,
    private val transcribe: (Context, String) -> Unit = { ctx, id ->
        TranscribeRepository.transcribeSession(ctx, id)
        TranscriptionProgress.clear(id)
    },
    private val paid: (Context, String, String, String, String, Long) -> String = ApiClient::postFileBound,
    private val lookup: (Context, String, String) -> String = ApiClient::getBound,
    private val confirm: (Context, String, String) -> String = { ctx, path, owner ->
        ApiClient.postJsonBound(ctx, path, "{}", owner)
    },
    private val wake: () -> Unit = { schedule(context) },
    private val wakeNotes: () -> Unit = { NotesSyncWorker.schedule(context) },
    private val fold: (Context, LocalNotesStore, String) -> Boolean = { ctx, store, note ->
        JournalFolder.fold(ctx, store, note)
    },
    observe: Boolean = true,
    private val liveOwns: (String) -> Boolean = LiveDictation::owns,
) {
    private var failureLogged = 0L
    private var failureMessage: String? = null
    internal var failures = 0
    // getSystemService may return null, which is why the callback is registered through a safe
    // call below.
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // Availability, loss and capability changes all call saveConnection, so every change to the
    // default network is recorded again.
    private val connectionListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { saveConnection() }
        override fun onLost(network: Network) { saveConnection() }
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) { saveConnection() }
    }
    private val observerScope =
        BackgroundWork.scope(context, "capture-ui") { storageTitle() }
    private val projected = ConcurrentHashMap<String, CaptureSession>()
    // Read from local on every access, so the snapshot filter and the notes session always use the
    // store's current owner.
    val owner: String get() = local.owner
    private val notes: NotesRepository.Session
        get() = NotesRepository.session(context, owner)
    private var freeBytes: () -> Long = { context.filesDir.usableSpace }

    // Emits again whenever any of the three DAO streams emits, keeping only rows and operations
    // whose owner matches. A blank metadata ref becomes null before local.text; for example
    // {"summaryRef":""} gives optString "" and then null. flowOn moves these text reads to the IO
    // dispatcher.
    val snapshot: Flow<CaptureUiSnapshot> = combine(
        local.dao.observe(),
        local.dao.observeOperations(),
        local.dao.observeSettings(),
    ) { captures, operations, settings ->
        CaptureUiSnapshot(
            captures = captures.filter { it.owner == owner }.map { row ->
                val metadata = JSONObject(row.metadata)
                (if (row.segmentsRef == null) row else row.copy(segments = local.text(row.segmentsRef)))
                    .let { CaptureItem(it, local.text(row.textRef), local.text(metadata.optString("summaryRef").takeUnless { d -> d.isBlank() }), local.text(metadata.optString("translatedRef").takeUnless { d -> d.isBlank() }), local.text(metadata.optString("notesRef").takeUnless { d -> d.isBlank() })) }
            },
            operations = operations.filter { it.owner == owner },
            settings = settings.associate {
                // Values of draft-text- settings are references and are replaced by their stored
                // text, while other settings pass through unchanged.
                it.name to if (it.name.startsWith("draft-text-")) local.text(it.value) else it.value
            },
        )
    }.flowOn(Dispatchers.IO)

    init {
        connectivity?.registerDefaultNetworkCallback(connectionListener)
        saveConnection()
        reviveReadings()
        closeFailedWithoutText()
        if (local.dao.pending().any()) wake()
        // With observe false the session observer is never started.
        if (observe) observerScope.launch {
            var delayMilliseconds = RETRY_FIRST
            while (true) try {
                // A successful emission resets the backoff. If the flow completes normally, the
                // loop collects again at once without waiting.
                runtime.sessions(owner).collect { sessions ->
                    delayMilliseconds = RETRY_FIRST
                    project(sessions)
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // Cancellation is rethrown first so that cancelling the scope ends the loop
                // instead of starting a retry.
                observerFailed(error)
                // Back off before observing again, doubling the wait up to RETRY_LAST.
                delay(delayMilliseconds)
                // The waits run 1 s, 2 s, 4 s and so on up to 256 s. The next doubling, 512 s, is
                // capped at 300 s.
                delayMilliseconds = minOf(delayMilliseconds * 2, RETRY_LAST)
            }
        }
    }

    // Kotlin initialises properties in declaration order, so this and the two fields below are
    // still unset while init runs.
    private var clock: () -> Long = System::currentTimeMillis
    private val waitedForText: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val deliveries = Any()

    companion object {
        // 3,600,000 ms is one hour.
        private const val FAILURE_LOG_EVERY = 3_600_000L
        private const val RETRY_FIRST = 1_000L
        private const val RETRY_LAST = 300_000L
        const val TRANSLATION_TIMEOUT = "translation_timeout"
        const val TRANSLATION_TIMEOUT_PENDING = "translation_timeout_pending"
        private const val TRANSLATION_WAIT = "translationWaitSince"
        // 600,000 ms is ten minutes.
        const val TRANSLATION_WAIT_MS = 600_000L
        private val ADMIT = Any()
        private val instances = ConcurrentHashMap<String, CaptureUiRepository>()
        private val sendingNow: MutableSet<String> = ConcurrentHashMap.newKeySet()
        // SupervisorJob keeps one failed child from cancelling the other coroutines launched in
        // this scope.
        private val closing = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val releasedNotes: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val TEXT_DRAFTS = setOf("READ", "TRANSLATE")
    }

}
