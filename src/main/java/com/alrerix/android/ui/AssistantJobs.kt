/*
 * The phone's activity as the assistant reads it: the capture jobs of the ledger (transcriptions,
 * links, batches, recordings, deliveries, readings), built by ActivityJobs from the current capture
 * snapshot with the titles of the account's notes and folders, each turned into an AssistantJob.
 * A job is retryable when the ledger would offer Retry for it and it has operations to retry.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.assistant.AssistantJob
import com.alrerix.android.assistant.AssistantSnapshot
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.local.LocalNotesStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The ledger's jobs on this phone, newest first. Blocks while the capture snapshot is read: call it off the main thread. */
fun assistantJobs(context: Context, notes: LocalNotesStore): List<AssistantJob> {
    val capture = runBlocking { CaptureUiRepository.open(context).snapshot.first() }
    val now = System.currentTimeMillis()
    return ActivityJobs.build(
        capture,
        emptyList(),
        AssistantSnapshot(),
        notes.dao.notes().associate { it.id to it.title },
        notes.dao.folders().associate { it.id to it.name },
        emptySet(),
        JobClock(),
        now,
    ).map { job ->
        AssistantJob(
            id = job.id,
            kind = job.kind.name.lowercase(),
            name = job.name,
            state = job.state.name.lowercase(),
            error = job.error,
            at = job.at,
            note = job.originId,
            retryable = JobAction.RETRY in job.actions && job.operationIds.isNotEmpty(),
            millis = job.minutes * 60_000L,
            credits = job.cost ?: 0,
            operationIds = job.operationIds,
        )
    }
}
