/*
 * Each type owns a set of kinds, and JobFilter.matches keeps a job when its kind lies in any
 * selected type's set.
 */
package com.alrerix.android.ui

/** Category filter of the history, grouping job kinds. */
enum class JobType(val kinds: Set<JobKind>) {
    CAPTURE(setOf(JobKind.TRANSCRIBE, JobKind.LINK, JobKind.RECORDING, JobKind.DELIVER,
        JobKind.SUMMARY, JobKind.DOCUMENT)),
    ASSISTANT(setOf(JobKind.ASSISTANT)),
    READING(setOf(JobKind.READING, JobKind.TRANSLATE)),
    BATCH(setOf(JobKind.BATCH)),
}
