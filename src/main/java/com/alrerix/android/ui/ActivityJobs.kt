/*
 * Turns capture operations, recording sessions and assistant turns into one sorted list of
 * activity jobs for the screen, and tracks which jobs the user is waiting on. build walks each
 * source in turn. Single capture operations become one job each, and transcribe operations that
 * share a batch id fold into one batch job. Recording or paused sessions with no operation get
 * their own job, and each assistant turn becomes one job. Every running or queued job goes through
 * stalled, which uses the shared JobClock to flag jobs whose signature has not changed for twenty
 * minutes. build then makes the clock forget keys that are no longer listed, and justFinished and
 * revealed read the finished list afterwards.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantContext
import com.alrerix.android.assistant.AssistantDisplayMessage
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.assistant.AssistantSnapshot
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.capture.SpeakerCount
import com.alrerix.android.capture.TranscriptionProgress
import com.alrerix.android.local.CaptureOperation
import org.json.JSONObject

/** Builds the activity job list from capture operations, recordings and assistant turns. */
object ActivityJobs {
    /** Newest first, id order on ties: two jobs in the same millisecond
     *  keep a stable place between renders. */
    val ORDER: Comparator<ActivityJob> =
        compareByDescending<ActivityJob> { it.at }.thenBy { it.id }

    /** States that mean a worker is still on the job. */
    private val ALIVE = setOf("sending", "provider_pending", "result_saved")

    /** The resumable states the screen may honor a resume for. */
    val RESUMABLE = setOf("retry_wait", "failed", "paused")

    /** When the user started this operation, as recorded under "queuedAt" in the
     *  capture metadata. */
    fun queuedAt(metadata: JSONObject?, operationId: String): Long? {
        // A missing metadata object, a missing queuedAt map or a missing entry all fall through to
        // 0. The next line turns that into null, so a stored time of zero or below also counts as
        // unknown.
        val raw = metadata?.optJSONObject("queuedAt")?.optLong(operationId, 0L) ?: 0L
        return raw.takeIf { it > 0L }
    }

    /** When this turn started thinking: the oldest creation time among the
     *  messages the turn produced. */
    fun turnStartedAt(messages: List<AssistantDisplayMessage>, operationId: String): Long? =
        messages.filter { it.row.operationId == operationId }
            .mapNotNull { runCatching { JSONObject(it.row.metadata).optLong("createdAt") }.getOrNull() }
            .filter { it > 0L }
            .minOrNull()

    /**
     * Returns the first waited-on job that is done and has an origin, so its
     * landing can be shown instead of the job silently vanishing.
     *
     * Only unfinished transcription and link jobs are added to the waited-on set.
     */
    fun justFinished(
        jobs: List<ActivityJob>,
        waiting: MutableSet<String>,
    ): ActivityJob? {
        // This is computed before the set is pruned, so a job that finished between two calls is
        // still reported once. If several finished, only the first in list order is returned, and
        // the pruning below drops the others without reporting them.
        val landed = jobs.firstOrNull { it.id in waiting && isDoneWithOrigin(it) }
        val byId = jobs.associateBy { it.id }
        // Forget waited ids whose job is gone, done with an origin, failed or cancelled.
        waiting.removeAll { id ->
            val job = byId[id]
            // A job that is done but has no origin is not pruned, so it stays in the set for as
            // long as it remains in the list.
            job == null || isDoneWithOrigin(job) || job.state in setOf(JobState.FAILED, JobState.CANCELLED)
        }
        // Ids added here are only checked on the next call. A job that is already terminal the
        // first time it is seen is never added, so it is never reported.
        waiting.addAll(
            jobs.filter { !it.terminal && it.kind in setOf(JobKind.TRANSCRIBE, JobKind.LINK) }
                .map { it.id },
        )
        return landed
    }

    private fun isDoneWithOrigin(job: ActivityJob?): Boolean =
        job?.state == JobState.DONE && job.originId != null

    /** The job a single note answers, for revealing where it is kept. One note
     *  can appear under both a live job and its finished original, so the live
     *  one wins. */
    fun revealed(jobs: List<ActivityJob>, captureId: String): String? =
        jobs.firstOrNull { !it.terminal && captureId in it.captureIds }?.id
            ?: jobs.firstOrNull { captureId in it.captureIds }?.id

