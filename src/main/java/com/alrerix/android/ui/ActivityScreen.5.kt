/*
 * Renders parts of an activity screen that lists jobs: a leading icon and a detail body for each
 * job row, a failure row with a retry button, and a half-sheet menu. The row parts read state,
 * progress, error and preview from ActivityJob and take their colors from NotesPalette. The menu
 * closes by setting state.sheet back to ActivitySheet.None, and its one row calls
 * actions.hideFinished before closing.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Leading icon of a job row: hourglass while stalled, otherwise the job kind's icon.
@Composable
fun jobRowIcon(job: ActivityJob, isError: Boolean, palette: NotesPalette) {
    // A stalled job shows the hourglass whatever its kind, and isError only switches the tint
    // between err and sec.
    Symbol(if (job.state == JobState.STALLED) "hourglass_empty"
    else job.kind.icon, 22, if (isError) palette.err else palette.sec)
}

// Body of a job row: progress bar, state line and preview tail.
@Composable
fun ColumnScope.jobRowDetails(job: ActivityJob, palette: NotesPalette) {
    // Progress is a percentage, so 40 becomes 0.4f for the bar, and a null progress shows no bar
    // at all.
    job.progress?.let { pct ->
        WaProgress(progress = { pct / 100f })
    }
    when (job.state) {
        JobState.STALLED ->
            NText(
                et("Lleva {0} min sin avanzar.", "No progress for {0} min.", job.stalledMinutes),
                13,
                palette.sec,
                lineHeight = 18f
            )
        JobState.FAILED -> {
            NText(jobError(job), 13, palette.sec, lineHeight = 18f)
            // Only the "no_credits" failure adds the plan line under the error text.
            if (job.error == "no_credits") PlayPlanWebLine()
        }
        else -> {
            // Outside STALLED and FAILED, an error line appears only while the job is retrying
            // after an "offline" error, so other errors stay hidden until the job fails.
            if (job.retrying && job.error == "offline")
                NText(jobError(job), 13, palette.sec, lineHeight = 18f)
        }
    }
    // Blank or whitespace-only previews are skipped, and the job id in the tag gives each row's
    // preview a distinct test tag.
    if (job.preview.isNotBlank())
        NText(
            previewTail(job.preview),
            13,
            palette.sec,
            modifier = Modifier.testTag("job-preview-${job.id}"),
            maxLines = 2
        )
}

@Composable
private fun LoadFailure(text: String, retry: () -> Unit) {
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(Radius.card)
            .border(1.dp, palette.edge, Radius.card)
            .padding(start = 14.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Symbol("cloud_off", 20, palette.ter)
        NText(
            text,
            14,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp)
        )
        // The minimum height of 48dp keeps the retry target at least that tall even though its
        // text is smaller.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable(onClick = retry)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            NText(
                et("Reintentar", "Retry"),
                14,
                palette.primary,
                FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun ActivityMenu(
    state: ActivityState,
    jobs: List<ActivityJob>,
    visible: List<ActivityJob>,
    actions: ActivityActions
) {
    // remember(state) keeps one close lambda while state stays the same object, and both sheet
    // dismissal and the row click use it.
    val close: () -> Unit = remember(state) { { state.sheet = ActivitySheet.None } }
    HalfSheet(
        et("Actividad", "Activity"),
        close
    ) {
        // The row is active when some jobs are already hidden, for example 3 visible out of 5.
        EntityRow(
            "done_all",
            et("Ocultar terminados", "Hide finished"),
            null,
            active = visible.size < jobs.size,
            onClick = {
                actions.hideFinished()
                close()
            }
        )
    }
}
