/*
 * Holds an immutable snapshot of one activity job and works out which user actions fit it. The
 * state picks a base list of actions. The failure and done cases also depend on the error code,
 * the kind, the result text and the play flag. A final filter then drops OPEN when the job has no
 * origin id, capture ids or thread id.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.LinkSource

data class ActivityJob(
    val id: String,
    val kind: JobKind,
    val name: String,
    val state: JobState,
    val at: Long,
    // Where the content came from.
    val origin: String = "",
    val originId: String? = null,
    val folder: String = "",
    val minutes: Long = 0,
    val total: Int = 0,
    val done: Int = 0,
    val progress: Int? = null,
    val error: String? = null,
    val stalledMinutes: Long = 0,
    val result: String = "",
    val language: String? = null,
    val speakers: Int? = null,
    val audio: Boolean = false,
    val captureIds: List<String> = emptyList(),
    val operationIds: List<String> = emptyList(),
    val threadId: String? = null,
    val pausable: Boolean = false,
    val cost: Int? = null,
    val retrying: Boolean = false,
    val preview: String = "",
    val play: Boolean = Distribution.play,
) {
    /**
     * True for done, cancelled and failed jobs. Queued, running, paused and stalled jobs are still
     * active.
     */
    val terminal get() = state in setOf(JobState.DONE, JobState.CANCELLED, JobState.FAILED)

    /**
     * This is recomputed on every read, and each list's order is the order the actions are offered
     * in. Example: a pausable running LINK job with an originId yields PAUSE, CANCEL, OPEN.
     */
    val actions: List<JobAction> get() = (when (state) {
        JobState.QUEUED, JobState.RUNNING -> buildList {
            if (pausable) add(JobAction.PAUSE)
            // Document jobs cannot be cancelled while in flight.
            if (kind != JobKind.DOCUMENT) add(JobAction.CANCEL)
            add(JobAction.OPEN)
        }
        JobState.PAUSED -> listOf(JobAction.RESUME, JobAction.REMOVE, JobAction.CANCEL)
        JobState.STALLED -> listOf(JobAction.RESUME, JobAction.FINISH, JobAction.COPY_ERROR)
        // Example: with error equal to NO_CREDITS outside play, this yields PLANS, COPY_ERROR,
        // OPEN, REMOVE, and RETRY is withheld.
        JobState.FAILED -> listOfNotNull(
            // Plans are only offered outside the play distribution.
            JobAction.PLANS.takeIf { error == NO_CREDITS && !play },
            // Uploading is offered for link failures the link source says an upload could avoid.
            JobAction.UPLOAD.takeIf { play && kind == JobKind.LINK && LinkSource.uploadHelps(error) },
            // Final failures and missing credits are not retried.
            JobAction.RETRY.takeIf { error !in FileFailure.FINAL && error != NO_CREDITS },
            JobAction.COPY_ERROR,
            JobAction.OPEN,
            JobAction.REMOVE,
        )
        // COPY_RESULT needs non-blank result text, and only assistant jobs get REPEAT.
        JobState.DONE -> listOfNotNull(
            JobAction.COPY_RESULT.takeIf { result.isNotBlank() },
            JobAction.REPEAT.takeIf { kind == JobKind.ASSISTANT },
            JobAction.OPEN,
            JobAction.REMOVE,
        )
        JobState.CANCELLED -> listOf(JobAction.OPEN, JobAction.REMOVE)
    }).filterNot {
        // Opening a job with nothing behind it goes nowhere, so the action is left out.
        it == JobAction.OPEN && originId == null && captureIds.isEmpty() && threadId == null
    }
}
