/*
 * Mirrors the capture runtime's sessions into per-owner rows of the local capture UI store, and
 * keeps two settings there: "error" (storage trouble) and "offline" (connection state).
 * projectChanges is the incremental entry point: it diffs incoming sessions against the last copy
 * it projected and calls project for each changed one. project builds a row from the session's
 * stored results, live chunk results and speaker files, then patches derived metadata keys. Every
 * write is tied to one owner, and active() gates background work so a stale instance does not
 * write after the account changes.
 */
package com.alrerix.android.capture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.local.CaptureSetting
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.net.NotesRepository
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bound to one AccountScope; observer work runs on observerScope, whose SupervisorJob keeps one
 * failed child from cancelling the rest.
 */
class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val scope: AccountScope,
    private val runtime: CaptureRuntime = CaptureRuntime(context),
    private val connectivity: ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java),
    private val observerScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    val owner get() = scope.owner
    /**
     * Last successfully projected session per id; only sessions that differ by equality from their
     * entry here are projected again.
     */
    private val projected = ConcurrentHashMap<String, CaptureSession>()
    /**
     * Replaceable supplier of usable bytes under the store root.
     */
    internal var freeBytes: () -> Long = { runtime.store.root.usableSpace }
    /**
     * Replaceable time source; observerFailed uses it to throttle reports to one per HOUR.
     */
    internal var clock: () -> Long = System::currentTimeMillis
    val snapshot: Flow<CaptureUiSnapshot> = local.snapshot(owner)

    /**
     * Each callback ignores the network it is given and re-reads the current active network in
     * saveConnection.
     */
    private val connectionListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = saveConnection()

        override fun onLost(network: Network) = saveConnection()

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            saveConnection()
    }

    /**
     * Consecutive-failure state for observerFailed, shared across calls and keyed by the failure's
     * toString text.
     */
    private var failures = 0
    private var failureMessage: String? = null
    private var failureLogged = 0L

    /**
     * Always marks storage as broken via the "error" setting, but logs only on a new failure or
     * when an hour has passed since the last report.
     */
    internal fun observerFailed(e: Exception) {
        val message = e.toString()
        // A different message restarts the count. Example: the same error at 0, 10 and 61 minutes
        // gives counts 1, 2, 3. Only the first and third are reported, the third as "still
        // unavailable after 3 retries".
        val fresh = failures == 0 || message != failureMessage
        failures = if (fresh) 1 else failures + 1
        failureMessage = message
        val now = clock()
        val report = fresh || now - failureLogged >= HOUR
        if (report) failureLogged = now
        val text = if (fresh) {
            "capture projection unavailable"
        } else "capture projection still unavailable after $failures retries"
        try {
            // If this write or the log fails, the original exception carries that failure as
            // suppressed and goes to BackgroundWork instead, again only when a report is due.
            local.db.durable {
                local.dao.putSetting(
                    CaptureSetting(
                        "error",
                        "storage"
                    )
                )
            }
            if (report) TechLog.e("capture-ui", text, e)
        } catch (reportFailure: Exception) {
            if (report) {
                e.addSuppressed(reportFailure)
                BackgroundWork.report(context, "capture-ui", storageTitle(), e, text)
            }
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave the diff, the cache update and the
     * "error" setting write.
     */
    @Synchronized
    internal fun projectChanges(sessions: List<CaptureSession>) {
        // Failed sessions never enter projected, so they count as changed and are retried on the
        // next call.
        val changed = sessions.filter { projected[it.id] != it }
        if (changed.isEmpty()) return
        var unavailable = false
        changed.forEach { session ->
            try {
                project(listOf(session))
                projected[session.id] = session
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure for a session whose directory no longer exists is ignored; only
                // sessions still on disk mark storage unavailable.
                if (runtime.store.directory(session.id).exists()) {
                    unavailable = true
                    Log.e("CaptureUi", "Capture projection skipped one session", error)
                }
            }
        }
        // The "error" setting is written only when its presence must flip, avoiding a durable
        // write on every call.
        val current = local.dao.setting("error") != null
        if (unavailable != current) local.db.durable {
            if (unavailable) {
                local.dao.putSetting(CaptureSetting("error", "storage"))
            } else local.dao.removeSetting("error")
        }
    }

    private fun saveConnection() {
        observerScope.launch {
            if (!active()) return@launch
            // Offline is true when there is no connectivity manager, no active network, no
            // capabilities, or the network is not validated.
            val disconnected = connectivity?.activeNetwork?.let {
                connectivity.getNetworkCapabilities(it)
            }?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) != true
            try {
                setting("offline", disconnected.toString())
            } catch (error: Exception) {
                Log.e("CaptureUi", "Connection state unavailable", error)
            }
        }
    }

    /**
     * Removes this instance from the registry and stops connection callbacks. It returns a Job on
     * the shared closing scope that completes when the observer scope's job does, with failures
     * routed through BackgroundWork.
     */
    internal fun close(): Job {
        instances.values.remove(this)
        connectivity?.unregisterNetworkCallback(connectionListener)
        // The observer scope must carry a Job; the default one does, via SupervisorJob.
        val job = requireNotNull(observerScope.coroutineContext[Job])
        return closing.launch(
            BackgroundWork.handler(context, "capture-ui") { storageTitle() }
        ) {
            job.join()
        }
    }

    /**
     * True only when both the signed-in account and the runtime's owner still match this instance.
     */
    fun active() = NotesRepository.account(context) == scope &&
        CaptureRuntime.owner(context) == owner

    private fun checkOwner() {
        if (!active()) throw IllegalStateException("account_mismatch")
    }

    /**
     * Defaults to every runtime session of this owner. An explicit list whose sessions belong to
     * another owner fails require and throws.
     */
    fun project(
        sessions: List<CaptureSession> = runtime.store.sessions.value.filter {
            it.owner == owner
        }
    ) {
        sessions.forEach { session ->
            require(session.owner == owner)
            val transcript = runtime.store.orderedResults(session.id, owner).map {
                it.second
            }
            val live = session.chunks.associate {
                it.id to LiveChunkResults.read(runtime.store, session.id, it.id)
            }
            // Meeting text is assembled by LiveChunkResults. Other kinds join non-blank results
            // with single spaces, so ["hi", "", "there"] becomes "hi there".
            val text = if (session.kind == CaptureKind.MEETING) {
                LiveChunkResults.text(transcript)
            } else transcript.filter(String::isNotBlank).joinToString(" ")
            val existing = local.dao.row(session.id)
            val durations = session.chunks.associate {
                it.id to duration(session, it)
            }
            val duration = durations.values.sum()
            // Pending means the chunk has no stored result yet.
            val pending = session.chunks.filter { runtime.store.result(session, it) == null }
            // Each pending chunk contributes its duration minus heard/16, floored at zero.
            // Example: duration 5000 and heard 32000 gives 5000 - 2000 = 3000; heard 160000 gives
            // 0.
            val remaining = pending.sumOf {
                val expected = durations.getValue(it.id)
                (expected - (live[it.id]?.heard ?: 0L) / 16)
                    .coerceAtLeast(0)
            }
            // Segments follow chunk index order, not list order.
            val segments = JSONArray().apply {
                session.chunks.sortedBy { it.index }.forEach {
                    live[it.id]?.segments?.let { stored ->
                        for (index in 0 until stored.length()) put(stored.get(index))
                    }
                    // Speaker-labelled segments saved beside the chunk are
                    // appended after its live ones.
                    val identified = File(
                        runtime.store.directory(session.id),
                        "${it.id}.speakers"
                    )
                    // The file's "segments" property must parse as a JSON array, or JSONArray
                    // throws and this session's projection fails.
                    if (identified.exists()) {
                        val labelled = DurableFiles.read(identified)
                            .getProperty("segments")
                        val stored = JSONArray(labelled)
                        for (index in 0 until stored.length()) put(stored.get(index))
                    }
                }
            }
            val base = context.getString(
                if (session.kind == CaptureKind.MEETING) {
                    R.string.cui_meeting
                } else R.string.capture_note_title
            )
            val meeting = if (
                session.kind == CaptureKind.MEETING && PageMeetings.marked(
                    runtime.store,
                    session.id
                )
            ) CaptureService.meetingName(
                PageMeetings.platform(runtime.store, session.id)
            ) else null
            // For a marked meeting with an existing row, the row's title is replaced by the
            // meeting name only when keptTitle returns null. The lookup below then reads the same
            // title again.
            if (existing != null && meeting != null) {
                PageMeetings.keptTitle(existing.title, base, meeting)
                    ?: local.edit(session.id) { it.copy(title = meeting) }
            }
            // Title precedence: kept title, link source name, retranscribed
            // original, plain source, meeting name, then the kind title.
            val title = PageMeetings.keptTitle(existing?.title, base, meeting)
                ?.takeUnless(LinkSource::isRawTitle)
                ?: session.source?.takeIf(LinkSource::isRawTitle)?.let {
                    // Beyond the stated precedence, a retranscription falls back to the original
                    // row's current title, and "file:" sources are never used as a title.
                    LinkSource.name(context, it)
                }
                ?: session.source
                    ?.takeIf { it.startsWith("retranscription:") }
                    ?.removePrefix("retranscription:")
                    ?.let { local.dao.row(it)?.title }
                ?: session.source?.takeUnless {
                    it.startsWith("file:") ||
                        it.startsWith("retranscription:") ||
                        LinkSource.isRawTitle(it)
                }
                ?: meeting ?: base
            val createdAt = session.createdAt
            val state = session.state.name
            // A kept session that stopped because the process died shows no pause reason.
            val reason = session.pauseReason?.takeUnless {
                session.kept && it == PauseReason.PROCESS_DIED
            }
            // The session issue's action, if any, goes into the row as captureAction.
            val action = session.issue?.action
            val low = session.chunks.any { it.level?.isLow() == true }
            val chunks = segments.toString()
            // The row is written with metadata holding only the note id; derived keys are added
            // afterwards against the stored row.
            val sync = JSONObject().put("note", session.destination.noteId).toString()
            local.project(
                CaptureRow(
                    id = session.id,
                    kind = session.kind.name,
                    title = title,
                    createdAt = createdAt,
                    state = state,
                    pauseReason = reason?.name,
                    captureAction = action?.name,
                    durationMs = duration,
                    low = low,
                    metadata = sync,
                    chunks = chunks,
                    owner = owner
                ),
                text
            )
            // Reads back the stored row so the comparison below uses its actual metadata.
            val saved = requireNotNull(local.dao.row(session.id))
            val meta = JSONObject(saved.metadata)
            // An open job exists when any still-pending chunk has a jobId.
            val openJob = pending.any { it.jobId != null }
            val virtual = session.kind == CaptureKind.MEETING && PageMeetings.marked(
                runtime.store,
                session.id
            )
            // Left can only be true for a marked (virtual) meeting.
            val left = virtual && PageMeetings.left(runtime.store, session.id)
            // A missing "remaining" reads as -1, which never equals the non-negative sum, so a
            // first projection always writes these keys. Later projections write only when one of
            // them changed.
            if (meta.optLong("remaining", -1) != remaining ||
                meta.optBoolean("openJob") != openJob ||
                meta.optBoolean("virtual") != virtual ||
                meta.optBoolean("left") != left
            ) {
                local.edit(session.id) {
                    it.copy(
                        metadata = JSONObject(it.metadata)
                            .put("remaining", remaining)
                            .put("openJob", openJob)
                            .put("virtual", virtual)
                            .put("left", left)
                            .toString()
                    )
                }
            }
        }
    }

    companion object {
        /**
         * One hour in milliseconds, the report interval in observerFailed.
         */
        private const val HOUR = 3_600_000L
        private val instances = ConcurrentHashMap<String, CaptureUiRepository>()
        /**
         * Shared by all instances for close work; SupervisorJob keeps one failed close from
         * cancelling others.
         */
        private val closing = CoroutineScope(
            SupervisorJob() +
                CoroutineName("capture-ui-close") +
                Dispatchers.IO
        )
    }
}