    /**
     * Each call records into clock through mark and first, and then drops entries for jobs missing
     * from this pass. Hidden jobs are filtered only after clock.forget, so their clock entries
     * survive while they are hidden. now is the single time used for all idle and first-seen
     * values.
     */
    fun build(
        capture: CaptureUiSnapshot,
        previews: List<CapturePreview>,
        assistant: AssistantSnapshot,
        notes: Map<String, String>,
        folders: Map<String, String>,
        hidden: Set<String>,
        clock: JobClock,
        now: Long,
        reading: String? = null,
        workerAlive: Boolean = false,
        live: Map<String, TranscriptionProgress.Step> = emptyMap(),
        // Fallback title for chats that have none.
        untitledChat: String = "",
        partial: Map<String, String> = emptyMap(),
    ): List<ActivityJob> {
        // Previews are later looked up with capture ids, and captures with session ids, so the two
        // share one id space here.
        val captures = capture.items.associateBy { it.row.id }
        val sessions = previews.associateBy { it.session.id }
        val jobs = mutableListOf<ActivityJob>()

        // Acknowledged deliveries and operations whose receipt is superseded or
        // carried no text get no card of their own.
        val operations = capture.operations.filter {
            // Only acknowledged deliveries are dropped; other acknowledged operations stay as done
            // jobs.
            !(it.command == "deliver" && it.state == "acknowledged") &&
                it.receipt != "superseded" &&
                it.receipt != "no_text"
        }
        // Only transcribe operations whose payload names a non-blank batch are grouped, and
        // everything else becomes a single job. A payload that is not valid JSON makes the
        // JSONObject constructor throw, which aborts the whole build.
        var (batchRows, singles) = operations.partition {
            it.command == "transcribe" && JSONObject(it.payload).optString("batch").isNotBlank()
        }

        for (operation in singles) {
            // When LinkSource.captureOf returns an id, it wins over operation.captureId. That id
            // then keys the capture, the preview, the live step and the partial text.
            val captureId = LinkSource.captureOf(operation) ?: operation.captureId
            val item = captures[captureId]
            val payload = JSONObject(operation.payload)
            val itemMeta = item?.meta ?: JSONObject()
            // The note actually delivered to wins over the note requested in the payload. A blank
            // result becomes null, so no empty note id reaches the job.
            val note = itemMeta.optString("deliveredNote").ifBlank {
                payload.optString("note")
            }.ifBlank { null }
            // Any command not listed, including transcribe, maps to TRANSCRIBE.
            var kind = when (operation.command) {
                "link" -> JobKind.LINK
                "speech" -> JobKind.READING
                "translate" -> JobKind.TRANSLATE
                "summary" -> JobKind.SUMMARY
                "deliver" -> JobKind.DELIVER
                else -> JobKind.TRANSCRIBE
            }
            val chunks = sessions[captureId]?.session?.chunks.orEmpty()
            var state = operation.state()
            // A job counts as alive while a worker holds its operation, while the
            // worker runs, or while this capture is being read aloud or paused.
            val alive = operation.state in ALIVE || workerAlive || (
                kind == JobKind.READING && reading in setOf(operation.captureId, "paused:" + operation.captureId)
            )
            // The reading status overrides the stored state. If reading equals this capture id, a
            // done or queued speech job shows as running, while failed or cancelled stay as they
            // are.
            if (kind == JobKind.READING && state in setOf(JobState.DONE, JobState.QUEUED) && reading == operation.captureId) {
                state = JobState.RUNNING
            }
            // Checked after the running override, so a paused reading wins over anything else.
            // PAUSED is outside RUNNING and QUEUED, so stalled leaves it untouched.
            if (kind == JobKind.READING && reading == "paused:" + operation.captureId) {
                state = JobState.PAUSED
            }
            // The completed-chunk count feeds both the stall signature and the percentage, so
            // every finished chunk restarts the idle timer.
            val progressed = chunks.count { it.state == ChunkState.COMPLETED }
            // The signature joins the raw state, the error and the completed count; for example
            // "sending" with no error and 3 chunks gives "sending3". The key is the same "op:" id
            // as the job, so clock.forget can match it.
            val (shown, idleMinutes) = stalled(
                clock, now, "op:" + operation.id, state, "${operation.state}${operation.error}$progressed", alive,
            )
            // A blank title falls back to the payload url. So does a link title before DONE, or
            // one that LinkSource.isRawTitle flags. With no url either, optString yields empty
            // text.
            val displayTitle = item?.row?.title?.takeIf {
                // A link shows its URL until it is done and carries a real page title.
                it.isNotBlank() && !(kind == JobKind.LINK && (state != JobState.DONE || LinkSource.isRawTitle(it)))
            } ?: payload.optString("url")
            // Queued time first, then the row's creation time, then when the clock
            // first saw this job.
            val metadataQueuedAt = queuedAt(item?.meta, operation.id)
            // A createdAt of zero or less is skipped. clock.first is only called when neither the
            // metadata nor the row gives a time.
            val firstSeen = metadataQueuedAt ?: item?.row?.createdAt?.takeIf { it > 0L }
                ?: clock.first("op:" + operation.id, now)
            // The folder id is resolved to a name through folders; an unknown id gives an empty
            // folder.
            val folder = payload.optString("folder").ifBlank { null }
            // meetingMinutes truncates, so a duration of 119,999 ms shows 1 minute. Note titles
            // come from notes by id and fall back to empty text when the id is unknown.
            jobs.add(
                ActivityJob(
                    id = "op:" + operation.id,
                    kind = kind,
                    name = displayTitle,
                    state = shown,
                    at = firstSeen,
                    origin = note?.let { notes[it] }.orEmpty(),
                    originId = note,
                    folder = folder?.let { folders[it] }.orEmpty(),
                    minutes = (item?.row?.duration ?: 0L) / 60_000L,
                    total = if (kind == JobKind.READING) {
                        // For speech jobs this is how many paragraphs readingParagraphs returns
                        // for the capture text; a missing capture passes empty text.
                        readingParagraphs(item?.text.orEmpty()).size
                    } else {
                        0
                    },
                    progress = if (state == JobState.RUNNING && chunks.isNotEmpty() &&
                        kind in setOf(JobKind.TRANSCRIBE, JobKind.LINK)
                    ) {
                        // Reached only for running transcribe or link jobs that have chunks, so
                        // chunks.size is never zero here. The live step for the capture may be
                        // null.
                        TranscriptionProgress.percent(progressed, chunks.size, live[captureId])
                    } else {
                        null
                    },
                    error = operation.error.takeIf { shown != JobState.DONE },
                    stalledMinutes = idleMinutes,
                    result = when (kind) {
                        // Output is kept only when the shown state is DONE: the summary for
                        // summary jobs, the translation for translate jobs and the text otherwise.
                        // Anything missing gives empty text.
                        JobKind.SUMMARY -> item?.summary
                        JobKind.TRANSLATE -> item?.translated
                        else -> item?.text
                    }.orEmpty().takeIf { shown == JobState.DONE }.orEmpty(),
                    language = itemMeta.optString("language").takeIf { it.isNotBlank() && it != "null" },
                    speakers = SpeakerCount.read(itemMeta).takeIf { itemMeta.optBoolean("diarization") },
                    audio = item?.row?.kind in setOf("DICTATION", "MEETING", "FILE"),
                    captureIds = listOfNotNull(captureId.takeIf { item != null }),
                    operationIds = listOf(operation.id),
                    pausable = operation.state in setOf("pending", "retry_wait") ||
                        kind == JobKind.READING && state == JobState.RUNNING,
                    retrying = operation.state == "retry_wait" && FileFailure.retrying(operation.error),
                    preview = partial[captureId].orEmpty()
                        .takeIf { kind in setOf(JobKind.TRANSCRIBE, JobKind.LINK) && shown in setOf(JobState.RUNNING, JobState.QUEUED, JobState.STALLED) }
                        .orEmpty(),
                ),
            )
        }

        // Batch operations: one job per batch.
        batchRows.groupBy { JSONObject(it.payload).getString("batch") }.forEach { (batchId, ops) ->
            val states = ops.map { it.state() }
            // Precedence: any failure wins, and all done means done. If anything is neither done
            // nor cancelled, the batch is running when some op is not paused, done or cancelled,
            // and paused otherwise. What is left is a mix of done and cancelled, shown as
            // cancelled. Example: [DONE, PAUSED, QUEUED] gives RUNNING, while [DONE, PAUSED] gives
            // PAUSED.
            var group = when {
                JobState.FAILED in states -> JobState.FAILED
                states.isEmpty() || states.all { it == JobState.DONE } -> JobState.DONE
                states.any { it !in setOf(JobState.DONE, JobState.CANCELLED) } -> if (states.any {
                    it !in setOf(JobState.PAUSED, JobState.DONE, JobState.CANCELLED)
                }) {
                    JobState.RUNNING
                } else {
                    JobState.PAUSED
                }
                else -> JobState.CANCELLED
            }
            val done = states.count { it == JobState.DONE }
            val alive = ops.any { it.state in ALIVE } || workerAlive
            // The signature lists each op's state and error, joined with ", ", and then appends
            // the done count. Two ops "sending" and "pending" with none done give "sending,
            // pending0", and any op changing restarts the batch's idle timer.
            val (shown, idleMinutes) = stalled(
                clock, now, "batch:$batchId", group, ops.joinToString { "${it.state}${it.error}" } + done, alive,
            )
            // From here on, group may be STALLED, and progress below is computed only for RUNNING.
            group = shown
            // The folder comes from the first op's payload only. groupBy never yields an empty
            // group, so first() always finds an op.
            val folderId = JSONObject(ops.first().payload).optString("folder").ifBlank { null }
            // The earliest queuedAt among the ops wins, then the earliest row createdAt, then the
            // clock's first sighting of the batch.
            val firstSeen = ops.mapNotNull { op -> queuedAt(captures[op.captureId]?.meta, op.id) }.minOrNull()
                ?: ops.mapNotNull { captures[it.captureId]?.row?.createdAt }.minOrNull()
                ?: clock.first("batch:$batchId", now)
            // paragraphs holds the batch size, and progress is done × 100 / size in integer
            // division, so 2 of 3 done gives 66. reason is the error of the first failed op.
            jobs.add(
                ActivityJob(
                    id = "batch:$batchId",
                    kind = JobKind.BATCH,
                    name = "",
                    state = group,
                    at = firstSeen,
                    folder = folderId?.let { folders[it] }.orEmpty(),
                    total = ops.size,
                    done = done,
                    progress = if (group == JobState.RUNNING) done * 100 / ops.size else null,
                    error = ops.firstNotNullOfOrNull { op -> op.error.takeIf { op.state() == JobState.FAILED } },
                    stalledMinutes = idleMinutes,
                    captureIds = ops.map { it.captureId },
                    operationIds = ops.map { it.id },
                    pausable = ops.any { it.state in setOf("pending", "retry_wait") },
                ),
            )
        }

        // Recording or paused sessions without any operation get a job of their own.
        val operationCaptures = capture.operations.map { it.captureId }.toSet()
        // operationCaptures is built from the unfiltered operations, so a session whose only
        // operation was filtered out above still gets no recording job.
        for (preview in previews.filter {
            it.session.id !in operationCaptures &&
                it.session.state.name in setOf("RECORDING", "PAUSED")
        }) {
            val session = preview.session
            // Recording jobs take the session's createdAt directly and bypass stalled, so they
            // never show as stalled.
            jobs.add(
                ActivityJob(
                    id = "rec:" + session.id,
                    kind = JobKind.RECORDING,
                    name = captures[session.id]?.row?.title.orEmpty(),
                    state = if (session.state.name == "PAUSED") JobState.PAUSED else JobState.RUNNING,
                    at = session.createdAt,
                    origin = session.destination.noteId?.let { notes[it] }.orEmpty(),
                    originId = session.destination.noteId,
                    minutes = (captures[session.id]?.row?.duration ?: 0L) / 60_000L,
                    audio = true,
                    captureIds = listOf(session.id),
                    pausable = session.state.name == "RECORDING",
                ),
            )
        }

        // Assistant turns: one represents the user's whole turn, however many
        // provider legs it takes.
        val threads = assistant.threads.associateBy { it.id }
        for (turn in assistant.operations.filter { it.kind == "turn" }) {
            // Any turn state other than done, error or stopped shows as running.
            val state = when (turn.state) {
                "done" -> JobState.DONE
                "error" -> JobState.FAILED
                "stopped" -> JobState.CANCELLED
                in AssistantRepository.RUNNING -> JobState.RUNNING
                else -> JobState.RUNNING
            }
            val thread = threads[turn.threadId]
            // A turn counts as alive only while its raw state is sending or waiting. The signature
            // is state plus step, so each new step restarts the idle time.
            val (shown, idleMinutes) = stalled(
                clock, now, "turn:" + turn.id, state, "${turn.state}${turn.step}", turn.state in setOf("sending", "waiting"),
            )
            // at is the oldest createdAt among the turn's messages, falling back to the clock's
            // first sighting of the turn.
            jobs.add(
                ActivityJob(
                    id = "turn:" + turn.id,
                    kind = JobKind.ASSISTANT,
                    name = AssistantContext.shownTitle(thread?.title, untitledChat),
                    state = shown,
                    at = turnStartedAt(assistant.messages, turn.id) ?: clock.first("turn:" + turn.id, now),
                    // The title of the note the chat is attached to, if any.
                    origin = thread?.noteId?.let { notes[it] }.orEmpty(),
                    originId = thread?.noteId,
                    total = turn.step,
                    error = turn.error.takeIf { shown == JobState.FAILED || shown == JobState.STALLED },
                    stalledMinutes = idleMinutes,
                    result = assistant.messages.lastOrNull {
                        // Output is the text of the turn's last assistant message that is not
                        // deleted.
                        it.row.operationId == turn.id && it.row.role == "assistant" && !it.row.deleted
                    }?.text.orEmpty(),
                    operationIds = listOf(turn.id),
                    threadId = turn.threadId,
                    cost = assistant.messages.lastOrNull {
                        // Credits come from the turn's last assistant message, deleted or not.
                        // Metadata that is not valid JSON, or a count of zero or less, gives null.
                        it.row.operationId == turn.id && it.row.role == "assistant"
                    }?.let {
                        try {
                            JSONObject(it.row.metadata).optInt("credits")
                                .takeIf { credits -> credits > 0 }
                        } catch (e: Exception) {
                            null
                        }
                    },
                ),
            )
        }

        // Forget clock entries of jobs that are gone.
        clock.forget(jobs.map { it.id }.toSet())

        // Hidden ids are dropped first, and ORDER then puts the newest job first.
        return jobs.filter { it.id !in hidden }.sortedWith(ORDER)
    }

