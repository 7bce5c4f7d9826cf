/*
 * Builds the detail sheet for one activity job. JobDetail turns the job into labelled rows, joins
 * them with the title and state label into copyable text, and passes both to a half sheet. Closing
 * the sheet resets the shared sheet state.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// endregion

// region Filter, sort and group
private fun Set<JobType>.toggled(value: JobType): Set<JobType> =
    if (value in this) this - value else this + value

/**
 * Adds the state if absent and removes it if present, so a repeated tap undoes the previous one.
 */
private fun Set<JobState>.toggled(value: JobState): Set<JobState> =
    if (value in this) this - value else this + value

@Composable
private fun JobDetail(
    job: ActivityJob,
    now: Long,
    state: ActivityState,
    actions: ActivityActions,
) {
    val palette = LocalNotesPalette.current
    // Keyed on state, so the dismiss lambda is rebuilt only when the state object changes.
    val dismiss = remember(state) { { state.sheet = ActivitySheet.None } }
    val day = activityDay(job.at, now, true)
    val active = job.state in setOf(JobState.RUNNING, JobState.QUEUED, JobState.STALLED)
    // Whole minutes elapsed, clamped so a future timestamp shows 0; for example, 150,000 ms gives
    // 2.
    val minutes = ((now - job.at) / 60_000).coerceAtLeast(0)
    // Each row: icon name, label, value.
    val rows = listOf(
        run {
            val detail = if (active) {
                et("{1} · lleva {0} min", "{1} · {0} min so far", minutes, day)
            } else day
            Triple("schedule", et("Empezó", "Started"), detail)
        },
        (job.origin.ifBlank { job.folder }).takeIf(String::isNotBlank)
            ?.let { Triple("description", et("Origen", "Source"), it) },
        listOfNotNull(
            job.language?.let { languageName(it).replaceFirstChar { c -> c.uppercase() } },
            job.speakers?.let { et("{0} hablantes", "{0} speakers", it) },
        ).ifEmpty { null }
            ?.let { Triple("tune", et("Opciones", "Options"), it.joinToString(" · ")) },
        job.error?.let {
            // A message containing a space is shown as written; otherwise jobError(job) supplies
            // the text.
            Triple("error", et("Error", "Error"), if (' ' in it) it else jobError(job))
        },
        job.takeIf(ActivityJob::audio)
            ?.let {
                Triple(
                    "save",
                    et("Audio", "Audio"),
                    et("Guardado en el teléfono", "Saved on this phone"),
                )
            },
    ).filterNotNull()
    val copyText = buildList {
        add(jobTitle(job))
        add(jobStateLabel(job).first)
        // Each row adds a line such as "Source: value" after the title and state lines.
        rows.mapTo(this) { "${it.second}: ${it.third}" }
    }.joinToString(separator = "\n")
    val detailTitle = jobTitle(job)
    HalfSheet(title = detailTitle, onDismiss = dismiss) {
        jobDetailContent(rows, job, palette, dismiss, actions, copyText, state, this)
    }
}
// endregion
