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
import com.alrerix.android.editor.LiveDictation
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
import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.local.CaptureSetting
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import org.json.JSONArray
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.alrerix.android.media.ArchiveImport
import com.alrerix.android.media.MediaImport
import com.alrerix.android.media.UnusableMedia
import java.io.IOException
import java.util.UUID
import kotlin.io.nameWithoutExtension
import com.alrerix.android.local.purgeEntity
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingChoices
import com.alrerix.android.local.CaptureOperation
import org.json.JSONException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.CaptureUiDatabase
import com.alrerix.android.net.TranscriptionCancelled
import com.alrerix.android.net.TranscriptionJobExpired
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.ui.InAppNotices
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import com.alrerix.android.meeting.LiveTranslations
import com.alrerix.android.net.ClientFailure
import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.editor.NoteInsertion
import com.alrerix.android.flows.tr
import com.alrerix.android.local.NoteInsertMarkdown
import com.alrerix.android.local.NoteRow
import com.alrerix.android.local.TranscriptBlock
import com.alrerix.android.local.TranscriptTurn
import com.alrerix.android.net.TtsChunking
import com.alrerix.android.net.TtsLanguage
import android.util.Base64
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alrerix.android.net.Connectivity
import kotlinx.coroutines.joinAll
import okhttp3.Request
import java.io.ByteArrayInputStream
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