    private fun CaptureOperation.state() = stateOf(this)

    /**
     * Raw states not listed here, such as sending, provider_pending or retry_wait, count as
     * running.
     */
    private fun stateOf(operation: CaptureOperation): JobState =
        when (operation.state) {
            "acknowledged" -> JobState.DONE
            "failed" -> JobState.FAILED
            "paused" -> JobState.PAUSED
            "cancelled_preserved" -> JobState.CANCELLED
            "pending" -> JobState.QUEUED
            else -> JobState.RUNNING
        }

    /**
     * Detect jobs gone quiet without making them fail.
     */
    private fun stalled(
        clock: JobClock,
        now: Long,
        jobKey: String,
        state: JobState,
        signature: String,
        alive: Boolean,
    ): Pair<JobState, Long> {
        // Only running or queued jobs can stall. Any other state returns zero idle minutes and
        // leaves the clock untouched.
        if (state !in setOf(JobState.RUNNING, JobState.QUEUED)) return state to 0L
        if (alive) {
            // This is stored under the fixed signature "alive", so the next call made while not
            // alive passes a different signature.
            clock.mark(jobKey, "alive", now)
            return state to 0L
        }
        // Idle time is now minus whatever clock.mark returns for this key and signature. 20 ×
        // 60,000 is 1,200,000 ms, and the minutes truncate, so 1,259,999 ms idle shows STALLED
        // with 20 minutes.
        val idle = now - clock.mark(jobKey, signature, now)
        // Twenty minutes without a change in the signature count as stalled.
        return if (idle >= 20 * 60_000) JobState.STALLED to idle / 60_000 else state to 0L
    }
}
