/*
 * Shared helpers for the capture screens. They decide which errors mean a text command was refused
 * or credits ran out. They find which capture rows belong to a running or saved transcription by
 * following "previous" links in each row's metadata JSON. They work out when a cancelled capture
 * is due for deletion. They also stop a notice-update job. Every metadata read is wrapped so that
 * malformed JSON gives a neutral result instead of throwing.
 */
package com.alrerix.android.capture

import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.net.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