class CaptureUiRepository internal constructor(
    private val context: Context,
    val local: LocalCaptureUiStore,
    val scope: AccountScope,
    private val runtime: CaptureRuntime,
    private val transcribe: (Context, String) -> Unit = { ctx, id ->
        TranscribeRepository.transcribeSession(ctx, id)
        TranscriptionProgress.clear(id)
    },
    private val paid: (Context, String, String, String, String, Long?) -> String = ApiClient::postJsonOwned,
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
    private val liveOwns: (String) -> Boolean = com.alrerix.android.capture.LiveDictation::owns,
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
    // Read from local on every access, so the snapshot filter and the notes session always use the
    // store's current owner.
    val owner: String get() = local.owner
    private val notes: NotesRepository.Session
        get() = NotesRepository.session(context, owner)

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
            items = captures.filter { it.owner == owner }.map { row ->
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
     * Lock held by deliverPass for its whole run, so only one pass per repository walks the queue
     * at a time.
     */
    private val deliveries = Any()


    private var clock: () -> Long = System::currentTimeMillis
    private val waitedForText: MutableSet<String> = ConcurrentHashMap.newKeySet()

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
                    projectChanges(sessions)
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

    /*
     * Mirrors the capture runtime's sessions into per-owner rows of the local capture UI store, and
     * keeps two settings there: "error" (storage trouble) and "offline" (connection state).
     * projectChanges is the incremental entry point: it diffs incoming sessions against the last copy
     * it projected and calls project for each changed one. project builds a row from the session's
     * stored results, live chunk results and speaker files, then patches derived metadata keys. Every
     * write is tied to one owner, and active() gates background work so a stale instance does not
     * write after the account changes.
     */

    /**
     * Bound to one AccountScope; observer work runs on observerScope, whose SupervisorJob keeps one
     * failed child from cancelling the rest.
     */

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
     * the shared closing scope that cancels the observer scope's job and completes when it has
     * finished, with failures routed through BackgroundWork.
     */
    internal fun close(): Job {
        instances.values.remove(this)
        connectivity?.unregisterNetworkCallback(connectionListener)
        // The observer scope must carry a Job; the default one does, via SupervisorJob.
        val job = requireNotNull(observerScope.coroutineContext[Job])
        return closing.launch(
            BackgroundWork.handler(context, "capture-ui") { storageTitle() }
        ) {
            job.cancelAndJoin()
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
            val low = session.chunks.any { it.level?.isLow == true }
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
                    pause = reason?.name,
                    issue = action?.name,
                    duration = duration,
                    low = low,
                    metadata = sync,
                    segments = chunks,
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

    /*
     * Connects the capture screens to the local capture rows and the capture store. It works out chunk
     * durations, keeps settings, drafts and per-capture metadata, moves captures into and out of the
     * trash, purges them, and imports picked files or archive entries as file captures. Nearly every
     * write first calls checkOwner, and trash, purge and importIndex run under the ADMIT lock so their
     * checks and edits see the same rows. Both import paths take one ImportIndex snapshot and pass it
     * to admitImport for each new session, and both close their BatchCopy in a finally block.
     */
  /**
   * Playback length of a chunk in milliseconds, taken from its level record, its prepared WAV
   * parts or its container metadata.
   */
  private fun duration(session: CaptureSession, chunk: CaptureChunk): Long {
    // Link chunks have no local audio, so their duration is zero.
    if (LinkSource.isLink(chunk)) return 0
    val prepared = File(runtime.store.directory(session.id), "${chunk.id}.prepared")
    // A recorded capture being retranscribed, with no prepared parts yet, is timed from its level
    // record at 16 kHz: 480,000 samples give 30,000 ms.
    val retranscribing = !chunk.pcm && chunk.level != null && session.kind in RECORDED && session.source?.startsWith("retranscription:") == true && !prepared.exists()
    if (retranscribing) return chunk.level!!.samples * 1000L / 16_000L
    // The level record counts samples at the original file's rate.
    if (chunk.pcm && chunk.level != null) return chunk.level!!.samples * 1000L / WavAudio.format(runtime.store.original(session, chunk)).rate
    // Prepared parts are timed from their data bytes after the 44-byte WAV header, divided by the
    // frame size. For example, a stereo 44,100 Hz part of 1,764,044 bytes gives 1,764,000 / 4 =
    // 441,000 frames, which is 10,000 ms. A missing or unreadable part count sums to zero.
    if (!chunk.pcm && prepared.exists()) {
      val parts = DurableFiles.read(prepared)
      val count = parts.getProperty("parts")?.toIntOrNull() ?: 0
      // Part names must be plain file names inside the session directory.
      return (0 until count).sumOf {
        val name = parts.getProperty("part.$it")
        // A name that includes any directory part fails this require and throws
        // IllegalArgumentException.
        require(File(name).name == name)
        val file = File(runtime.store.directory(session.id), name)
        val format = WavAudio.format(file)
        (file.length() - 44).coerceAtLeast(0) / (format.channels * 2) * 1000L / format.rate
      }
    }
    // A PCM chunk without a level record reports zero rather than reading metadata.
    if (chunk.pcm) return 0
    // For other files the duration comes from container metadata. Any RuntimeException is logged
    // and gives zero, and the retriever is released on every path.
    return MediaMetadataRetriever().run {
      try {
        setDataSource(runtime.store.original(session, chunk).absolutePath)
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
      } catch (failed: RuntimeException) { Log.w("CaptureUi", "Audio duration unavailable", failed); 0L } finally { release() }
    }
  }

  fun setting(key: String, value: String) = local.db.durable { checkOwner(); local.dao.putSetting(CaptureSetting(key, value)) }

  /** Keeps the chosen finish options in the capture's metadata. */
  fun keepFinishChoices(id: String, choices: JSONObject) =
    metadata(id) { it.put("finishChoices", choices.toString()) }

  /**
   * Returns null when the row is missing, the key is blank, or the stored text is not valid JSON.
   */
  fun finishChoices(id: String): JSONObject? = local.dao.row(id)
    ?.let { JSONObject(it.metadata).optString("finishChoices").takeIf(String::isNotBlank) }
    ?.let { runCatching { JSONObject(it) }.getOrNull() }

  /**
   * Parses the row's metadata JSON, lets change alter it, and writes it back serialized inside
   * local.edit.
   */
  fun metadata(id: String, change: (JSONObject) -> Unit) {
    checkOwner()
    local.edit(id) { row ->
      val meta = JSONObject(row.metadata)
      change(meta)
      row.copy(metadata = meta.toString())
    }
  }

  fun draft(key: String, text: String) =
    // The text goes through putText; the setting keeps only the reference it returns.
    local.db.durable { checkOwner(); local.dao.putSetting(CaptureSetting(key, local.putText(text))) }

  /**
   * A missing setting gives an empty string, not null.
   */
  fun draftText(key: String): String = local.dao.setting(key)?.value?.let(local::text).orEmpty()
  /**
   * The notes text is stored first, and its reference is written under notesRef in the same
   * durable block.
   */
  fun meetingNotes(id: String, text: String) = local.db.durable { checkOwner(); val ref = local.putText(text); metadata(id) { it.put("notesRef", ref) } }

  fun trash(id: String, value: Boolean) =
    // Refused while the capture is still recording or has chunks in transcription or waiting to upload.
    synchronized(ADMIT) {
    checkOwner()
    val session = runtime.store.get(id)
    // If any condition fails, check throws IllegalStateException and the row is left as it was.
    check(session.owner == owner && session.state != CaptureState.RECORDING && session.state != CaptureState.PAUSED && session.chunks.none { it.state == ChunkState.TRANSCRIBING || it.state == ChunkState.PENDING_UPLOAD })
    // Restoring a card with a scheduled cancellation deletion also stamps cancelledAt with the current time.
    local.edit(id) {
      when {
        // This applies only when cancelledDeletesAt finds a value in the row.
        !value && cancelledDeletesAt(it) != null ->
          it.copy(trashed = false, metadata = JSONObject(it.metadata).put("cancelledAt", System.currentTimeMillis()).toString())
        else -> it.copy(trashed = value)
      }
    }
    // Trashing a capture that still has queued operations wakes the queue.
    if (value && local.dao.pending().any { it.captureId == id }) wake()
  }

  /** Irreversible: deletes a trashed capture's stored files and its local row. */
  fun purge(id: String) {
    // Owner check, store delete, then local row, all under one lock.
    synchronized(ADMIT) {
      checkOwner()
      // An unknown id throws IllegalArgumentException. A capture that is not in the trash, or
      // still has pending operations, throws IllegalStateException.
      val row = requireNotNull(local.dao.row(id))
      check(row.trashed)
      check(local.dao.pending().none { it.captureId == id })
      // The stored files are deleted before the local row is removed.
      runtime.store.delete(id, owner, true)
      local.db.durable { local.dao.remove(id) }
    }
  }
  fun archiveListing(uri: Uri): ArchiveImport.Listing {
    checkOwner()
    // An archive whose kind is not recognized is refused with an ArchiveError before anything is
    // listed.
    val kind = MediaImport.archiveKind(context, uri) ?: throw ArchiveImport.ArchiveError("Ese formato de archivo comprimido no se puede abrir.")
    return ArchiveImport.list(MediaImport.archiveSource(context, uri), kind)
  }

  /** Extracts the chosen archive entries and admits each one as a file capture, returning their ids. */
  fun importArchive(uri: Uri, listing: ArchiveImport.Listing, chosen: List<ArchiveImport.Entry>): List<String> {
    checkOwner()
    val ids = mutableListOf<String>()
    val index = importIndex() // one snapshot for the whole archive, not one per file
    // One batch for the whole extract, whatever the entry count; ended in a finally.
    val batch = com.alrerix.android.net.BatchCopy.started(context, chosen.size)
    try {
    ArchiveImport.extract(
      com.alrerix.android.media.MediaImport.archiveSource(context, uri), listing, chosen, ) { entry, input ->
    checkOwner()
    // Each entry needs its own size plus 512 MiB of free space.
    if (runtime.store.root.usableSpace < entry.size + 536_870_912L) {
      throw ArchiveImport.ArchiveError(
        "No hay espacio libre suficiente para descomprimir «${entry.fileName}».",
      )
    }
    // The MIME type comes from the lowercased text after the last dot. A name with no dot uses the
    // whole name, and an unknown type falls back to octet-stream.
    val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
      entry.fileName.substringAfterLast('.').lowercase(),
    ) ?: "application/octet-stream"
    // Only the session is used from the pair that import returns.
    val session = CaptureEngine(runtime.store).import(owner, CaptureKind.FILE, entry.fileName, type, { input }).first
    // Each admitted entry is checked against the same index snapshot taken before extraction
    // began.
    ids += admitImport(session, entry.fileName, index)
    com.alrerix.android.net.UsageEvents.imported(com.alrerix.android.net.UsageEvents.media(type, entry.fileName), "picker")
    }
    } finally { com.alrerix.android.net.BatchCopy.ended(context, batch) }
    return ids
  }

  /**
   * Copies each picked file into storage and admits it as a file capture, returning the new ids.
   * Files that cannot be used are passed to [refused] and skipped.
   */
  fun import(uris: List<Uri>, refused: (UnusableMedia) -> Unit = {}): List<String> {
    checkOwner()
    // Built when the first file is admitted, then shared by the rest of the batch.
    val index = lazy { importIndex() }
    // Progress is reported per file when more than one file is picked.
    val batch = com.alrerix.android.net.BatchCopy.started(context, uris.size)
    return try {
    val ids = mutableListOf<String>()
    uris.forEachIndexed { position, uri ->
      checkOwner()
      if (uris.size > 1) com.alrerix.android.capture.CopyProgress.file(position + 1, uris.size)
      // A null copy becomes an IllegalArgumentException, which is not caught here and ends the
      // whole batch. UnusableMedia skips only the current file.
      val copied = try {
        com.alrerix.android.media.MediaImport.copyToStorage(context, uri) ?: throw IllegalArgumentException("import_failed")
      } catch (refusal: UnusableMedia) {
        // Reported to the caller instead of being dropped silently.
        refused(refusal)
        return@forEachIndexed
      }
      val imported = requireNotNull(runtime.store.find(copied.file))
      // The stored session must belong to the current owner, otherwise IllegalArgumentException is
      // thrown.
      require(imported.first.owner == owner)
      ids += admitImport(imported.first, copied.displayName, index.value)
      com.alrerix.android.net.UsageEvents.imported(
        com.alrerix.android.net.UsageEvents.media(copied.contentType, copied.displayName), "picker",
      )
    }
    ids
    } finally {
      // The nested finally makes BatchCopy.ended run even if filesDone throws.
      try {
        com.alrerix.android.capture.CopyProgress.filesDone()
      } finally {
        com.alrerix.android.net.BatchCopy.ended(context, batch)
      }
    }
  }

  fun importIndex(): ImportIndex {
    // The rows are read once under the admission lock.
    synchronized(ADMIT) {
      checkOwner()
      // Keeps the owner's untrashed FILE rows that are not yet transcribed, after passing them
      // through printOlderFiles. It groups their ids by content identity, oldest first within each
      // key, in a LinkedHashMap. The blank key is removed, so rows without a content identity are
      // never matched.
      return ImportIndex(
        local.dao.rows().filter { it.owner == owner }
          .let(::printOlderFiles)
          .filter { it.kind == "FILE" && !it.trashed && !com.alrerix.android.capture.RepeatedFiles.transcribed(it) }
          .sortedBy { it.createdAt }
          .groupByTo(LinkedHashMap(), { com.alrerix.android.capture.RepeatedFiles.content(it) }, { it.id })
          .apply { remove("") },
      )
    }
  }

    /*
     * Turns user actions on captures into changes in the runtime store and the local database, and
     * into queued operations, then calls wake so a worker runs them. Every public entry point checks
     * the owner first, and most new work goes through enqueue, which fixes the operation id. Flags
     * kept in each row's metadata JSON (cancelledAt, summaryPartial, deliveredNote, summaryRef,
     * content) decide how a later call behaves. Imports run one at a time under a lock shared across
     * instances, and use an ImportIndex to fold repeated files into the capture already stored.
     */

    /**
     * Local-first capture repository: work is stored locally first and the worker is
     * woken afterwards.
     */
    /**
     * Cancels in the runtime store before the local row, so the local cancel timestamp is written
     * only after the store accepted it.
     */
    fun cancel(id: String) {
        checkOwner()
        runtime.store.cancel(id, owner)
        local.db.durable { local.dao.cancel(id, System.currentTimeMillis()) }
        // A cancelled meeting records when it was cancelled, only once.
        if (runtime.store.get(id).kind == CaptureKind.MEETING) {
            val row = local.dao.row(id)
            // Because the key is checked first, a repeated cancel keeps the first timestamp rather
            // than overwriting it.
            if (row != null && !org.json.JSONObject(row.metadata).has("cancelledAt")) {
                metadata(id) { it.put("cancelledAt", System.currentTimeMillis()) }
            }
        }
        // A cancelled meeting releases its empty note; a failure only keeps the note.
        if (runtime.store.get(id).kind == CaptureKind.MEETING) {
            // Any exception from the release is logged, and cancel still returns normally.
            try {
                releaseEmptyNote(id)
            } catch (e: Exception) {
                TechLog.e("CaptureUi", "empty meeting note kept", e)
            }
        }
    }

    /** Retries a failed summary, regenerates a partial one, delivers an existing one
     * into the note when asked, or queues a new summary. */
    fun summarize(id: String, intoNote: Boolean = false): String {
        checkOwner()
        // Only the last summary operation, in the order the dao returns them, decides which branch
        // runs.
        val operation = local.dao.operations(id).lastOrNull { it.command == "summary" }
        if (operation != null && (operation.state in listOf("failed", "retry_wait") ||
                operation.state == "cancelled_preserved" && operation.receipt == "trashed")
        ) {
            // Reusing the failed operation's id means the caller gets the same id back instead of
            // a second summary.
            retry(operation.id)
            return operation.id
        }
        val row = local.dao.row(id)
        if (operation != null && operation.state in listOf("acknowledged", "result_saved") &&
            row != null && org.json.JSONObject(row.metadata).has("summaryPartial")
        ) {
            // Removing textRef lets enqueue pin the current text, and "again" changes the payload,
            // so the name-based id differs from the partial run's id.
            val again = org.json.JSONObject(operation.payload).apply { remove("textRef") }
                .put("again", operation.id)
            return enqueue(id, "summary", again)
        }
        val note = row?.let { org.json.JSONObject(it.metadata).optString("deliveredNote") }.orEmpty()
        val summaryRef = row?.let { org.json.JSONObject(it.metadata).optString("summaryRef") }.orEmpty()
        // When asked for the note and both a delivered note and a saved summary exist, no new
        // summary is made; the existing one is delivered above the transcript.
        if (intoNote && note.isNotBlank() && summaryRef.isNotBlank()) {
            metadata(id) { it.remove("summaryDismissed") }
            return enqueue(
                id, "deliver",
                org.json.JSONObject().put("summaryDelivery", true).put("aboveTranscript", true),
            )
        }
        // Meetings with a delivered note always auto-deliver. FILE and LINK captures auto-deliver
        // only when intoNote is true, and also ask for a title. All other cases send an empty
        // payload.
        val payload = if (note.isNotBlank() && row?.kind == "MEETING") {
            org.json.JSONObject().put("note", note).put("autoDeliver", true)
        } else if (note.isNotBlank() && intoNote && row?.kind in listOf("FILE", "LINK")) {
            org.json.JSONObject().put("note", note).put("autoDeliver", true).put("title", true)
        } else {
            org.json.JSONObject()
        }
        return enqueue(id, "summary", payload)
    }

    /** Retries a pending or matching failed transcription, superseding the other
     * failed ones, or queues a new transcription. */
    fun continueTranscription(id: String, payload: JSONObject = JSONObject()): String {
        checkOwner()
        val row = local.dao.row(id)
        // Throws for a trashed row, while a missing row (null) passes.
        check(row?.trashed != true)
        val pending = local.dao.pending()
            .firstOrNull { it.captureId == id && it.command == "transcribe" }
        if (pending != null) {
            retry(pending.id)
            return pending.id
        }
        val failed = local.dao.operations(id)
            .filter { it.command == "transcribe" && it.state == "failed" }
        // Compares serialized JSON text, so {"a":1,"b":2} and {"b":2,"a":1} count as different
        // instructions.
        val same = failed.lastOrNull { it.payload == payload.toString() }
        local.db.durable {
            // Every other failed transcription is marked superseded, even when none matches and a
            // new one is queued.
            failed.filter { it.id != same?.id }.forEach {
                local.dao.putOperation(it.copy(state = "acknowledged", receipt = "superseded"))
            }
        }
        if (same != null) {
            retry(same.id)
            return same.id
        }
        // Bypasses enqueue, so each new transcription gets a random id rather than a name-based
        // one.
        return local.enqueue(
            id, "transcribe", payload.toString(), UUID.randomUUID().toString()
        ).also { wake() }
    }

    fun configure(id: String, language: String?, diarization: Boolean, speakers: Int?) {
        checkOwner()
        runtime.store.configure(id, owner, CaptureOptions(language, diarization, speakers))
        metadata(id) {
            it.put("language", language).put("diarization", diarization)
            SpeakerCount.write(it, speakers)
        }
    }

    fun enqueue(id: String, command: String, payload: JSONObject = JSONObject()): String {
        checkOwner()
        // Works on a copy so the caller's JSONObject is never modified.
        val werePayload = payload.toString()
        val payload = JSONObject(werePayload)
        if (command in listOf("summary", "translate", "speech")) {
            // requireNotNull throws IllegalArgumentException when the row or its textRef is
            // missing.
            payload.put(
                "textRef",
                requireNotNull(local.dao.row(id)?.textRef),
            )
        }
        // While no text is saved yet and a transcript is on its way, the operation
        // is not pinned to the empty text.
        if (command in OVER_TEXT) {
            // getString throws if no textRef was put in the payload.
            val unsaved = local.text(payload.getString("textRef")).isBlank()
            if (unsaved && textOnItsWay(id)) payload.remove("textRef")
        }
        val operation = if (
            command in listOf("summary", "translate", "speech", "transcribe", "link")
        ) {
            // Name-based ids let a repeated request replay the same operation id.
            // A different instruction is a new operation.
            val ref = if (command in listOf("summary", "translate", "speech")) {
                local.dao.row(id)?.textRef
            } else {
                ""
            }
            // The same owner, id, command, textRef and payload text always give the same type-3
            // UUID. For example, "o:c1:summary:t1:{}" sent twice yields one id.
            java.util.UUID.nameUUIDFromBytes(
                "$owner:$id:$command:$ref:$payload".toByteArray()
            ).toString()
        } else {
            // Any other command gets a fresh id on every call.
            java.util.UUID.randomUUID().toString()
        }
        return local.enqueue(id, command, payload.toString(), operation)
            .also { wake() }
    }

    /**
     * Returns the id the caller should use: an earlier capture whose original has identical bytes,
     * or this session's own id.
     */
    fun admitImport(session: CaptureSession, title: String, index: ImportIndex? = null): String =
        synchronized(ADMIT) {
            checkOwner()
            require(session.owner == owner)
            project(listOf(session))
            local.edit(session.id) { it.copy(title = title) }
            // single() throws unless the session has exactly one chunk.
            val original = runtime.store.original(session, session.chunks.single())
            val printed = try {
                RepeatedFiles.print(original)
            } catch (e: IOException) {
                TechLog.w("capture", "Imported file not printed", e)
                // When printing fails, the import is kept without content and is not added to the
                // index, so later files can't match against it.
                return session.id
            }
            metadata(session.id) { it.put("content", printed) }
            // Earlier untranscribed captures with the same printed content are
            // candidates; one with identical bytes replaces this import.
            val index = index ?: importIndex()
            val candidates = index.waiting[printed].orEmpty().toList()
            for (id in candidates) {
                val row = local.dao.row(id) ?: continue
                // Skips the import itself, trashed rows, rows already transcribed, and rows whose
                // stored content differs from the index entry.
                if (id == session.id || row.trashed || RepeatedFiles.transcribed(row) ||
                    RepeatedFiles.content(row) != printed
                ) continue
                val existingOriginal = importedOriginal(id) ?: continue
                val same = try {
                    RepeatedFiles.sameBytes(existingOriginal, original)
                } catch (e: IOException) {
                    // A read error counts as different bytes, so the scan moves on to the next
                    // candidate.
                    false
                }
                if (same) {
                    // The new import is deleted from the runtime store and the local database, and
                    // the earlier capture takes its place.
                    runtime.store.delete(session.id, owner, true)
                    local.db.durable { local.dao.remove(session.id) }
                    return id
                }
            }
            // Registering this capture lets later files in the same import match against it.
            index.waiting.getOrPut(printed) { mutableListOf() }.add(session.id)
            session.id
        }

    /**
     * Fills in missing content for FILE rows that are not still being written. If store.get fails,
     * the row counts as not writing.
     */
    private fun printOlderFiles(rows: List<CaptureRow>): List<CaptureRow> = rows.map { row ->
        if (row.kind != "FILE" || JSONObject(row.metadata).has("content") ||
            try {
                runtime.store.get(row.id).chunks.any { it.state == ChunkState.WRITING }
            } catch (e: Exception) {
                false
            }
        ) {
            row
        } else {
            val printed = importedOriginal(row.id)?.let {
                try {
                    RepeatedFiles.print(it)
                } catch (e: IOException) {
                    null
                }
            }.orEmpty()
            metadata(row.id) { it.put("content", printed) }
            // Reads the row again so the caller sees the new metadata, falling back to the old row
            // if it is gone.
            local.dao.row(row.id) ?: row
        }
    }

    private fun importedOriginal(id: String): File? = try {
        val session = runtime.store.get(id)
        // Byte matching needs exactly one finished, non-PCM original of this owner.
        session.chunks.filter { !it.pcm && it.state != ChunkState.WRITING }
            .singleOrNull()?.takeIf { session.owner == owner }
            ?.let { runtime.store.original(session, it) }?.takeIf(File::isFile)
    } catch (e: Exception) {
        // Any failure while looking up the session or its original gives null, which callers treat
        // as no match.
        null
    }

    fun importLinkAudio(
        file: File,
        title: String,
        contentType: String,
        url: String,
    ): String {
        checkOwner()
        // Passes "link:$url" as the idempotency key for this import.
        val (session) = CaptureEngine(runtime.store).import(
            owner, CaptureKind.FILE, file.name, contentType, { file.inputStream() },
            source = "link:$url",
        )
        require(session.owner == owner)
        project(listOf(session))
        local.edit(session.id) {
            it.copy(
                title = title.ifBlank { file.nameWithoutExtension },
                metadata = org.json.JSONObject(it.metadata)
                    .put("sourceUrl", url).toString(),
            )
        }
        return session.id
    }

    /** Capture ids waiting per printed content, shared by the files of one import. */
    class ImportIndex(internal val waiting: MutableMap<String, MutableList<String>>)

    /*
     * Handles capture actions from the UI across three stores: the runtime session store, the local
     * capture table and the notes store. Each capture tracks its note in two places that must stay in
     * step: the session's destination noteId and the local row's JSON metadata (keys "note",
     * "madeNote" and "deliveredNote"). meetingNote() and reentryNote() find or create that note, and
     * releaseEmptyNote() can later take back one made early if it stayed untouched. Most entry points
     * call checkOwner() first and act only on sessions or rows of the current owner. After any note
     * change, wakeNotes() is called.
     */

    /** Marks a cancelled capture as kept. */
    fun keepCancelled(id: String) = metadata(id) { it.put("cancelledKept", true) }

    /** Cancels the transcription; a meeting is also marked as kept. */
    fun cancelTranscription(id: String) {
        cancel(id)
        // The session is read after cancel() has run. Only sessions of kind MEETING get the
        // cancelledKept flag; other kinds are only cancelled.
        if (runtime.store.get(id).kind == CaptureKind.MEETING) keepCancelled(id)
    }

    /**
     * Passes early = false, so no madeNote record is written. releaseEmptyNote() therefore never
     * takes back a note made through this overload.
     */
    fun reentryNote(id: String, folder: String? = null): String = reentryNote(id, folder, false)

    /** Returns the meeting's note, making one in the chosen folder when there is none. */
    fun meetingNote(id: String): String {
        // The folder comes from MeetingChoices only when the key is present, not JSON null and not
        // blank. For example, {"folder": ""} yields null, and the note is created without a
        // folder.
        val note = reentryNote(id, MeetingChoices.forSession(context, id)
            ?.takeIf { !it.isNull("folder") }?.optString("folder")?.takeIf(String::isNotBlank),
            early = true)
        // Both stores are told the note id, even when an existing note was reused rather than
        // made.
        LastMeeting.noteReady(context, id, note)
        MeetingChoices.noteReady(context, id, note)
        return note
    }

    /**
     * Lookup order is the session's destination noteId, then deliveredNote from the row metadata,
     * then a new note. The early returns skip the metadata writes and wakeNotes().
     */
    private fun reentryNote(id: String, folder: String?, early: Boolean): String {
        checkOwner()
        val session = runtime.store.get(id)
        // Throws IllegalArgumentException when the session belongs to a different owner.
        require(session.owner == owner)
        session.destination.noteId?.let { return it }
        // A note already delivered for this capture is reused.
        local.dao.row(id)?.let { captured ->
            JSONObject(captured.metadata).optString("deliveredNote").takeIf(String::isNotBlank)?.let { return it }
        }
        // Falls back to the cui_meeting string when the capture has no local row.
        val title = local.dao.row(id)?.title ?: context.getString(R.string.cui_meeting)
        val note = notes.store.createNote(title, "", "live",
            folder?.takeIf(String::isNotBlank))
        // Storing the noteId on the session makes later calls return at the first lookup instead
        // of creating a second note.
        runtime.store.update(id) { it.copy(destination = it.destination.copy(noteId = note.id)) }
        metadata(id) {
            it.put("note", note.id)
            // Recorded so that releaseEmptyNote can take the note back while it is still empty.
            if (early) it.put("madeNote", JSONObject().put("id", note.id).put("title", note.title)
                .put("folder", folder ?: JSONObject.NULL))
        }
        wakeNotes()
        return note.id
    }

    // Takes back the note that meetingNote() made when nothing has used it since: no
    // other operation or session holds it, and its title and (blank) body are unchanged.
    // The note is archived, and purged unless it is open in the editor.
    //
    // Returns the note's id once released, or null.
    fun releaseEmptyNote(id: String): String? {
        checkOwner()
        val row = local.dao.row(id) ?: return null
        val made = JSONObject(row.metadata).optJSONObject("madeNote") ?: return null
        val note = made.optString("id").takeIf(String::isNotBlank) ?: return null
        // Any pending operation or delivery tied to this capture, directly or through
        // LinkSource.captureOf, blocks the release unless its state is cancelled_preserved.
        if ((local.dao.pending() + local.dao.deliveries()).any {
                (it.captureId == id || LinkSource.captureOf(it) == id) &&
                    it.state != "cancelled_preserved"
            }) return null
        // Another session still writes into the note.
        if (runtime.store.sessions.value.any { it.id != id && it.destination.noteId == note }) return null
        val noteStore = notes.store
        // A count above zero means the note is archived but not purged.
        val keepForOnesself = (LocalNotesStore.openInEditor[note] ?: 0) > 0
        var taken = false
        // The block returns false when the note was used: its title changed, editor steps are
        // pending, it has no body ref, or its body is not blank. It returns true both on release
        // and when the note no longer exists, so the cleanup below still runs for a missing note.
        val rel = noteStore.db.durable {
            val held = noteStore.dao.note(note)
            if (held != null) {
                if (held.title != made.optString("title") || noteStore.editorStepsPending(note)) {
                    return@durable false
                }
                val body = held.bodyRef ?: return@durable false
                // A body that reads as null also fails this test, because null != true.
                if (noteStore.body(body)?.isBlank() != true) return@durable false
                if (!held.archived) noteStore.archive(note)
                // A note open in the editor is archived but not purged.
                if (!keepForOnesself) {
                    noteStore.purgeEntity("note", note)
                    taken = true
                }
            }
            true
        }
        // Only purged notes are added. A note that was only archived is still returned but not
        // added here.
        if (taken) {
            releasedNotes += note
        }
        if (!rel) {
            // The note was used: stop tracking it so it is never taken back.
            metadata(id) { it.remove("madeNote") }
            return null
        }
        // Detach the note only while the session still points at it.
        if (runtime.store.get(id).destination.noteId == note) {
            runtime.store.update(id) { it.copy(destination = it.destination.copy(noteId = null)) }
        }
        // The "note" key is removed only while it names this note, so a different id stored there
        // survives.
        metadata(id) { if (it.optString("note") == note) it.remove("note"); it.remove("madeNote") }
        LastMeeting.noteGone(context, id, note)
        // A folder stored as JSONObject.NULL is not a String, so null is passed.
        MeetingChoices.noteGone(context, id, note, made.opt("folder") as? String)
        wakeNotes()
        return note
    }

    // Deletes the owner's cancelled captures whose retention has passed and that have no
    // pending operation. A capture that fails to delete is logged and kept.
    // Returns the ids of the deleted captures.
    fun expireCancelledMeetings(now: Long = System.currentTimeMillis()): List<String> {
        checkOwner()
        val active = local.dao.pending().map { it.captureId }.toSet()
        // A row whose cancelledDeletesAt is null never expires. With a deadline of 1000, a call at
        // now = 1000 deletes it.
        return local.dao.rows()
            .filter { row ->
                row.owner == owner && !row.trashed &&
                    row.pause == "CANCELLED" &&
                    row.id !in active &&
                    cancelledDeletesAt(row)?.let { it <= now } == true
            }
            .mapNotNull { row ->
                try {
                    // The runtime session is deleted before the local row. If this throws, the row
                    // remains and is tried again on the next call.
                    runtime.store.delete(row.id, owner, true)
                    local.db.durable { local.dao.remove(row.id) }
                    row.id
                } catch (err: Exception) {
                    TechLog.e("CaptureUi", "Canceled meeting kept after its retention", err)
                    null
                }
            }
    }

    /** Legacy dictation recordings not yet imported. */
    fun legacy(): Int = File(context.filesDir, "recordings/dictation").listFiles()
        ?.count {
            // The key is "legacy:name:length", the same one linkLegacy() writes. A file whose size
            // has changed since import counts as new. A missing directory gives 0.
            it.extension == "m4a" && runtime.store.sessions.value.none { s ->
                s.owner == owner && s.source == "legacy:${it.name}:${it.length()}"
            }
        } ?: 0

    /** Imports legacy dictation recordings, skipping those already imported. */
    fun linkLegacy() {
        checkOwner()
        File(context.filesDir, "recordings/dictation").listFiles()
            ?.filter { it.extension == "m4a" }?.forEach { file ->
                val key = "legacy:${file.name}:${file.length()}"
                // Skips files already imported for this owner under the same name-and-length key.
                if (runtime.store.sessions.value.any { it.owner == owner && it.source == key }) return@forEach
                CaptureEngine(runtime.store).import(owner, CaptureKind.FILE, file.name, "audio/mp4",
                    { file.inputStream() }, source = key)
            }
        // Runs even when no file was imported.
        project()
    }

    fun transcriptionTarget(id: String, again: Boolean, separate: Boolean): String {
        checkOwner()
        val session = runtime.store.get(id)
        // A capture counts as archived when any chunk holds pcm.
        val archived = session.chunks.any { it.pcm }
        // A split is needed when the requested separation differs from the session's diarization
        // setting and some chunk has a job with no result yet.
        val split = session.options.diarization != separate &&
            session.chunks.any { it.jobId != null && runtime.store.result(session, it) == null }
        // For example, with again = false, separate = false and diarization = false, split is
        // false and the same id is returned.
        if (!again && !split && !(separate && archived)) return id
        if (id in transcribingAudio(local.dao.rows(), local.dao.pending())) {
            throw TranscriptionUnderWay(context.getString(R.string.cui_transcription_under_way))
        }
        // Replay needs the original audio of every chunk; without it the audio is gone.
        if (session.chunks.isEmpty() || session.chunks.any { !runtime.store.original(session, it).exists() }) throw AudioGone()
        // Replays the whole capture only when separation is requested and pcm chunks exist.
        return replay(id, whole = separate && archived)
    }

    /*
     * Turns stored captures into new work and drains the queue of pending capture operations. replay
     * copies a finished capture's chunks into a fresh session, either one by one or joined into a
     * single WAV by joinParts, then projects it into the local store. If that fails, the new session
     * is removed again. drain first waits for live streams tied to queued transcriptions, then
     * drainQueue runs the operations through runOperation. runOperation marks each operation in the
     * process-wide sendingNow set while send handles it.
     */

    /**
     * liveOwns is only passed on to LiveDictation.awaitSettled, and freeBytes supplies the free-space
     * figure that replay checks.
     */

    @Throws(IOException::class)
    fun replay(id: String, whole: Boolean): String {
        checkOwner()
        val previous = runtime.store.get(id)
        // Fails with IllegalArgumentException for another owner's capture or one still recording.
        require(previous.owner == owner && previous.state != CaptureState.RECORDING)
        check(previous.chunks.none { it.state == ChunkState.WRITING })
        // Sorting by index keeps copies and the joined audio in chunk order.
        val parts = previous.chunks.sortedBy { it.index }.map { it to runtime.store.original(previous, it) }
        val required = parts.sumOf { it.second.length() }
        val free = freeBytes()
        // Keep 64 MiB of headroom beyond the copied audio.
        if (free < 67_108_864L + required) {
            // For example, 5,000,000 bytes of audio needs 72,108,864 free, so 70,000,000 free
            // throws.
            throw NoSpaceForCopy(required)
        }
        // The new session keeps the old owner, kind and destination, and is tagged with the source
        // id.
        val session = runtime.store.create(
            owner,
            previous.kind,
            previous.destination,
            "retranscription:$id",
        )
        try {
            if (whole) {
                joinParts(parts, session)
            } else {
                parts.forEach { (part, source) ->
                    val copy = runtime.store.reserve(
                        session.id,
                        File(part.originalName).extension,
                        part.contentType,
                        part.pcm,
                    )
                    source.inputStream().use {
                        DurableFiles.copy(it, runtime.store.original(session, copy))
                    }
                    runtime.store.updateChunk(session.id, copy.id) {
                        it.copy(
                            state = ChunkState.SAVED,
                            level = part.level,
                            isFinal = part.isFinal,
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // Any failure removes the half-built session from both stores, and a cleanup error is
            // attached as suppressed so the first error is the one thrown.
            try {
                runtime.store.delete(session.id, owner, true)
                local.db.durable { local.dao.remove(session.id) }
            } catch (cleanup: Exception) {
                error.addSuppressed(cleanup)
            }
            throw error
        }
        project(listOf(runtime.store.get(session.id)))
        metadata(session.id) { it.put("previous", id) }
        return session.id
    }

    @Throws(IOException::class)
    private fun joinParts(
        parts: List<Pair<CaptureChunk, File>>,
        session: CaptureSession,
    ) {
        // Skip parts too small to hold audio.
        val audible = parts.filter { it.second.length() >= 46L }
        // Throws IllegalStateException when every part is under the size limit.
        check(audible.isNotEmpty())
        // A stored level is reused, and only parts without one are measured from the file.
        val levels = audible.map { (part, file) ->
            part.level ?: WavAudio.measure(file)
        }
        // Levels merge by adding samples and squared sums and keeping the largest peak, so (1000,
        // 4.0, 0.5) and (500, 1.0, 0.8) give (1500, 5.0, 0.8).
        val audio = AudioLevel(
            samples = levels.sumOf { it.samples },
            sumSquares = levels.sumOf { it.sumSquares },
            peak = levels.maxOf { it.peak },
        )
        val output = runtime.store.reserve(session.id, "wav", "audio/wav", false)
        val level = WavAudio.join(audible.map { it.second }, runtime.store.original(session, output), audio)
        runtime.store.updateChunk(session.id, output.id) {
            it.copy(state = ChunkState.SAVED, level = level, isFinal = true)
        }
    }

    private fun translationTitle(createdAt: Long): String =
        context.getString(R.string.cui_note_translation, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(createdAt)))

    /**
     * Creates a local-only row under a random UUID; only kind "TRANSLATE" gets the translation
     * title.
     */
    fun textDraft(text: String, kind: String): String {
        checkOwner()
        val id = UUID.randomUUID().toString()
        local.project(
            CaptureRow(
                id = id,
                owner = owner,
                kind = kind,
                title = context.getString(
                    if (kind == "TRANSLATE") {
                        R.string.tt_result_translate
                    } else {
                        R.string.cui_read
                    },
                ),
                createdAt = System.currentTimeMillis(),
            ),
            text,
        )
        return id
    }

    fun original(id: String): File {
        checkOwner()
        val session = runtime.store.get(id)
        require(session.owner == owner)
        // Takes the first finished chunk in stored order rather than by index, and throws
        // NoSuchElementException if every chunk is still writing.
        return session.chunks.first { it.state != ChunkState.WRITING }.let { runtime.store.original(session, it) }
    }

    fun originals(id: String): List<File> {
        checkOwner()
        val session = runtime.store.get(id)
        require(session.owner == owner)
        val kept = session.chunks
            .sortedBy { it.index }
            .filter { it.state != ChunkState.WRITING }
            .map { runtime.store.original(session, it) }
        check(kept.isNotEmpty())
        return kept
    }

    fun drain(): Boolean {
        // Each queued transcription waits up to 20 s for the meeting stream and 19 s for dictation
        // before the queue runs.
        local.dao.pending()
            .filter { it.command == "transcribe" }
            .forEach { item ->
                LiveMeetingStream.awaitSettled(item.captureId, 20_000L)
                com.alrerix.android.capture.LiveDictation.awaitSettled(chunkIds(item.captureId), 19_000L, liveOwns)
            }
        return drainQueue()
    }

    private fun chunkIds(captureId: String): List<String> =
        runtime.store.sessions.value.find { it.id == captureId }?.chunks?.map { it.id }.orEmpty()

    /**
     * Synchronized, so one pass per instance runs at a time.
     */
    @Synchronized
    private fun drainQueue(): Boolean {
        if (!active()) return false
        waitedForText.clear()
        val all = local.dao.pending()
        // Queued file transcriptions run two at a time when more than one is waiting.
        val parallel = all.filter { item ->
            item.command == "transcribe" && item.state in RUNNABLE &&
                local.dao.row(item.captureId)?.kind == "FILE"
        }.map(CaptureOperation::id).toSet().takeIf { it.size > 1 }.orEmpty()
        var delivered = false
        if (parallel.isNotEmpty()) {
            val pool = Executors.newFixedThreadPool(2) { Thread(it, "alrerix-files") }
            var error: Throwable? = null
            try {
                // Each task checks active() again, because the pass may have stopped while it
                // waited for a thread.
                parallel.map { id -> pool.submit(Callable { active() && runOperation(id) }) }
                    .forEach { future ->
                        try {
                            if (future.get()) delivered = true
                        } catch (execution: ExecutionException) {
                            // Only the first failure is kept, and it is rethrown after every
                            // future has been awaited and the pool shut down.
                            if (error == null) error = execution.cause ?: execution
                        }
                    }
            } finally {
                pool.shutdown()
            }
            error?.let { throw it }
        }
        // Runs the remaining operations in queue order, skipping those already run in parallel.
        for (item in all) {
            if (!active()) break
            if (item.id !in parallel && runOperation(item.id)) delivered = true
        }
        waitedForText.toList().forEach { id ->
            if (active() && runOperation(id)) delivered = true
        }
        // Deliver anything ready regardless of whether a transcription happened in this pass.
        return deliverLocal() || delivered
    }

    @Throws(IOException::class, JSONException::class)
    private fun runOperation(operationId: String): Boolean {
        // The id stays in sendingNow only while send runs, and finally removes it even when send
        // throws.
        sendingNow += operationId
        return try {
            send(operationId)
        } finally {
            sendingNow -= operationId
        }
    }

    /*
     * Runs one queued capture operation (transcribe, translate, summary or link) through its provider
     * call and records the outcome in the local store for this owner. Each operation moves from its
     * stored state to "sending" or "provider_pending", then to an acknowledged receipt, to
     * "cancelled_preserved", or to a failure state. The operation is re-read from the database after
     * each long step so that a cancellation arriving mid-call is respected. send returns true only
     * when the operation was left in "retry_wait" or "provider_pending"; every other outcome,
     * including success, returns false.
     */

    /**
     * The injected functions carry out the work: transcribe for audio, paid for billed HTTP requests
     * (path, body, owner, request id), wake after a delivery, and liveOwns for the live dictation
     * check.
     */

    private fun send(operationId: String): Boolean {
        val operation = requireNotNull(local.dao.operation(operationId))
        // A result saved earlier is checked against its receipt before acknowledging. Speech
        // compares the audio file length with the recorded byte count; other commands re-hash the
        // stored text and compare it with textHash. A mismatch throws, because this check sits
        // outside the try.
        if (operation.state == "result_saved") {
            val receipt = requireNotNull(operation.receipt)
            requireNotNull(local.dao.row(operation.captureId))
            val json = JSONObject(receipt)
            if (operation.command == "speech") {
                check(File(runtime.store.root, json.getString("audio")).length() == json.getLong("bytes"))
            } else {
                check(BodyCodec.hash(local.text(json.getString("textHash"))) == json.getString("textHash"))
            }
            if (operation.command == "summary") confirmSummary(operation.captureId, operation.id)
            local.acknowledge(operation.id, receipt)
            return false
        }
        // These early exits leave the row untouched, so a later pass can pick it up again.
        if (operation.state !in RUNNABLE) return false
        if (operation.command == "deliver") return false
        if (operation.command == "speech") return false
        if (operation.command == "transcribe" && stillRecording(operation.captureId)) return false
        // The owner and payload-hash checks also sit outside the try. A tampered or foreign
        // payload throws to the caller instead of being marked as failed.
        check(operation.owner == owner)
        check(BodyCodec.hash(operation.payload) == operation.payloadHash)
        val json = JSONObject(operation.payload)
        // Matters only when the operation was already "provider_pending". In that case an
        // ApiException raised before any new request was started is not treated as terminal.
        var requestStarted = false
        return try {
            // An operation whose capture sits in the trash is cancelled before it is sent
            if (operation.state != "provider_pending") {
                val trashedRow = local.dao.row(operation.captureId)?.takeIf { it.trashed }
                if (trashedRow != null) {
                    // The cancelled state and the delivery of the original are written in one
                    // durable block, so neither can persist without the other.
                    local.db.durable {
                        local.dao.putOperation(
                            operation.copy(
                                state = "cancelled_preserved",
                                receipt = "trashed",
                                error = null,
                            ),
                        )
                        deliverOriginal(operation, json)
                    }
                    TechLog.i("CaptureUi", "Operation canceled, its recording is in the trash: ${operation.command}")
                    return false
                }
            }
            val source = if (operation.command in OVER_TEXT) {
                val text = sourceText(operation, json)
                if (text == null) {
                    // Returning false here keeps the row runnable, so the operation is not marked
                    // for a retry wait.
                    waitedForText.add(operation.id)
                    return false
                }
                text
            } else ""
            // An operation over text has nothing to work on when the capture has no text
            if (operation.command in OVER_TEXT && source.isBlank()) {
                local.acknowledge(operation.id, "no_text")
                TechLog.i("CaptureUi", "Operation closed, its capture has no text: ${operation.command}")
                return false
            }
            // "provider_pending" is kept as it is so that the translate branch below resumes from
            // a receipt instead of sending again.
            local.db.durable {
                local.dao.putOperation(
                    operation.copy(
                        state = if (operation.state == "provider_pending") {
                            operation.state
                        } else {
                            "sending"
                        },
                        error = null,
                    ),
                )
            }
            val response = when (operation.command) {
                "transcribe" -> {
                    // An unsettled live stream throws an IOException into the catch below, which
                    // normally leaves the operation waiting for a retry.
                    if (!LiveMeetingStream.awaitSettled(operation.captureId, 0L)) throw IOException("live_settling")
                    if (!com.alrerix.android.capture.LiveDictation.awaitSettled(chunkIds(operation.captureId), 0L, liveOwns)) {
                        throw IOException("live_settling")
                    }
                    // A capture cut in the meantime is not transcribed
                    if (cutWhileAsking(operation, runtime.store.get(operation.captureId))) {
                        throw LinkSource.Unavailable("cut")
                    }
                    transcribe(context, operation.captureId)
                    project(listOf(runtime.store.get(operation.captureId)))
                    checkOwner()
                    // The row is re-read because a cancel may have landed while transcribe ran. A
                    // cancelled row skips the follow-up steps and cancels the capture in the
                    // store.
                    val targetTranscribe = local.dao.operation(operation.id)
                    if (targetTranscribe?.state != "cancelled_preserved") {
                        afterTranscribe(operation.captureId, operation.id, json)
                        countSilentFile(operation.captureId)
                    } else runtime.store.cancel(operation.captureId, owner)
                    // The receipt stores the row's textRef under textHash, which is the value the
                    // result_saved check re-hashes on a later pass.
                    JSONObject().put("textHash", local.dao.row(operation.captureId)?.textRef).toString()
                }
                "translate" -> {
                    val meetingTarget = requireNotNull(local.dao.row(operation.captureId))
                    val body = JSONObject().put("request_id", operation.id)
                    val localText = if (meetingTarget.kind == "MEETING") {
                        translateMeeting(operation, source, json.getString("target")) { requestStarted = true }
                    } else null
                    val decoded = localText?.let { JSONObject().put("text", it) } ?: run {
                        // Failing here throws an IllegalStateException with the message
                        // "text_too_long". The catch maps that message to "failed".
                        check(source.length <= 12_000) { "text_too_long" }
                        body.put("text", source).put("target_language", json.getString("target"))
                            .put("idempotency_key", operation.id)
                        local.db.durable {
                            // "provider_pending" is persisted before the paid call, so a crash
                            // mid-request leaves a row that the next pass resumes with the same
                            // idempotency key.
                            local.dao.putOperation(operation.copy(state = "provider_pending"))
                        }
                        // A request already pending is resumed from its receipt when one exists
                        if (operation.state == "provider_pending") {
                            val resolved = receipt(operation.id)
                            if (resolved == null) {
                                requestStarted = true
                                JSONObject(paid(context, "/v1/translate", body.toString(), owner, operation.id, null))
                            } else {
                                check(resolved.getString("request_id") == operation.id)
                                // If no response is stored yet and the status is neither failed
                                // nor released, error("provider_pending") throws. The catch then
                                // keeps "provider_pending" because that exception is not an
                                // ApiException, and send returns true.
                                resolved.optJSONObject("response") ?: if (resolved.optString("status") in listOf("failed", "released")) {
                                    throw ProviderFailed()
                                } else error("provider_pending")
                            }
                        } else {
                            JSONObject(paid(context, "/v1/translate", body.toString(), owner, operation.id, null))
                        }
                    }
                    checkOwner()
                    val text = decoded.getString("text")
                    // A blank translation becomes ProviderFailed, so it ends as "failed" rather
                    // than delivering empty text.
                    if (text.isBlank()) throw ProviderFailed()
                    val deliveryResult = JSONObject().put("textHash", BodyCodec.hash(text)).toString()
                    local.db.durable {
                        saveTranslation(operation, text, deliveryResult, json)
                    }
                    // wake runs only after the durable delivery has committed.
                    if (json.optBoolean("deliver")) wake()
                    deliveryResult
                }
                "summary" -> summary(operation, json, source) { requestStarted = true }
                "link" -> {
                    val url = json.getString("url")
                    // A fresh session per attempt would hand one link to two records once either creation commits alone
                    val resumed = operation.receipt?.let { JSONObject(it).optString("captureId") }?.takeIf { it.isNotBlank() }
                    val session = resumed?.let { runtime.store.get(it) }
                        ?: LinkSource.create(runtime.store, owner, url).also { session ->
                            local.db.durable {
                                local.dao.putOperation(
                                    requireNotNull(local.dao.operation(operation.id))
                                        .copy(receipt = JSONObject().put("captureId", session.id).toString()),
                                )
                            }
                        }
                    require(session.owner == owner)
                    if (cutWhileAsking(operation, session)) throw LinkSource.Unavailable("cut")
                    // Configuration is applied before transcribe runs on the session.
                    configureAfterProject(session.id, json)
                    transcribe(context, session.id)
                    project(listOf(runtime.store.get(session.id)))
                    // The capture takes the link's title when one is known
                    LinkSource.title(runtime.store, runtime.store.get(session.id))
                        ?.let { local.edit(session.id) { row -> row.copy(title = it) } }
                    // Unlike transcribe, a cancelled link skips the follow-up steps but does not
                    // cancel the capture in the store.
                    val targetLink = local.dao.operation(operation.id)
                    if (targetLink?.state != "cancelled_preserved") {
                        afterTranscribe(session.id, operation.id, json)
                        countSilentFile(session.id)
                    }
                    JSONObject().put("captureId", session.id).toString()
                }
                else -> error("unsupported_operation")
            }
            val targetFinal = local.dao.operation(operation.id)
            // The re-read state decides the outcome: a cancelled row keeps the response as its
            // receipt, while any other row is acknowledged.
            if (targetFinal?.state == "cancelled_preserved") {
                // A cancellation that arrived meanwhile keeps the result without acknowledging it
                local.db.durable {
                    local.dao.putOperation(operation.copy(state = "cancelled_preserved", receipt = response))
                }
            } else {
                local.acknowledge(operation.id, response)
            }
            false
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation is rethrown before the generic Exception catch, so it never
            // becomes a stored failure.
            throw cancelled
        } catch (error: TranscriptionCancelled) {
            // A user-cancelled transcription only clears its progress and leaves the operation
            // state alone.
            TranscriptionProgress.clear(operation.captureId)
            false
        } catch (error: Exception) {
            val target = requireNotNull(local.dao.operation(operation.id))
            TechLog.e("CaptureUi", "Operation preserved: ${operation.command}", error)
            // For example, a first translate attempt that gets a 429 makes this true, so the
            // ladder below skips "provider_pending" and yields "retry_wait". A 503 leaves it
            // false, so the row stays "provider_pending".
            val audioTerminal = !(operation.state == "provider_pending" && !requestStarted) &&
                error is ApiClient.ApiException && error.code in listOf(400, 401, 402, 403, 413, 422, 429)
            val businessFailureCode = when {
                operation.command == "transcribe" -> FileFailure.code(error)
                operation.command == "link" && error is JobLost -> "job_lost"
                else -> null
            }
            // The order of these cases matters. A cancellation always wins, then final failures,
            // then a pending provider request, then a pending delivery, and retry_wait otherwise.
            val state = when {
                target.state == "cancelled_preserved" -> "cancelled_preserved"
                error is LinkSource.Unavailable || error is ProviderFailed ||
                    error is TranscriptionJobExpired ||
                    noCredits(error) ||
                    error.message == "text_too_long" ||
                    refusedText(operation.command, error) ||
                    businessFailureCode in FileFailure.FINAL || businessFailureCode == "job_lost" || businessFailureCode == "rejected" || businessFailureCode == "audio_full" -> "failed"
                target.state == "provider_pending" && !audioTerminal -> "provider_pending"
                error.message == "delivery_pending" -> "delivery_pending"
                else -> "retry_wait"
            }
            local.db.durable {
                recordFailure(target, state, error, operation, businessFailureCode, json)
            }
            // A final translate failure with deliver set still calls wake, just as a successful
            // delivery does.
            if (state == "failed" && operation.command == "translate" && json.optBoolean("deliver")) {
                wake()
            }
            if (noCredits(error)) batchOf(operation)?.let {
                UsageEvents.batchWaiting("no_credits", it)
            }
            if (state == "failed" &&
                operation.command in listOf("transcribe", "link") && active() && !InAppNotices.appShown
            ) {
                // For a link, the receipt may point at the session created by this operation, so
                // that capture is named in the notice; otherwise the operation's own capture is
                // used.
                val noticeCaptureId = local.dao.operation(operation.id)?.let { LinkSource.captureOf(it) }
                    ?: operation.captureId
                TranscriptionNotice.failed(
                    context,
                    noticeCaptureId,
                    local.dao.row(noticeCaptureId)?.title,
                    operation.command == "link",
                )
            }
            // Only these two states ask the caller to run the operation again.
            state in listOf("retry_wait", "provider_pending")
        }
    }

    /*
     * Persists what capture operations produce: translated text, result references, error codes for
     * failed attempts and the markdown of meeting summaries. Row metadata is a JSON string that is
     * parsed, changed in place and written back on each edit, while operations move between statuses
     * such as provider_pending, result_saved and failed. A summary first marks its operation pending
     * and loads a per-operation call record, then reuses cached parts only when the text hash matches
     * and saves each finished part as it arrives. Finally it writes the text, the row metadata and the
     * operation status in one durable block, and may queue a delivery.
     */

    // This file holds part of the class CaptureUiRepository. It covers the send path,
    // which saves translated and result text and records failures, and the summary path, which
    // builds, stores and delivers meeting summaries.
    //
    // Members used here and declared elsewhere in the class:
    //   fun active(): Boolean
    //   private fun checkOwner()
    //   private fun applySummaryMeta(textRef: String, options: JSONObject, blocks: MeetingSummary.Blocks, partial: String?, autoDeliver: Boolean, repository: CaptureUiRepository, operation: CaptureOperation, result: MeetingSummary.Result, meta: JSONObject)
    //   private fun summaryCall(op: CaptureOperation, attempt: Int, slot: String, second: Boolean, system: String, prompt: String, maxTokens: Int?, sent: () -> Unit): MeetingSummary.Answer
    //   private fun confirmSummary(captureId: String, opId: String)
    //   private fun deliverOriginal(op: CaptureOperation, data: JSONObject)
    // and top-level in this file: noCredits(e), refusedText(command, e).

  // Stores the translated text, marks the operation saved and, unless the session was
  // cancelled, queues a delivery of the translation.
  private fun saveTranslation(op: CaptureOperation, translated: String?, resultRef: String?, data: JSONObject) {
    // translated must not be null; a null value throws before anything is stored, so the row and
    // the operation stay unchanged.
    val translatedRef = local.putText(translated!!)
    local.edit(op.captureId) {
      val meta = JSONObject(it.metadata).put("translatedRef", translatedRef)
      meta.remove("translateParts")
      it.copy(metadata = meta.toString())
    }
    // The operation is reloaded by id rather than copied from op, so fields written since op was
    // read are kept; a missing operation throws.
    local.dao.putOperation(
      requireNotNull(local.dao.operation(op.id)).copy(state = "result_saved", receipt = resultRef),
    )
    // Cancellation is read from the runtime's in-memory sessions; a session absent from that list
    // counts as not cancelled.
    val cancelled = runtime.store.sessions.value.any { it.id == op.captureId && it.pauseReason == PauseReason.CANCELLED }
    if (data.optBoolean("deliver") && !cancelled) {
      // data.put changes the caller's object as well as building the payload, and the key is a
      // name-based UUID of the operation id, so a repeated save yields the same key.
      local.enqueue(
        op.captureId,
        "deliver",
        data.put("translated", true).toString(),
        UUID.nameUUIDFromBytes("delivery:${op.id}".toByteArray()).toString(),
      )
    }
  }

  private fun saveResultRef(op: CaptureOperation, resultRef: String?) {
    // Only resultRef changes; status and every other field come from the stored operation, which
    // must exist.
    local.dao.putOperation(requireNotNull(local.dao.operation(op.id)).copy(receipt = resultRef))
  }

  // Maps the failure to an error code, stores it with the new status and resets the
  // summary call record of this operation.
  private fun recordFailure(
    current: CaptureOperation,
    status: String,
    e: Exception,
    op: CaptureOperation,
    error: String?,
    data: JSONObject,
  ) {
    val dao = local.dao
    // Branches are tried in order and the first match wins: an HTTP 413 that refusedText accepts
    // for this command becomes text_too_long, while the same refusal with any other code falls
    // through to text_refused.
    val code =
      when {
        !active() -> "auth"
        e is LinkSource.Unavailable -> "link_${e.reason}"
        e is ProviderFailed -> "provider_failed"
        e is TranscriptionJobExpired -> "job_expired"
        noCredits(e) -> "no_credits"
        e.message == "text_too_long" ||
          (e is ApiClient.ApiException && e.code == 413 && refusedText(op.command, e)) -> "text_too_long"
        refusedText(op.command, e) -> "text_refused"
        // provider_pending becomes the code only when no exception-based case matched first.
        status == "provider_pending" -> "provider_pending"
        op.command == "link" && error == "job_lost" -> "link_job_lost"
        else -> error ?: "processing"
      }
    // The status and code are written onto current, not op, so the caller chooses which snapshot
    // of the operation is stored.
    dao.putOperation(current.copy(state = status, error = code))
    if (status == "failed") {
      deliverOriginal(op, data)
    }
    // The call record is touched only for summary operations whose capture row still exists and
    // whose status is not provider_pending.
    if (op.command == "summary" && status != "provider_pending" && local.dao.row(op.captureId) != null) {
      editSummary(op.captureId) { meta ->
        meta.optJSONObject("summaryCalls")?.takeIf { it.optString("op") == op.id }?.let { calls ->
          calls.put("kept", JSONArray())
          if (status == "failed" && e is ProviderFailed) {
            calls.put("attempt", calls.optInt("attempt") + 1).put("sent", JSONArray())
          }
        }
      }
    }
  }

  /**
   * Dates the summary by the capture row's creation time in the device's time zone, and falls back
   * to today when the row is gone.
   */
  private fun summaryDay(captureId: String) =
    local.dao.row(captureId)?.let { Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() }
      ?: LocalDate.now()

  private fun editSummary(captureId: String, change: (JSONObject) -> Unit) {
    local.edit(captureId) {
      val json = JSONObject(it.metadata)
      change(json)
      it.copy(metadata = json.toString())
    }
  }

  /**
   * Returns the stored record only when it belongs to opId; otherwise a fresh one with attempt 0
   * and empty sent and kept lists, which this call does not store.
   */
  private fun summaryCalls(meta: JSONObject, opId: String): JSONObject =
    meta.optJSONObject("summaryCalls")?.takeIf { it.optString("op") == opId }
      ?: JSONObject().put("op", opId).put("attempt", 0).put("sent", JSONArray()).put("kept", JSONArray())

  private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

  private fun summary(op: CaptureOperation, data: JSONObject, text: String, sent: () -> Unit): String {
    // This hash decides whether cached parts may be reused and tags the parts saved below.
    val hash = BodyCodec.hash(text)
    // Mark the operation pending and load this operation's call record in one durable commit.
    var calls = JSONObject()
    local.db.durable {
      local.dao.putOperation(
        requireNotNull(local.dao.operation(op.id)).copy(state = "provider_pending"),
      )
      editSummary(op.captureId) {
        // calls is captured here and supplies the attempt number to every provider call; it is not
        // reloaded after parts are saved.
        calls = summaryCalls(it, op.id)
        it.put("summaryCalls", calls)
      }
    }
    // Cached parts only count when they were made from the same text.
    val cache =
      JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata)
        .optJSONObject("summaryParts")
        ?.takeIf { it.optString("text") == hash }
    val cachedParts = cache?.optJSONArray("parts")
    // The list keeps the cache's length and order, with null where an entry is not an object; with
    // no usable cache it is empty.
    val parts =
      MutableList(cachedParts?.length() ?: 0) {
        cachedParts
          ?.optJSONObject(it)
          ?.let(MeetingSummary.Blocks::fromJson)
      }
    val result =
      MeetingSummary.summarize(
        text,
        data.optBoolean("title"),
        summaryDay(op.captureId),
        parts,
        { segment ->
          MeetingSummary.Call { second, system, prompt, maxTokens ->
            summaryCall(op, calls.optInt("attempt"), segment, second, system, prompt, maxTokens, sent)
          }
        },
        // Each finished part is saved together with the ids it kept.
        { _, _, kept ->
          local.db.durable {
            editSummary(op.captureId) { meta ->
              meta.put(
                "summaryParts",
                JSONObject()
                  .put("text", hash)
                  .put("parts", JSONArray(parts.map { it?.toJson() ?: JSONObject.NULL })),
              )
              val current = summaryCalls(meta, op.id)
              // New kept ids are appended to those already stored, so ids from earlier parts of
              // this operation remain.
              current.put("kept", JSONArray(current.getJSONArray("kept").strings() + kept))
              meta.put("summaryCalls", current)
            }
          }
        },
      )
    // checkOwner runs after the provider calls and before anything below is read or written.
    checkOwner()
    val stored =
      if (data.has("again")) {
        requireNotNull(local.dao.row(op.captureId))
          .let { JSONObject(it.metadata).optJSONObject("summaryBlocks") }
          ?.let(MeetingSummary.Blocks::fromJson)
      } else {
        null
      }
    // A partial result on a refresh keeps the richer of the stored and the new blocks.
    val blocks =
      if (result.blocks.partial == null || stored == null) {
        result.blocks
      } else {
        // requireNotNull throws if richer returns null, and nothing is written in that case.
        requireNotNull(MeetingSummary.richer(stored, result.blocks))
      }
    // Reference equality tells whether the new blocks won; when richer returns the stored ones,
    // overwrite is false.
    val overwrite = blocks === result.blocks
    val partial = blocks.partial
    val heading =
      context.getString(
        if (partial != null) R.string.cui_summary_partial_heading else R.string.cui_summary_heading,
      )
    val markdown =
      MeetingSummary.markdown(
        blocks,
        MeetingSummary.Labels(
          heading,
          context.getString(R.string.cui_summary_decisions),
          context.getString(R.string.cui_summary_open_questions),
          context.getString(R.string.cui_summary_next_steps),
        ),
      )
    // The text is stored before the row points at it, and the row before the operation
    // is marked saved.
    val meta = JSONObject().put("textHash", BodyCodec.hash(markdown))
    // resultRef holds the JSON of the markdown's hash, not a reference to the stored text.
    val resultRef = meta.toString()
    local.db.durable {
      val textRef = local.putText(markdown)
      editSummary(op.captureId) {
        applySummaryMeta(textRef, data, blocks, partial, overwrite, result, op, it)
      }
      local.dao.putOperation(
        requireNotNull(local.dao.operation(op.id)).copy(state = "result_saved", receipt = resultRef),
      )
      val cancelled = runtime.store.sessions.value.any { it.id == op.captureId && it.pauseReason == PauseReason.CANCELLED }
      // Only a summary that was not replaced by stored blocks is delivered automatically,
      // and never for a cancelled session.
      if (data.optBoolean("autoDeliver") && !cancelled && overwrite) {
        local.enqueue(
          op.captureId,
          "deliver",
          JSONObject(data.toString()).apply {
            remove("autoDeliver")
            remove("textRef")
          }.put("summaryDelivery", true).put("aboveTranscript", true).toString(),
          UUID.nameUUIDFromBytes("summary-delivery:${op.id}".toByteArray()).toString(),
        )
      }
    }
    if (partial != null) TechLog.e("CaptureUi", "summary_partial: $partial")
    // wake runs whenever autoDeliver is set, even when a cancelled session or a kept stored
    // summary meant nothing was queued.
    if (data.optBoolean("autoDeliver")) wake()
    // confirmSummary runs only after the durable block has committed.
    confirmSummary(op.captureId, op.id)
    // The caller gets the same resultRef that was stored on the operation.
    return resultRef
  }

    /*
     * Runs the paid provider calls behind meeting summaries and translations so that each call can be
     * settled after a relaunch without being sent twice. Request ids are name-based UUIDs built from
     * the op id and a slot, so a repeated call gets the same id. Before each spend, the id is written
     * durably into the capture metadata (`summaryCalls.sent`, or `translateParts.sent`). If the op is
     * already `provider_pending`, the code reads the usage ledger through `lookup` and does not call
     * `paid` again. Summary call ids kept for later are confirmed through `confirm`, which updates
     * `summaryCredits` and `summaryBilling`.
     */

    /**
     * The three function parameters do all network work: `paid` sends a spending request under a
     * request id, `lookup` reads a ledger row by path, and `confirm` posts a delivery confirmation.
     */
    /** Writes a finished summary's fields and call bookkeeping into the capture metadata. */
    private fun applySummaryMeta(
        summaryRef: String,
        request: JSONObject,
        blocks: MeetingSummary.Blocks,
        partial: String?,
        keep: Boolean,
        result: MeetingSummary.Result,
        operation: CaptureOperation,
        meta: JSONObject,
    ) {
        meta.put("summaryRef", summaryRef)
        // The title is stored only when the request asked for one and the blocks actually hold
        // one.
        if (request.optBoolean("title") && blocks.title != null) {
            meta.put("summaryTitle", blocks.title)
        }
        val summaryDue = JSONObject()
        // Due keys are 1-based positions and null entries are skipped, so due `[null, "Fri"]`
        // becomes `{"2": "Fri"}`.
        blocks.due?.forEachIndexed { index, value ->
            if (value != null) summaryDue.put((index + 1).toString(), value)
        }
        meta.put("summaryDue", summaryDue)
        meta.put("summarySteps", JSONArray(blocks.nextSteps))
        // A partial result also stores the full blocks, so a later run can continue from them.
        if (partial != null) {
            meta.put("summaryPartial", partial).put("summaryBlocks", blocks.toJson())
        }
        if (partial != null && !keep) meta.remove("summaryParts")
        // A complete summary clears any earlier partial markers.
        if (partial == null) {
            meta.remove("summaryPartial")
            meta.remove("summaryParts")
            meta.remove("summaryBlocks")
        }
        // A rerun keeps the credits spent so far and a pending billing state.
        val again = request.has("again")
        // A stored value that is NaN or infinite counts as 0.0. A first run (no `again`) always
        // restarts at 0.0.
        val spent = if (again) meta.optDouble("summaryCredits", 0.0).takeIf(Double::isFinite) ?: 0.0 else 0.0
        meta.put("summaryCredits", spent)
        // `pending` survives only on a rerun whose previous state was `pending`. Every other case
        // becomes `settled`.
        val status = if (!again) "settled" else if (meta.optString("summaryBilling") == "pending") "pending" else "settled"
        meta.put("summaryBilling", status)
        val calls = summaryCalls(meta, operation.id)
        // With `keep`, earlier kept ids and `result.kept` are merged without duplicates. Without
        // it the list is emptied, so `confirmSummary` then has nothing to confirm.
        val kept = if (keep) JSONArray((calls.getJSONArray("kept").strings() + result.kept).distinct()) else JSONArray()
        calls.put("kept", kept)
        meta.put("summaryCalls", calls)
    }

    /**
     * One summary call. The request id is derived from the op, attempt and slot, so repeating the
     * same call reuses it; a second call uses the `summary-retry` prefix instead of `summary`.
     */
    private fun summaryCall(
        op: CaptureOperation,
        attempt: Int,
        slot: String,
        second: Boolean,
        system: String,
        prompt: String,
        maxTokens: Int?,
        sent: () -> Unit,
    ): MeetingSummary.Answer {
        val prefix = if (second) "summary-retry" else "summary"
        // For example, op `X`, attempt 2, slot `title` hashes `summary:X:2:title`, which always
        // gives the same UUID.
        val requestId = UUID.nameUUIDFromBytes("$prefix:${op.id}:$attempt:$slot".toByteArray()).toString()
        val payload = JSONObject()
            .put("request_id", requestId)
            .put("selection_delivery", true)
            .put("system", system)
            .put("purpose", "meeting_summary")
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            .put("engine", "normal")
            .put("max_tokens", maxTokens ?: 2048)
        val metadata = JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata)
        // The sent list counts only when `summaryCalls` belongs to this op. Leftovers from another
        // op read as empty.
        val sentList = metadata.optJSONObject("summaryCalls")
            ?.takeIf { it.optString("op") == op.id }
            ?.optJSONArray("sent")?.strings().orEmpty()
        // The ledger is asked only when the op is pending and this exact id was recorded as sent.
        // Otherwise a fresh paid call follows.
        val receipt = if (op.state == "provider_pending" && requestId in sentList) receipt(requestId) else null
        val body = if (receipt != null) {
            // Guards against a ledger row that belongs to a different request.
            check(receipt.getString("request_id") == requestId)
            receipt.optJSONObject("response")
                ?: throw if (receipt.optString("status") in setOf("failed", "released")) ProviderFailed()
                else IllegalStateException("provider_pending")
        } else {
            // Durable intent BEFORE the spend: if the rows fail, no body leaves, and a relaunch
            // finds the id and settles by receipt.
            if (requestId !in sentList) local.db.durable {
                editSummary(op.captureId) { current ->
                    val calls = summaryCalls(current, op.id)
                    calls.getJSONArray("sent").put(requestId)
                    current.put("summaryCalls", calls)
                }
            }
            // `sent` runs after the intent is durable and just before the spend.
            sent()
            JSONObject(paid(context, "/v1/assistant/chat", payload.toString(), owner, requestId, 280L))
        }
        checkOwner()
        // A missing text becomes an empty string, and `ceiling_tokens` counts only when it is
        // positive.
        val text = (body.opt("text") as? String).orEmpty()
        val finish = body.opt("finish_reason") as? String
        val ceiling = if (body.optInt("ceiling_tokens") > 0) body.optInt("ceiling_tokens") else null
        return MeetingSummary.Answer(text, finish, ceiling, requestId)
    }

    /**
     * Confirms delivery of each kept summary call id, removes it from `kept` and adds the
     * credits of confirmed deliveries.
     */
    private fun confirmSummary(captureId: String, opId: String) {
        // Only ids kept under this same op are confirmed. A missing row or a foreign op yields an
        // empty list.
        val kept = local.dao.row(captureId)?.let { JSONObject(it.metadata).optJSONObject("summaryCalls") }
            ?.takeIf { it.optString("op") == opId }
            ?.optJSONArray("kept")?.strings().orEmpty()
        for (id in kept) {
            // A failed confirmation is logged and treated as unconfirmed. Cancellation is rethrown
            // so the coroutine can stop.
            val delivered = try {
                JSONObject(confirm(context, "/v1/ai-edit/selection/$id/delivered", owner))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                TechLog.e("CaptureUi", "summary_delivery_unconfirmed", e)
                null
            }
            // Each id gets its own durable edit. The id leaves `kept` whether or not delivery was
            // confirmed, but credits are added only for a confirmed one.
            local.db.durable {
                editSummary(captureId) { current ->
                    current.optJSONObject("summaryCalls")
                        ?.takeIf { it.optString("op") == opId }
                        ?.let { calls -> calls.put("kept", JSONArray(calls.getJSONArray("kept").strings() - id)) }
                    if (delivered != null && delivered.optBoolean("delivery_confirmed")) {
                        val spent = (current.optDouble("summaryCredits", 0.0).takeIf(Double::isFinite) ?: 0.0)
                        // Credits accumulate, for example 1.5 already stored plus 0.5 confirmed
                        // gives 2.0.
                        current.put("summaryCredits", spent + delivered.optDouble("credits", 0.0))
                        // Any status other than `settled` on a confirmed delivery marks billing
                        // `pending`.
                        if (delivered.optString("status") != "settled") current.put("summaryBilling", "pending")
                    }
                }
            }
        }
    }

    /**
     * Translates the missing parts of the plan one call each and joins them with the parts
     * already translated.
     */
    private fun translateMeeting(op: CaptureOperation, s: String, target: String, sent: () -> Unit): String {
        val pieces = LiveTranslations.read(runtime.store.directory(op.captureId), target)
        // The plan interleaves `Done` parts (already stored pieces) with `Missing` parts that
        // still need a call.
        val plan = LiveTranslations.plan(s, pieces)
        val missing = plan.filterIsInstance<LiveTranslations.Part.Missing>()
        // A single-part plan with no stored pieces uses the op id as its request id.
        val single = plan.size == 1
            && pieces.isEmpty()
            && s.length <= 12000
        // Progress is keyed by a hash of the missing sources.
        val hash = BodyCodec.hash(missing.joinToString("\n") { it.source })
        val stored = JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata).optJSONObject("translateParts")
        // A pending op with no part progress of its own may have been sent as a single call under
        // the op id, so the ledger is checked by that id first.
        if (op.state == "provider_pending" && stored?.optString("op") != op.id) {
            val receipt = receipt(op.id)
            if (receipt != null) {
                check(receipt.getString("request_id") == op.id)
                val completed = receipt.optJSONObject("response")?.getString("text")
                // A completed receipt returns its text directly, skipping the plan loop.
                if (completed != null) return completed
                throw if (receipt.optString("status") in setOf("failed", "released")) ProviderFailed()
                else IllegalStateException("provider_pending")
            }
        }
        // Marks the op provider_pending before any part is sent.
        local.db.durable {
            // The op is re-read from storage, and this fails if its row is gone.
            val current = requireNotNull(local.dao.operation(op.id))
            local.dao.putOperation(current.copy(state = "provider_pending"))
        }
        var progress = translateProgress(op, hash)
        // The loop resumes after the texts already stored. With 2 texts stored and 5 missing
        // parts, it runs indexes 2 to 4.
        for (index in progress.getJSONArray("texts").length() until missing.size) {
            val requestId = if (single) op.id
                else UUID.nameUUIDFromBytes("translate-part:${op.id}:$hash:$index".toByteArray()).toString()
            val payload = JSONObject()
                .put("request_id", requestId)
                .put("text", if (single) s else missing[index].source)
                .put("target_language", target)
                .put("idempotency_key", requestId)
            // A receipt is looked up only for the index recorded as sent, since that is the one
            // call that may have been spent without its answer being saved.
            val recorded = if (progress.optInt("sent", -1) == index) receipt(requestId) else null
            val body = if (recorded != null) {
                check(recorded.getString("request_id") == requestId)
                recorded.optJSONObject("response")
                    ?: throw if (recorded.optString("status") in setOf("failed", "released")) ProviderFailed()
                    else IllegalStateException("provider_pending")
            } else {
                // Durable intent: a relaunch before the 200 finds `sent = index` and settles by
                // receipt
                progress.put("sent", index)
                saveTranslateProgress(op, progress)
                sent()
                JSONObject(paid(context, "/v1/translate", payload.toString(), owner, requestId, null))
            }
            checkOwner()
            val translated = body.getString("text")
            // A blank translation fails the op, and progress for this index is not advanced.
            if (translated.isBlank()) throw ProviderFailed()
            // Progress is re-read from storage, the text is appended and `sent` is cleared. Each
            // finished part is saved before the next one starts.
            progress = translateProgress(op, hash)
            progress.getJSONArray("texts").put(translated)
            progress.remove("sent")
            saveTranslateProgress(op, progress)
        }
        val texts = progress.getJSONArray("texts")
        // `cursor` consumes the stored texts in the order of the `Missing` parts. For plan `[Done
        // a, Missing b, Missing c]`, `b` takes `texts[0]` and `c` takes `texts[1]`.
        var cursor = 0
        return LiveTranslations.join(plan.map {
            when (it) { is LiveTranslations.Part.Done -> it.text; is LiveTranslations.Part.Missing -> texts.getString(cursor++) }
        })
    }

    /** The current translate progress, discarded when its plan fingerprint differs. */
    private fun translateProgress(op: CaptureOperation, hash: String): JSONObject {
        val meta = JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata)
        // Progress counts only when both the op id and the plan hash match. Otherwise a fresh
        // object with empty `texts` is returned.
        return meta.optJSONObject("translateParts")
            ?.takeIf { it.optString("op") == op.id && it.optString("plan") == hash }
            ?: JSONObject().put("op", op.id).put("plan", hash).put("texts", JSONArray())
    }

    private fun saveTranslateProgress(op: CaptureOperation, progress: JSONObject) = local.db.durable {
        // Only `translateParts` is replaced. The other metadata keys in the row are kept.
        local.edit(op.captureId) { row ->
            row.copy(metadata = JSONObject(row.metadata).put("translateParts", progress).toString())
        }
    }

    /** A recorded operation's ledger row, or null when the lookup is 404. */
    private fun receipt(requestId: String): JSONObject? = try {
        JSONObject(lookup(context, "/v1/usage/operations/$requestId", owner))
    } catch (error: ApiClient.ApiException) {
        // Only a 404 means "no ledger row". Any other API error propagates to the caller.
        if (error.code == 404) null else throw error
    }

    /** Whether a `sending` op has a link chunk without a job whose issue is `link_cut`. */
    private fun cutWhileAsking(op: CaptureOperation, session: CaptureSession): Boolean =
        op.state == "sending" && session.chunks.any {
            // The issue is matched by its exact message text `link_cut`.
            LinkSource.isLink(it) && it.jobId == null && it.issue?.message == "link_cut"
        }

    // Projects the capture, then configures it only while none of its chunks has a job.
    private fun configureAfterProject(id: String, data: JSONObject) {
        project(listOf(runtime.store.get(id)))
        // The store is read again after projecting, so the job check sees the projected state.
        val snapshot = runtime.store.get(id)
        if (snapshot.chunks.none { it.jobId != null }) {
            configure(
                id,
                language = data.optString("language").ifBlank { null },
                diarization = data.optBoolean("diarization"),
                speakers = SpeakerCount.read(data),
            )
        }
    }

    /*
     * Turns finished capture work into follow-up operations and note writes. After transcription,
     * afterTranscribe queues translate, deliver or summary operations in the local store and calls
     * wake after each one. deliver reads the capture row and its metadata JSON and picks which stored
     * text to write. It hands that text to notes.store inside LiveDictation.locked, then records where
     * the text landed back into the row metadata. When delivery cannot happen yet, deliver throws
     * IllegalStateException("delivery_pending") instead of writing partial text.
     */

    /**
     * Every local.enqueue here is followed by wake, and every completed non-empty delivery is followed
     * by wakeNotes.
     */

    // Tras transcribir se encolan, según el payload, la traducción, la entrega
    // y el resumen de la captura.
    private fun afterTranscribe(id: String, operationId: String, data: JSONObject) {
        // A non-blank target selects translation; only when it is absent does the deliver flag
        // count, so one transcribe never queues both translate and deliver, while summary is
        // checked separately below.
        val target = data.optString("target").ifBlank { null }
        if (target != null) {
            val sourceRef = untranslatedRef(id, data)
            if (sourceRef == null) {
                // No queda texto por traducir: solo se recuerda la nota de entrega.
                val note = data.optString("note").ifBlank { null }
                if (note != null) {
                    local.edit(id) {
                        it.copy(metadata = JSONObject(it.metadata).put("deliveredNote", note).toString())
                    }
                }
            } else if (!local.text(sourceRef).isNullOrBlank()) {
                val translate = JSONObject(data.toString()).put("textRef", sourceRef)
                // nameUUIDFromBytes is deterministic, so running afterTranscribe again for the
                // same operationId yields the same translate id; the deliver and summary ids below
                // follow the same rule with their own prefixes.
                val tid = UUID.nameUUIDFromBytes("translate:$operationId".toByteArray()).toString()
                local.enqueue(id, "translate", translate.toString(), tid)
                wake()
            }
        } else if (data.optBoolean("deliver")) {
            val row = local.dao.row(id)
            // Delivery is skipped without any record when the row is missing or its text is blank.
            if (!local.text(row?.textRef).isNullOrBlank()) {
                val did = UUID.nameUUIDFromBytes("delivery:$operationId".toByteArray()).toString()
                local.enqueue(id, "deliver", data.toString(), did)
                wake()
            }
        }
        // The row is read again here because the translation branch may have just edited its
        // metadata.
        val row = local.dao.row(id)
        val meeting = row?.kind == "MEETING"
        val linkable = row?.kind in listOf("FILE", "LINK")
        val transcript = local.text(row?.textRef)
        // A missing row reaches the last branch with null text, so the summary is never allowed; a
        // meeting row without a duration is judged with 0.
        val allowed = if (meeting) {
            MeetingSummaryCost.autoEligible(transcript, row?.duration ?: 0L)
        } else if (linkable) {
            MeetingSummaryCost.fileEligible(transcript)
        } else {
            !transcript.isNullOrBlank()
        }
        if (data.optBoolean("summary") && allowed) {
            val summaryPayload = JSONObject().put("textRef", row?.textRef)
            // Autoentrega solo para reuniones, archivos y enlaces cuyo payload pide entrega.
            val autoDeliver = (meeting || linkable) && data.optBoolean("deliver")
            if (autoDeliver) {
                // Only keys present in the payload are copied, because opt returns null for absent
                // keys.
                for (key in listOf("note", "folder", "anchor", "baseHash", "slot")) {
                    data.opt(key)?.let { summaryPayload.put(key, it) }
                }
                summaryPayload.put("autoDeliver", true)
            }
            // Archivos y enlaces piden además un título propuesto.
            if (linkable) {
                summaryPayload.put("title", true)
            }
            val sid = UUID.nameUUIDFromBytes("summary:$operationId".toByteArray()).toString()
            local.enqueue(id, "summary", summaryPayload.toString(), sid)
            wake()
        }
    }

    // Un archivo sin voz se registra como fallo; uno con texto cuenta como primer uso.
    private fun countSilentFile(id: String) {
        // A missing row or a flow other than file ends here with nothing tracked.
        val row = local.dao.row(id) ?: return
        if (ClientFailure.flow(row.kind) != "file") return
        if (local.text(row.textRef).isNullOrBlank()) {
            ClientFailure.track(context, "file", "server", "no_speech")
        } else {
            UsageEvents.firstUse("transcribe_file")
        }
    }

    // La sesión sigue grabando o aún escribe el audio de algún trozo.
    private fun stillRecording(id: String): Boolean {
        // Any exception from the session store counts as no session, so a lookup failure never
        // blocks delivery.
        val session = runCatching { runtime.store.get(id) }.getOrNull() ?: return false
        if (session.state == CaptureState.RECORDING) return true
        if (session.kind !in listOf(CaptureKind.DICTATION, CaptureKind.MEETING)) return false
        // Only dictation and meeting sessions check chunks, and a chunk counts only while it is
        // still WRITING with pcm set.
        return session.chunks.any { it.state == ChunkState.WRITING && it.pcm }
    }

    // Hay texto en camino: grabación activa o un transcribe pendiente o en pausa.
    private fun textOnItsWay(id: String): Boolean =
        stillRecording(id) || local.dao.operations(id).any {
            // Transcribe operations in RUNNABLE or paused still count, so a paused transcription
            // keeps text on its way.
            it.command == "transcribe" && (it.state in RUNNABLE || it.state == "paused")
        }

    /**
     * A textRef in the payload wins even while recording; otherwise null is returned while text is
     * on its way, rather than the row's partial transcript.
     */
    private fun sourceText(op: CaptureOperation, data: JSONObject): String? {
        data.optString("textRef").takeIf { it.isNotBlank() }?.let { return local.text(it) }
        if (textOnItsWay(op.captureId)) return null
        return local.text(local.dao.row(op.captureId)?.textRef)
    }

    // Referencia al texto que la dictada en vivo aún no escribió en la nota;
    // null si ya no queda nada por escribir.
    private fun untranslatedRef(id: String, data: JSONObject): String? {
        val row = local.dao.row(id) ?: return null
        // Without a target note the whole transcript is translated.
        val note = data.optString("note").ifBlank { null } ?: return row.textRef
        val session = runCatching { runtime.store.get(id) }.getOrNull()
            ?.takeIf { it.owner == owner }
        // Non-dictation captures and sessions owned by someone else fall back to the full
        // transcript.
        if (row.kind != "DICTATION" || session == null) return row.textRef
        val ordered = runtime.store.orderedResults(id, owner).map { it.second }
        // If live dictation has written nothing into the note yet, the full transcript is still
        // the text to translate.
        if (LiveDictation.written(notes.store, id, note, ordered.size).isEmpty()) {
            return row.textRef
        }
        val (tail, _) = LiveDictation.remaining(notes.store, id, ordered)
        // The unwritten tail is stored as new text inside local.db.durable, and its fresh ref is
        // returned; a blank tail returns null, which afterTranscribe treats as nothing left to
        // translate.
        return tail.takeIf { it.isNotBlank() }?.let { local.db.durable { local.putText(it) } }
    }

    /**
     * tried is only passed through to deliverMeetingNotes.
     */
    private fun deliver(id: String, data: JSONObject, tried: Set<String> = setOf()): String {
        checkOwner()
        val row = requireNotNull(local.dao.row(id))
        val metadata = JSONObject(row.metadata)
        val summaryDelivery = data.optBoolean("summaryDelivery")
        // Un resumen sobre el transcript espera a la entrega del transcript y a
        // las traducciones en curso.
        val aboveTranscript = summaryDelivery && data.optBoolean("aboveTranscript")
        if (aboveTranscript) {
            // Any remaining delivery row for this capture without summaryDelivery is a transcript
            // delivery still waiting.
            val transcript = local.dao.deliveries().any {
                it.captureId == id && !JSONObject(it.payload).optBoolean("summaryDelivery")
            }
            val translation = local.dao.operations(id).any {
                it.command == "translate" && it.state in listOf("pending", "sending", "retry_wait", "provider_pending")
            }
            if (transcript || translation) throw IllegalStateException("delivery_pending")
        }
        // optString never returns null, so translated holds only when the payload asks for it and
        // translatedRef is non-empty; otherwise the original text is used.
        val translated = data.optBoolean("translated") && !metadata.optString("translatedRef").isNullOrBlank()
        val ref = if (summaryDelivery) metadata.optString("summaryRef")
            else if (translated) metadata.optString("translatedRef") else row.textRef
        // Sin referencia de texto la entrega sigue pendiente.
        if (ref.isNullOrBlank()) throw IllegalStateException("delivery_pending")
        val text = local.text(ref)
        val session = runCatching { runtime.store.get(id) }.getOrNull()
            ?.takeIf { it.owner == owner }
        if (text.isNullOrBlank()) {
            // A live owned session with a chunk that has no result may still produce text, so
            // blank text means wait rather than empty.
            if (session != null && session.chunks.any { runtime.store.result(session, it) == null }) {
                throw IllegalStateException("delivery_pending")
            }
            // Una reunión sin texto entrega igual sus notas.
            if (row.kind == "MEETING" && !summaryDelivery) {
                val folder: String? = if (data.isNull("folder")) {
                    null
                } else {
                    data.optString("folder").ifBlank { null }
                }
                deliverMeetingNotes(
                    row,
                    data.optString("note").ifBlank { null },
                    null,
                    folder,
                    tried,
                )
            }
            // Blank text ends with {"empty":true} and never calls notes.store.deliver or updates
            // deliveredNote.
            return JSONObject().put("empty", true).toString()
        }
        val meeting = row.kind == "MEETING" && !summaryDelivery

        // En reuniones diarizadas se busca un bloque anterior de la misma captura.
        val diarized = meeting && metadata.optBoolean("diarization")
        val anchor = if (diarized) earlierBlock(row) else null

        // A summary above the transcript goes to the note the transcript delivery recorded;
        // otherwise the earlier diarized block's note is used, then the payload note.
        var target = if (aboveTranscript) metadata.optString("deliveredNote").ifBlank { null } else null
        if (target == null) {
            target = anchor?.first ?: data.optString("note").ifBlank { null }
        }
        // Clave idempotente derivada del contenido y del destino.
        val key = UUID.nameUUIDFromBytes(
            "capture:$id:${BodyCodec.hash(text)}:$target:$summaryDelivery".toByteArray(),
        ).toString()

        // Inline insertion needs a dictation with a live session owned here, and applies only to
        // the original text, not to summaries or translations.
        val inlineEligible = row.kind == "DICTATION" && !summaryDelivery && !translated && session != null

        // Reuniones, archivos, enlaces y capturas diarizadas se escriben como
        // bloque de transcript; los resúmenes nunca.
        val usePersistentBlock =
            row.kind in listOf("MEETING", "FILE", "LINK") || metadata.optBoolean("diarization")
        // A null targetBlock makes the write below use the plain representation with no
        // blockState.
        val targetBlock = if (summaryDelivery || !usePersistentBlock) {
            null
        } else {
            val explicitTarget = data.optString("target")
            // The explicit target is passed to transcriptBlock only for translated text.
            transcriptBlock(
                row,
                session,
                text,
                key,
                (if (translated) explicitTarget else null)?.ifBlank { null },
            )
        }

        // A slot in the payload wins; otherwise inline dictations use the LiveDictation slot for
        // this capture.
        val slot = data.optString("slot").ifBlank { null }
            ?: if (inlineEligible) LiveDictation.slot(id) else null
        // The note write runs inside LiveDictation.locked for this capture id.
        val outcome = LiveDictation.locked(id) {
            notes.store.deliver(
                owner = owner,
                captureId = id,
                captureText = text,
                // A transcript without a note goes into a new one titled and placed as the capture asks.
                noteId = target ?: targetBlock?.let { newNoteForDelivery(translated, row, it, false, text, data, key).id },
                expectedContentHash = data.optString("baseHash").ifBlank { null },
                idempotencyKey = key,
                representation = if (targetBlock != null) "block" else "plain",
                blockState = if (targetBlock != null) "confirmed" else null,
                targetBlockId = anchor?.second,
                targetBlock = targetBlock,
                targetInsertAfterId = data.optString("anchor").ifBlank { null },
                targetSlotId = slot,
                expectedSlotHash = data.optString("slotHash").ifBlank { null },
                inlineIfClean = inlineEligible,
            )
        }
        // Meeting bookkeeping runs only when PageMeetings reports the session as marked.
        if (meeting && session != null && PageMeetings.marked(runtime.store, session.id)) {
            MeetingNoteMarks.keepWaiting(context, session.id, outcome.noteId)
            LastMeeting.noteReady(context, session.id, outcome.noteId)
            MeetingChoices.noteReady(context, session.id, outcome.noteId)
        }
        // retitle runs only for summary deliveries, because && short-circuits.
        val retitled = summaryDelivery && retitle(row, metadata, outcome.noteId)
        // The update starts from current.metadata rather than the snapshot read at the start.
        local.edit(id) { current ->
            val updated = JSONObject(current.metadata)
            // Summary deliveries leave deliveredNote pointing at the transcript note, which a
            // later aboveTranscript delivery reads as its target.
            if (!summaryDelivery) {
                updated.put("deliveredNote", outcome.noteId)
            }
            targetBlock?.let { updated.put("deliveredBlock", it.blockId) }
            if (retitled) updated.put("retitled", true)
            current.copy(metadata = updated.toString())
        }
        if (meeting) {
            val folder: String? = if (data.isNull("folder")) {
                null
            } else {
                data.optString("folder").ifBlank { null }
            }
            // Meeting notes follow the transcript into the resulting note and block.
            deliverMeetingNotes(row, outcome.noteId, targetBlock?.blockId, folder, tried)
        }
        wakeNotes()
        if (inlineEligible) DirectDictation.get(context).mark(id, "insertado")
        // A missing note after a successful delivery throws here.
        val note = requireNotNull(notes.store.dao.note(outcome.noteId))
        if ((row.kind in listOf("FILE", "LINK") || metadata.optBoolean("diarization")) && !summaryDelivery) {
            TranscriptionNotice.ready(context, id, note.id, note.title)
        }
        // The note id, sequence and content hash are returned as the operation result.
        return JSONObject()
            .put("noteId", note.id)
            .put("sequence", note.sequence)
            .put("textHash", note.contentHash)
            .toString()
    }

    /*
     * Turns finished captures into note content. It picks where a capture's text lands: an existing
     * note, a rewritten transcript section, or a newly created note. It records that outcome in the
     * capture row's JSON metadata, adds the user's own meeting notes, and builds transcript segments.
     * Every write into an existing note goes through NoteInsertChannel with foldCheck, so only notes
     * in the reconciled set are written directly. Captures are chained through the "previous" metadata
     * key, and origin walks that chain so a later capture can reuse the first one's delivered note and
     * transcript block.
     */
    /**
     * Picks one of four outcomes, in this order. Without a previous note, the note created for
     * destination is reported as InNote with false. If live dictation leaves only blank text,
     * nothing is written and InNote is returned with true. If a swapped body exists, the whole
     * note body is replaced. Otherwise a regular insertion runs, honouring the anchor, base hash,
     * selection and replace flags. Both deliver calls fall back to newNoteForDelivery.
     */
    private fun deliverResult(
        offered: Boolean,
        previous: String?,
        src: CaptureUiRepository,
        delivery: String,
        body: String,
        chain: Pair<String, String>?,
        id: String,
        canonical: TranscriptBlock?,
        notes: JSONObject,
        content: String?,
        plain: Boolean,
        summaried: Boolean,
        blockMeta: JSONObject,
        meeting: Boolean,
        record: CaptureRow,
        reconciled: Set<String>,
    ): NoteInsertResult {
        // LiveDictation.remaining is consulted only when offered is set and a previous note
        // exists; its first element becomes the payload and its second lists batches to mark as
        // delivered.
        val semantics = if (offered && previous != null) LiveDictation.remaining(src.notes.store, delivery, src.runtime.store.orderedResults(delivery, src.owner).map { it.second }) else null
        val payload = semantics?.first ?: body
        val swapped = chain?.let { (noteId, transcriptBlock) -> if (canonical != null) src.swappedBody(noteId, transcriptBlock, canonical) else null }
        // When previous is null, the new note is created here, before the when runs, so the first
        // branch only reports it.
        val destination = previous ?: src.newNoteForDelivery(meeting, record, canonical, plain, payload, notes, id).id
        val result = when {
            previous == null -> NoteInsertResult.InNote(destination, false)
            semantics != null && semantics.first.isBlank() -> NoteInsertResult.InNote(previous, true)
            // The swapped pair carries the full old body as baseBody and the rewritten body as
            // body.
            swapped != null -> NoteInsertChannel.deliver(
                src.notes.store,
                NoteInsertion(
                    id, previous,
                    text = swapped.second,
                    replace = swapped.first,
                ),
                { src.newNoteForDelivery(meeting, record, canonical, plain, payload, notes, id) },
            ) { note -> foldCheck(reconciled, note) }
            else -> NoteInsertChannel.deliver(
                src.notes.store,
                NoteInsertion(
                    id, previous, payload, canonical,
                    anchor = notes.optInt("anchor", -1).takeIf { it >= 0 },
                    baseHash = notes.optString("baseHash").takeIf { it.isNotBlank() },
                    replace = content, markdown = plain,
                    beforeBlock = if (summaried) blockMeta.optString("transcriptBlockId").takeIf { it.isNotBlank() } else null,
                ),
                { src.newNoteForDelivery(meeting, record, canonical, plain, payload, notes, id) },
            ) { note -> foldCheck(reconciled, note) }
        }
        // Batches are marked against result.noteId, which is the fallback note's id when the
        // delivery fell back to a new note.
        semantics?.second?.forEach { batch -> src.notes.store.markDelivered(batch, result.noteId) }
        return result
    }

    private fun newNoteForDelivery(
        translated: Boolean,
        source: CaptureRow,
        canonical: TranscriptBlock?,
        replace: Boolean,
        payload: String,
        notes: JSONObject,
        id: String,
    ): NoteRow {
        // The translation title applies only to translated captures whose kind is in TEXT_DRAFTS;
        // every other capture keeps its own title.
        val noteTitle = if (translated && source.kind in TEXT_DRAFTS) translationTitle(source.createdAt) else source.title
        // A canonical transcript block wins; otherwise the raw payload is used when replace is
        // set, or its paragraphs joined by blank lines.
        val content = canonical?.let(NoteInsertMarkdown::block) ?: if (replace) payload else NoteInsertMarkdown.paragraphs(payload).joinToString("\n\n")
        val kind = if (source.kind == "MEETING") "live" else "transcription"
        // Both a JSON null and a blank "folder" give no folder.
        val folder = if (notes.isNull("folder")) null else notes.optString("folder").takeIf { it.isNotBlank() }
        return this.notes.store.createNote(noteTitle, content, kind, folder, id)
    }

    /**
     * Copies the row with delivery keys added to its metadata; a NewNote result also records
     * deliveryFallback with its reason.
     */
    private fun withDeliveryMetadata(
        delivery: NoteInsertResult,
        canonical: TranscriptBlock?,
        summaried: Boolean,
        retitledSummary: Boolean,
        source: CaptureRow,
    ): CaptureRow = source.copy(
        metadata = JSONObject(source.metadata).put("deliveredNote", delivery.noteId).apply {
            if (canonical != null) put("transcriptBlockId", canonical.blockId)
            if (summaried) put("summaryNote", delivery.noteId)
            if (retitledSummary) put("summaryTitled", true)
            if (delivery is NoteInsertResult.NewNote) put("deliveryFallback", true).put("deliveryFallbackReason", delivery.reason)
        }.toString(),
    )

    private fun deliverMeetingNotes(
        source: CaptureRow,
        noteId: String?,
        topicId: String?,
        folder: String?,
        reconciled: Set<String>,
    ) {
        val origin = origin(source)
        // The notes text comes from the first capture in the chain and is split into trimmed,
        // non-empty lines, each rendered as its own paragraph.
        val notesRef = local.text(JSONObject(origin.metadata).optString("notesRef").ifBlank { null })
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (notesRef.isEmpty()) return
        // The heading uses the Spanish text only when the first configured locale's language is
        // "es".
        val notSpanish = context.resources.configuration.locales[0].language != "es"
        val section = "## " + tr(notSpanish, "Mis notas", "My notes") + "\n\n" + notesRef.joinToString("\n\n", transform = NoteInsertMarkdown::escapeText)
        // Stable id per capture chain, so repeated deliveries reuse the same insertion.
        val deliveryId = UUID.nameUUIDFromBytes("capture-notes:${origin.id}".toByteArray()).toString()
        // Without a target note, the section goes into a new note directly, with no fold check.
        if (noteId == null) {
            notes.store.createNote(source.title, section, "live", folder, deliveryId)
            return
        }
        NoteInsertChannel.deliver(
            notes.store,
            NoteInsertion(deliveryId, noteId, section, markdown = true, beforeBlock = topicId),
            { notes.store.createNote(source.title, section, "live", folder, deliveryId) },
        ) { note -> foldCheck(reconciled, note) }
    }

    // Only notes already reconciled may be written to; any other note has to be folded first.
    private fun foldCheck(reconciled: Set<String>, note: String): Boolean {
        // A reconciled note yields false; any other note throws FoldNeeded, so the surrounding
        // deliver call does not return normally.
        if (note in reconciled) return false
        throw NoteInsertChannel.FoldNeeded(note)
    }

    // Follows the "previous" links back to the first capture, stopping on cycles or missing rows.
    private fun origin(row: CaptureRow): CaptureRow {
        // The starting id is seeded into seen, so a chain A to B to A stops at B instead of
        // looping.
        val seen = mutableSetOf(row.id)
        var current = row
        while (true) {
            val previous = JSONObject(current.metadata).optString("previous")
            if (previous.isBlank() || !seen.add(previous)) return current
            current = local.dao.row(previous) ?: return current
        }
    }

    /**
     * Returns the origin capture's delivered note id and transcript block id, only for rows that
     * have a previous link and only when both ids are present.
     */
    private fun earlierBlock(row: CaptureRow): Pair<String, String>? {
        if (JSONObject(row.metadata).optString("previous").isBlank()) return null
        val root = JSONObject(origin(row).metadata)
        val noteId = root.optString("deliveredNote").takeIf { it.isNotBlank() } ?: return null
        val blockId = root.optString("transcriptBlockId").takeIf { it.isNotBlank() } ?: return null
        return noteId to blockId
    }

    /**
     * Finds the line holding the block's data-block-id attribute, requires that line to open with
     * a section tag, and replaces it through the next closing section tag with the canonical
     * block. It returns the old and new bodies, or null if any step fails.
     */
    private fun swappedBody(noteId: String, blockId: String, canonical: TranscriptBlock): Pair<String, String>? {
        val noteRow = notes.store.dao.note(noteId) ?: return null
        val source = noteRow.bodyRef?.let { notes.store.body(it) } ?: return null
        val mark = "data-block-id=\"${NoteInsertMarkdown.safeAttr(blockId)}\""
        val attr = source.indexOf(mark).takeIf { it >= 0 } ?: return null
        // When no newline precedes the attribute, lastIndexOf gives -1, so start becomes 0, the
        // beginning of the body.
        val start = source.lastIndexOf('\n', attr) + 1
        val end = source.indexOf("</section>", attr).takeIf { it >= 0 } ?: return null
        val after = end + "</section>".length
        if (!source.startsWith("<section", start)) return null
        val body = source.substring(0, start) + NoteInsertMarkdown.block(canonical) + source.substring(after)
        return source to body
    }

    /**
     * Applies only to FILE and LINK captures that have a non-blank summaryTitle not already marked
     * summaryTitled. Once the note exists it returns true, even if the title is left unchanged or
     * the edit fails.
     */
    private fun retitle(source: CaptureRow, notes: JSONObject, noteId: String): Boolean {
        val title = notes.optString("summaryTitle").trim()
        if (source.kind !in listOf("FILE", "LINK") ||
            title.isBlank() ||
            notes.optBoolean("summaryTitled")
        ) return false
        val note = this.notes.store.dao.note(noteId) ?: return false
        if (MeetingSummaryCost.automaticTitle(
                note.title,
                source.title,
                context.getString(R.string.library_untitled),
            )
        ) {
            runCatching { this.notes.store.editMetadata(noteId, JSONObject().put("title", title)) }
                .onFailure { TechLog.e("CaptureUi", "Titling the summarized note failed", it) }
        }
        return true
    }

    private fun segments(row: CaptureRow): JSONArray {
        // Text stored behind segmentsRef takes precedence over inline segments; missing or
        // unparsable JSON gives an empty array.
        val value = row.segmentsRef?.let(local::text) ?: row.segments
        return value?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
    }

    /**
     * Walks chunks in index order and copies result segments unchanged. Speaker segments are
     * shifted onto a timeline that grows by each chunk's sample count.
     */
    private fun meetingSegments(session: CaptureSession): JSONArray {
        val segments = JSONArray()
        var priorSamples = 0L
        session.chunks.sortedBy { it.index }.forEach { chunk ->
            val results = LiveChunkResults.read(runtime.store, session.id, chunk.id)
            results?.segments?.let { local ->
                repeat(local.length()) { index -> segments.put(local.get(index)) }
            }
            val speakers = File(runtime.store.directory(session.id), "${chunk.id}.speakers")
            if (speakers.exists()) {
                // For example, 32000 prior samples plus 16000 heard gives 48000 / 16 = 3000 as
                // offsetMs.
                val offsetMs = ((results?.heard ?: 0L) + priorSamples) / 16
                val local = JSONArray(DurableFiles.read(speakers).getProperty("segments"))
                repeat(local.length()) { index ->
                    val item = local.optJSONObject(index) ?: return@repeat
                    // Each item is copied through its string form, so the stored speaker data is
                    // left untouched; a start of 1.5 becomes 1500 plus offsetMs.
                    segments.put(JSONObject(item.toString()).also { shifted ->
                        listOf("start", "end").forEach {
                            if (item.has(it)) shifted.put(it, offsetMs + Math.round(item.optDouble(it) * 1000.0))
                        }
                    })
                }
            }
            // A chunk without a level adds nothing to the running sample count.
            priorSamples += chunk.level?.samples ?: 0L
        }
        return segments
    }

    /*
     * Turns locally stored capture rows into note transcript blocks and drives local delivery of
     * pending capture operations. transcriptBlock picks one of three layouts: a diarized meeting, an
     * undiarized meeting, or plain audio or link. It merges meeting marks, paused-recording notices
     * and cached live translations into the block's turns. deliverLocal first times out meeting
     * translations that have waited too long, replacing each with delivery of the untranslated text.
     * It then repeats delivery passes and folds every note page a pass reports, until a pass reports
     * none. Wait start times live in each row's metadata, and the companion set of operations being
     * sent is shared by all instances.
     */

    /**
     * fold and clock can be injected; by default fold runs JournalFolder on the page and clock reads wall
     * time in milliseconds, which the ten-minute translation cap is measured against.
     */
    // Builds the block for one capture; translatedTo is non-null only when a translated meeting
    // view is wanted, and it affects only the undiarized meeting path.
    private fun transcriptBlock(
        row: CaptureRow,
        session: CaptureSession?,
        text: String,
        stable: String,
        translatedTo: String?,
    ): TranscriptBlock {
        val data = JSONObject(row.metadata)
        val meeting = row.kind == "MEETING"
        val diarized = data.optBoolean("diarization")
        // Only an undiarized meeting with a live session takes its segments from the session;
        // every other case reads them from the row.
        val segments = if (meeting && !diarized && session != null) meetingSegments(session) else segments(row)
        // Any locale whose first language is not Spanish gets English labels.
        val english = context.resources.configuration.locales[0].language != "es"
        val speaker = tr(english, "Hablante", "Speaker")
        val blockId = NoteInsertMarkdown.blockId(stable)
        val recorded = tr(english, "Reuni\u00f3n \u00b7 grabada", "Meeting \u00b7 recorded")
        // A failed lookup counts as unmarked, so a broken meeting store falls back to the "mic"
        // source instead of throwing.
        val markedHere = session != null &&
            runCatching { PageMeetings.marked(runtime.store, session.id) }.getOrDefault(false)
        val source = if (markedHere) "system" else "mic"

        if (meeting && diarized) {
            val originId = origin(row).id
            // Diarized rows also check the origin capture, so marks made on the original meeting
            // still appear on derived rows.
            val originMarked = markedHere ||
                runCatching { PageMeetings.marked(runtime.store, originId) }.getOrDefault(false)
            val marks = if (originMarked) {
                MeetingNoteMarks.turns(context, owner, originId, english = english)
            } else {
                emptyList()
            }
            val label = NoteInsertMarkdown.meetingLabel(recorded, row.duration)
            // Speaker turns and marks are merged and ordered by start time, so marks interleave
            // with speech instead of trailing it.
            val turns = (NoteInsertMarkdown.turns(segments, speaker, data.optJSONObject("speakerNames")) + marks)
                .sortedBy { it.start }
            return TranscriptBlock(label, blockId, if (originMarked) "system" else "mic", turns, text)
        }

        if (meeting) {
            val ends = (0 until segments.length()).mapNotNull { segments.optJSONObject(it)?.optLong("end") }
            // The label length takes the later of the stored duration and the last segment end;
            // with duration 90000 and a last end of 95000, 95000 is used.
            val length = maxOf(row.duration, ends.maxOrNull() ?: 0L)
            // The "You went back in" prefix appears only for a marked session whose note was
            // re-entered after the session was created.
            val label = (
                if (markedHere && session != null &&
                    MeetingNoteMarks.reentered(context, session.destination.noteId, session.createdAt)
                ) {
                    tr(english, "Volviste a entrar", "You went back in") + " \u00b7 "
                } else {
                    ""
                }
                ) + NoteInsertMarkdown.meetingLabel(recorded, length)
            val marks = if (markedHere && session != null) {
                MeetingNoteMarks.turns(context, owner, session.id, english = english)
            } else {
                emptyList()
            }
            val spoken = NoteInsertMarkdown.meetingTurns(segments, markedHere)
            val translated = if (translatedTo == null) spoken else translatedTurns(spoken, row.id, translatedTo)
            val notices = listOfNotNull(session?.let { pausedNotice(it) })
            var pending: List<TranscriptTurn>? = null
            // The translation is not complete yet: show the original text as pending turns.
            if (translatedTo != null && translated == null) {
                if (marks.isEmpty()) {
                    return TranscriptBlock(
                        label,
                        blockId,
                        source,
                        emptyList(),
                        (notices.map { it.text } + text).joinToString("\n\n"),
                    )
                }
                // With marks present, each paragraph (split on two or more newlines) becomes a
                // pending turn pinned to the first spoken turn's start. For example, a start of
                // 12.5 s gives the clock "0:12", so the marks still sort around it.
                val start = spoken.firstOrNull()?.start ?: 0.0
                pending = Regex("\n{2,}").split(text)
                    .filter { !it.isBlank() }
                    .map { paragraph ->
                        TranscriptTurn(
                            spoken.firstOrNull()?.speakerId ?: "@@pending",
                            "",
                            meetingClock((1000.0 * start).toLong()),
                            1,
                            start,
                            paragraph.trim(),
                        )
                    }
            }
            // pending is set exactly when translation is requested but missing; otherwise
            // translated holds either the untranslated turns or the full translation, so neither
            // is null here.
            val shown = requireNotNull(pending ?: translated)
            val turns = (shown + marks).sortedBy { it.start }
            if (notices.isEmpty()) {
                return TranscriptBlock(label, blockId, source, turns, text)
            }
            // Paused notices go ahead of all turns, and their text is prepended to the plain text
            // with blank-line separators.
            return TranscriptBlock(
                label,
                blockId,
                source,
                notices + turns,
                (notices.map { it.text } + text).joinToString("\n\n"),
            )
        }

        // Non-meeting captures use plain speaker turns, with the source being "link" or "audio" by
        // row kind.
        val turns = NoteInsertMarkdown.turns(segments, speaker, data.optJSONObject("speakerNames"))
        val link = row.kind == "LINK"
        val label = NoteInsertMarkdown.label(row.title, segments, link)
        return TranscriptBlock(label, blockId, if (link) "link" else "audio", turns, text)
    }

    /** Null unless every turn is fully covered by cached translations. */
    private fun translatedTurns(turns: List<TranscriptTurn>, id: String, target: String): List<TranscriptTurn>? {
        val pieces = LiveTranslations.read(runtime.store.directory(id), target)
        return turns.map { turn ->
            val plan = LiveTranslations.plan(turn.text, pieces)
            // The return leaves translatedTurns itself, so one uncovered or empty-plan turn makes
            // the whole result null.
            if (plan.isEmpty() || !plan.all { it is LiveTranslations.Part.Done }) return null
            turn.copy(text = LiveTranslations.join(plan.map { (it as LiveTranslations.Part.Done).text }))
        }
    }

    private fun pausedNotice(session: CaptureSession): TranscriptTurn? {
        val ranges = try {
            PausedChunks.ranges(runtime.store, session)
        } catch (e: Exception) {
            emptyList()
        }
        if (ranges.isEmpty()) return null
        val note = context.getString(
            R.string.capture_health_paused_note,
            ranges.joinToString(", ") {
                context.getString(R.string.capture_health_mic_note_range, meetingClock(it.first), meetingClock(it.last))
            },
        )
        // The notice is placed at the first paused range's start, converted from milliseconds to
        // seconds for sorting.
        return TranscriptTurn("", "", meetingClock(ranges.first().first), 0, ranges.first().first / 1000.0, note)
    }

    // Formats minutes and zero-padded seconds; 125000 ms gives "2:05", and minutes are never
    // wrapped into hours.
    private fun meetingClock(ms: Long): String =
        "${ms / 60000L}:" + (ms / 1000L % 60L).toString().padStart(2, '0')

    private fun deliverOriginal(op: CaptureOperation, data: JSONObject) {
        // Only translate operations flagged for delivery on meeting rows get a fallback delivery.
        if (op.command == "translate" && data.optBoolean("deliver")) {
            val row = local.dao.row(op.captureId)
            if (row?.kind == "MEETING") {
                val original = JSONObject(data.toString()).apply {
                    remove("translated")
                    remove("textRef")
                }
                // The key is derived from the translate operation id, so repeated fallbacks for
                // the same operation produce the same key.
                local.enqueue(
                    op.captureId,
                    "deliver",
                    original.toString(),
                    UUID.nameUUIDFromBytes("untranslated-delivery:${op.id}".toByteArray(Charsets.UTF_8)).toString(),
                )
            }
        }
    }

    /** Marks when each meeting translation started waiting; after ten minutes the
     *  translation fails and the original is delivered instead. */
    private fun capWaitingTranslations(): Boolean {
        val now = clock()
        var waiting = false
        // Only translate operations in a waiting state are considered; ones already failed or done
        // are ignored.
        for (operation in local.dao.pending()) {
            if (operation.command == "translate" &&
                listOf("pending", "retry_wait", "provider_pending").contains(operation.state)
            ) {
                // Operations being sent right now are never timed out, but they still count as
                // waiting.
                if (!sendingNow.contains(operation.id)) {
                    val payload = JSONObject(operation.payload)
                    // Non-delivering or non-meeting translations are skipped entirely and do not
                    // count as waiting.
                    if (!payload.optBoolean("deliver")) continue
                    val row = local.dao.row(operation.captureId)
                    if (row?.kind != "MEETING") continue
                    val since = JSONObject(local.dao.row(operation.captureId)!!.metadata)
                        .optJSONObject("translationWaitSince")
                        ?.optLong(operation.id, 0L) ?: 0L
                    // A zero start time means no wait was recorded yet, so the current time is
                    // stored under the operation id in the row metadata.
                    if (since == 0L) {
                        local.edit(operation.captureId) { edited ->
                            val metadata = JSONObject(edited.metadata)
                            val waits = metadata.optJSONObject("translationWaitSince")
                            edited.copy(
                                metadata = metadata
                                    .put("translationWaitSince", (waits ?: JSONObject()).put(operation.id, now))
                                    .toString(),
                            )
                        }
                    } else if (now - since >= 600_000L) {
                        // The state and sending set are checked again inside the transaction,
                        // because a send may have started or finished since the pending list was
                        // read.
                        local.db.durable {
                            val current = requireNotNull(local.dao.operation(operation.id))
                            if (listOf("pending", "retry_wait", "provider_pending").contains(current.state) &&
                                !sendingNow.contains(operation.id)
                            ) {
                                local.dao.putOperation(
                                    current.copy(
                                        state = "failed",
                                        error = if (current.state == "provider_pending") {
                                            "translation_timeout_pending"
                                        } else {
                                            "translation_timeout"
                                        },
                                    ),
                                )
                                // Uses the payload read before the transaction, with the
                                // translated parts stripped inside deliverOriginal.
                                deliverOriginal(current, payload)
                            }
                        }
                        TechLog.w(
                            "CaptureUi",
                            "Meeting translation still unfinished after 10 minutes: the original enters",
                        )
                        // A timed-out translation no longer counts as waiting.
                        continue
                    }
                }
                waiting = true
            }
        }
        return waiting
    }

    fun deliverLocal(): Boolean {
        // Capping runs first, so a timed-out translation's fallback delivery is already queued for
        // the passes below.
        val capped = capWaitingTranslations()
        val tried = linkedSetOf<String>()
        while (true) {
            val toFold = linkedSetOf<String>()
            // deliverPass fills toFold with pages needing a fold; tried carries pages already
            // folded into later passes.
            val delivered = deliverPass(toFold, tried)
            // The result reflects only the final pass, or true if any translation is still
            // waiting.
            if (toFold.isEmpty()) return delivered || capped
            for (pageId in toFold) {
                try {
                    fold(context, notes.store, pageId)
                } catch (e: Exception) {
                    Log.e("CaptureUi", "Fold failed", e)
                }
                // Pages are recorded as tried even when folding fails; a failure is only logged
                // and never stops the loop.
                tried.add(pageId)
            }
        }
    }

    /*
     * Runs the local background work for notes. One pass sends queued delivery operations and sorts
     * each failure into a retry, pending-delivery or preserved state. The reading methods turn a
     * note's text into spoken audio, fetched one piece at a time and stored under the capture store
     * root. Every state change is written inside local.db.durable, so queue rows and note metadata
     * survive a restart. A reading goes startReading, then readingPiece for each index, with readingAt
     * and readingStopped recording progress; completeReading chains the first two.
     */

    /**
     * Returns true when at least one item was put back for another try (a fold requeue or
     * retry_wait), which tells the caller another pass is worthwhile; note ids that need folding
     * are collected in toFold.
     */
    private fun deliverPass(toFold: MutableSet<String>, tried: MutableSet<String>): Boolean =
        synchronized(deliveries) {
            var posted = false
            // Stops before touching the queue when active() is false; inside the loop the same
            // check returns whatever has been posted so far.
            if (!active()) return false
            for (candidate in local.dao.deliveries()) {
                if (!active()) return posted
                // Re-reads each operation by id because the delivery listing can be stale; rows
                // gone since the listing are skipped.
                val work = local.dao.operation(candidate.id) ?: continue
                // "sending" is included so an item left mid-send by an interrupted pass is sent
                // again.
                if (work.state !in listOf("pending", "retry_wait", "sending", "delivery_pending")) continue
                // This check sits outside the try, so a row with another owner or a payload that
                // no longer matches its hash ends the whole pass with IllegalStateException
                // instead of being marked.
                check(work.owner == owner && BodyCodec.hash(work.payload) == work.payloadHash)
                try {
                    // The sending mark is committed before the network call, so a crash during
                    // deliver leaves the row in "sending", which the state filter above picks up
                    // again.
                    local.db.durable {
                        local.dao.putOperation(work.copy(state = "sending", error = null))
                    }
                    local.acknowledge(
                        work.id,
                        deliver(work.captureId, JSONObject(work.payload), tried),
                    )
                } catch (stop: CancellationException) {
                    // Rethrown first so cancellation never falls into the general Exception branch
                    // and gets recorded as a delivery failure.
                    throw stop
                } catch (moved: NoteInsertChannel.FoldNeeded) {
                    // Return the item to the queue, keeping its error mark.
                    toFold += moved.noteId
                    local.db.durable {
                        local.dao.putOperation(
                            requireNotNull(local.dao.operation(work.id)).copy(state = "pending"),
                        )
                    }
                    posted = true
                } catch (failedPost: Exception) {
                    Log.e("CaptureUi", "Delivery preserved", failedPost)
                    // Re-read after the failure so a cancelled_preserved state written while the
                    // send was running is kept, not overwritten.
                    val current = requireNotNull(local.dao.operation(work.id))
                    // For example, an exception whose message is "delivery_pending" becomes
                    // delivery_pending, but an EditorOpening with that same message becomes
                    // retry_wait, as does any other failure.
                    val next =
                        when {
                            current.state == "cancelled_preserved" -> current.state
                            failedPost.message == "delivery_pending" &&
                                failedPost !is NoteInsertChannel.EditorOpening -> "delivery_pending"

                            else -> "retry_wait"
                        }
                    // The error records "auth" when active() has turned false by the time of the
                    // failure, and "processing" otherwise.
                    local.db.durable {
                        local.dao.putOperation(
                            current.copy(
                                state = next,
                                error = if (active()) "processing" else "auth",
                            ),
                        )
                    }
                    // Only the first failure of a work item is reported: this
                    // branch re-runs on every retry.
                    if (work.error == null &&
                        next != "cancelled_preserved" &&
                        failedPost !is NoteInsertChannel.EditorOpening
                    ) {
                        ClientFailure.track(
                            context,
                            ClientFailure.flow(local.dao.row(work.captureId)?.kind),
                            "save",
                            if (active()) "delivery" else "auth",
                        )
                    }
                    // delivery_pending and preserved items leave posted unchanged, so they do not
                    // prompt another pass.
                    if (next == "retry_wait") posted = true
                }
            }
            posted
        }

    /**
     * Resolves listed speechParts under the store root, or falls back to the single speechFile
     * when the metadata has no list; if any listed file is missing, the result is empty rather
     * than partial.
     */
    fun speechFiles(id: String): List<File> {
        checkOwner()
        val row = requireNotNull(local.dao.row(id))
        val listed =
            JSONObject(row.metadata).optJSONArray("speechParts")
                ?: return listOfNotNull(speechFile(id))
        return List(listed.length()) { i ->
            val name = listed.getString(i)
            // Rejects any entry that is not a bare file name (for "a/b.audio" the name is
            // "b.audio"), so every resolved file sits directly under the store root.
            require(File(name).name == name)
            File(runtime.store.root, name)
        }.takeIf { it.all(File::isFile) } ?: emptyList()
    }

    private fun readingText(op: CaptureOperation): String =
        local.text(JSONObject(op.payload).getString("textRef"))

    /**
     * Pieces are recomputed from the text on every call, and piece indexes match the files on disk
     * only while the text splits the same way.
     */
    private fun readingPieces(op: CaptureOperation): List<String> =
        TtsChunking.progressive(readingText(op))

    /**
     * Naming by operation and index lets a resumed reading detect pieces already on disk and skip
     * fetching them.
     */
    private fun speechPiece(operationId: String, index: Int) = File(
        runtime.store.root,
        "speech-$operationId-$index.audio",
    )

    // Resumes the newest open speech operation of the note and returns its
    // piece count and start position; null when there is none.
    fun startReading(captureId: String): ReadingPlan? {
        checkOwner()
        val intents =
            local.dao
                .operations(captureId)
                .lastOrNull {
                    it.command == "speech" &&
                        it.state !in setOf("acknowledged", "cancelled_preserved")
                }
                ?: return null
        val pieces = readingPieces(intents)
        check(pieces.isNotEmpty())
        // Only paused, failed and retry_wait are reopened to pending with the error cleared; other
        // states are left as they are.
        local.db.durable {
            local.dao.operation(intents.id)?.takeIf {
                it.state in setOf("paused", "failed", "retry_wait")
            }?.let { local.dao.putOperation(it.copy(state = "pending", error = null)) }
        }
        val row = requireNotNull(local.dao.row(captureId))
        return ReadingPlan(
            intents.id,
            pieces.size,
            JSONObject(row.metadata).optInt("speechAt").takeIf { it in 1 until pieces.size - 1 } ?: 0,
        )
    }

    fun readingPiece(operationId: String, index: Int): File {
        checkOwner()
        val intents = requireNotNull(local.dao.operation(operationId))
        val pieces = readingPieces(intents)
        val file = speechPiece(operationId, index)
        // A zero-length file counts as missing, so a truncated download is fetched again.
        if (!file.isFile || file.length() == 0L) {
            try {
                // Same request id for the same piece on every attempt.
                val id = "$operationId-$index"
                val body =
                    JSONObject()
                        .put("request_id", id)
                        .put("text", pieces[index])
                        .put(
                            "language",
                            TtsLanguage.infer(
                                readingText(intents).trim(),
                            ),
                        )
                val response = paid(context, "/v1/tts", body.toString(), owner, id, null)
                val audioUrl = JSONObject(response).getString("audio_url")
                // The owner is checked again after the paid call and before the audio is written.
                checkOwner()
                saveSpeech(audioUrl, file)
            } catch (moved: Exception) {
                if (moved is CancellationException) throw moved
                local.db.durable {
                    local.dao.operation(operationId)?.let {
                        local.dao.putOperation(
                            it.copy(
                                state = "failed",
                                error =
                                    when {
                                        // The error is chosen in order: credits, HTTP 413, refused
                                        // text, then processing; reviveReadings later reopens only
                                        // text_too_long and processing.
                                        noCredits(moved) -> "no_credits"
                                        moved is ApiClient.ApiException && moved.code == 413 ->
                                            "text_too_long"

                                        refusedText("speech", moved) -> "text_refused"

                                        else -> "processing"
                                    },
                            ),
                        )
                    }
                }
                // Rethrown after the failed state is committed, so the caller sees the original
                // exception.
                throw moved
            }
        }
        // Until every piece is on disk, the operation stays open.
        val all = pieces.indices.map { speechPiece(operationId, it) }
        // Returns early while other pieces are still missing; only the call that finds every piece
        // on disk writes the result.
        if (all.any { !it.isFile || it.length() == 0L }) return file
        // All pieces present: record them on the note and save the result in
        // one transaction.
        val result = JSONObject().put("audio", all.first().name).put("bytes", all.first().length()).toString()
        local.db.durable {
            local.edit(intents.captureId) {
                JSONObject(it.metadata)
                    .put("speech", all.first().name)
                    .put("speechParts", JSONArray(all.map(File::getName)))
                    .toString()
                    .let { json ->
                        it.copy(
                            metadata = json,
                        )
                    }
            }
            local.dao.operation(operationId)?.let {
                // Acknowledged or preserved operations keep their state, though the note metadata
                // above is still updated.
                if (it.state !in setOf("acknowledged", "cancelled_preserved")) {
                    local.dao.putOperation(
                        it.copy(
                            state = "result_saved",
                            receipt = result,
                            error = null,
                        ),
                    )
                }
            }
        }
        // Called after the transaction, once the result and metadata are committed.
        wake()
        return file
    }

    // Failed readings with a recoverable error go back to paused, so the next
    // visit resumes them.
    private fun reviveReadings() {
        local.db.durable {
            local.dao
                .failedReadings()
                .filter {
                    // Only this owner's failures are revived; other error values stay failed.
                    it.owner == owner &&
                        it.error in setOf("text_too_long", "processing")
                }.forEach { local.dao.putOperation(it.copy(state = "paused", error = null)) }
        }
    }

    // Failed text operations whose text is blank are closed as "no_text".
    private fun closeFailedWithoutText() {
        local.db.durable {
            local.dao.allOperations()
                .filter { it.owner == owner && it.command in OVER_TEXT && it.state == "failed" }
                .forEach { row ->
                    val ref =
                        runCatching { JSONObject(row.payload).optString("textRef") }.getOrNull()
                            ?: return@forEach
                    if (ref.isBlank()) return@forEach
                    // Text that cannot be loaded also leaves the row failed.
                    val text = runCatching { local.text(ref) }.getOrNull() ?: return@forEach
                    if (text.isBlank()) {
                        // Acknowledged is treated as a closed state by the open-state filters in
                        // startReading and readingPiece.
                        local.dao.putOperation(
                            row.copy(
                                state = "acknowledged",
                                receipt = "no_text",
                                error = null,
                            ),
                        )
                    }
                }
        }
    }

    // Where the reader left off, remembered per note.
    fun readingAt(captureId: String, index: Int) {
        // Overwrites any earlier position; startReading discards values outside its resume range.
        local.db.durable {
            local.edit(captureId) {
                it.copy(
                    metadata =
                        JSONObject(it.metadata).put("speechAt", index).toString(),
                )
            }
        }
    }

    // Pauses the reading only while it is still pending.
    fun readingStopped(operationId: String) =
        local.db.durable {
            // Paused, failed or finished operations are left unchanged, so a later stop cannot
            // undo a saved result.
            local.dao.operation(operationId)?.takeIf { it.state == "pending" }
                ?.let { local.dao.putOperation(it.copy(state = "paused")) }
        }

    // Synthesizes every piece of the note's current reading in one call.
    fun completeReading(captureId: String) {
        val plan = startReading(captureId) ?: return
        // Pieces are fetched in order; a failure in readingPiece marks the operation failed and
        // throws, which stops the loop before the later pieces are fetched.
        repeat(plan.pieces) { readingPiece(plan.operationId, it) }
    }

    /*
     * Keeps one capture repository per app files directory and account, so every caller shares the
     * same local store and runtime. Callers get it through open; resume and schedule queue two unique
     * background jobs for the account, one that waits for a network connection and one that does not.
     * The instance methods first check the owner, then read or change rows and operations in the local
     * store. After a change they call wake, which by default calls schedule, so the workers pick up
     * the new state.
     */

    /**
     * The wake parameter defaults to scheduling both workers; passing another lambda lets callers
     * replace that step.
     */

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
                transcribingAudio(local.dao.rows(), local.dao.pending().filterNot { operation ->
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
        val releasedNotes: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val TEXT_DRAFTS = setOf("READ", "TRANSLATE")
        /**
         * One hour in milliseconds, the report interval in observerFailed.
         */
        private const val HOUR = 3_600_000L
        /**
         * Shared by all instances for close work; SupervisorJob keeps one failed close from
         * cancelling others.
         */
        private val closing = CoroutineScope(
            SupervisorJob() +
                CoroutineName("capture-ui-close") +
                Dispatchers.IO
        )
        /**
         * Held in the companion, so admissions across all repository instances in the process are
         * serialized.
         */
        private val ADMIT = Any()
        /**
         * Lives in the companion, so every instance shares it.
         */
        private val sendingNow: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * Keyed by the canonical files directory path plus the account scope key, so each account
         * on each storage root gets exactly one repository.
         */
        private val instances = ConcurrentHashMap<String, CaptureUiRepository>()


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
}

/*
 * Shared helpers for the capture screens. They decide which errors mean a text command was refused
 * or credits ran out. They find which capture rows belong to a running or saved transcription by
 * following "previous" links in each row's metadata JSON. They work out when a cancelled capture
 * is due for deletion. They also stop a notice-update job. Every metadata read is wrapped so that
 * malformed JSON gives a neutral result instead of throwing.
 */


/**
 * 64 MiB in bytes; the archive reserve below is 512 MiB.
 */
private const val COPY_DISK_RESERVE = 64L * 1024 * 1024
private const val ARCHIVE_DISK_RESERVE = 512L * 1024 * 1024

internal val RECORDED = setOf(CaptureKind.DICTATION, CaptureKind.MEETING)

/**
 * True only when the command is summary, translate or speech and the API answered 400, 413 or 422;
 * any other exception type gives false.
 */
internal fun refusedText(command: String, e: Exception) =
    command in setOf("summary", "translate", "speech") &&
        e is ApiClient.ApiException && e.code in setOf(400, 413, 422)

internal fun noCredits(e: Exception) =
    e is ApiClient.ApiException && e.code == 402

internal val RUNNABLE = setOf(
    "pending",
    "retry_wait",
    "sending",
    "provider_pending",
)

internal val OVER_TEXT = setOf("summary", "translate")

// Operations point at the root capture, while retranscription rows link back
// through the "previous" metadata entry. Returns the ids of all rows whose
// root has a transcription that is running or whose result is saved.
internal fun transcribingAudio(rows: List<CaptureRow>, operations: List<CaptureOperation>): Set<String> {
    // A row whose metadata does not parse, or has no "previous" entry, maps to "", so it counts as
    // its own root.
    val previous = rows.associate { row ->
        row.id to runCatching { JSONObject(row.metadata).optString("previous") }.getOrDefault("")
    }
    // Follows "previous" links until a blank link, an id not among the rows, or an id already
    // seen. Example: C→B→A with A blank returns A. A→B→A stops at B, so a cycle never loops
    // forever.
    fun root(id: String): String {
        val seen = mutableSetOf(id)
        var current = id
        while (true) {
            val next = previous[current] ?: return current
            if (next.isBlank() || !seen.add(next)) return current
            current = next
        }
    }
    // A transcription counts while it is runnable or after its result is saved, and only its root
    // matters.
    val active = operations
        .filter { it.command == "transcribe" && it.state in (RUNNABLE + "result_saved") }
        .map { root(it.captureId) }
        .toSet()
    // Every row in a chain whose root is active is returned, so an original and all of its
    // retranscriptions are marked together.
    return rows.map { it.id }.filter { root(it) in active }.toSet()
}

// Cancels the update job and waits for it, even while the caller is being cancelled.
internal suspend fun stopNoticeUpdates(updates: Job?) {
    // Without NonCancellable, a caller that is already cancelled would throw at the join and not
    // wait for the job to finish.
    withContext(NonCancellable) {
        updates?.cancelAndJoin()
    }
}

// A cancelled capture is deleted CANCELLED_RETENTION_MS after CANCELLED_AT,
// unless it was marked CANCELLED_KEPT.
internal const val CANCELLED_AT = "cancelledAt"
internal const val CANCELLED_KEPT = "cancelledKept"
/**
 * 30 days, which is 2,592,000,000 ms.
 */
internal const val CANCELLED_RETENTION_MS = 30L * 24 * 60 * 60 * 1_000

internal fun cancelledDeletesAt(row: CaptureRow): Long? {
    val meta = runCatching { JSONObject(row.metadata) }.getOrNull() ?: return null
    // Null for unparseable metadata, a row that is not CANCELLED, a missing timestamp, or a row
    // marked kept.
    if (row.pause != "CANCELLED" || !meta.has(CANCELLED_AT) || meta.optBoolean(CANCELLED_KEPT)) return null
    val deletesAt = meta.getLong(CANCELLED_AT) + CANCELLED_RETENTION_MS
    return deletesAt
}

/**
 * Malformed metadata counts as not kept.
 */
internal fun cancelledKept(row: CaptureRow) =
    row.pause == "CANCELLED" &&
        runCatching { JSONObject(row.metadata).optBoolean(CANCELLED_KEPT) }.getOrDefault(false)

internal const val STEP_TASKS = "stepTasks"
private const val NEW_VERSION = "retranscription:"
internal const val MADE_NOTE = "madeNote"
internal const val FINISH_CHOICES = "finishChoices"
internal const val SUMMARY_DUE = "summaryDue"
internal const val SUMMARY_PARTIAL = "summaryPartial"
internal const val SUPERSEDED = "superseded"
internal const val TRASHED = "trashed"
internal const val NO_TEXT = "no_text"

internal const val JOB_EXPIRED = "job_expired"

private const val SUMMARY_TITLE = "summaryTitle"
private const val SUMMARY_TITLED = "summaryTitled"
private const val SUMMARY_PARTS = "summaryParts"
private const val SUMMARY_BLOCKS = "summaryBlocks"
private const val TRANSLATE_PARTS = "translateParts"
private const val SUMMARY_CALLS = "summaryCalls"
internal const val SUMMARY_STEPS = "summarySteps"
private const val SUMMARY_READ_SECONDS = 280L
internal const val FILES_AT_ONCE = 2
