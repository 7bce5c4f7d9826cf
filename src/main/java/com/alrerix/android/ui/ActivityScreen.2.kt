/*
 * Builds the activity screen's search bar and job list in Jetpack Compose.
 * activitySurfaceListContent returns a lambda that fills a LazyListScope in a fixed order: a
 * failure row when model.loadFailed is set, an empty-state row when nothing is listed, then one
 * row per job keyed by its id. activitySurfaceItemContent builds each row. It reads the job's
 * availability, chip and actions from ActivityState and routes taps to one of three outcomes:
 * toggling selection, running OPEN, or storing the job in the shared selectedJob state. Running
 * OPEN always clears selectedJob first, both here and in openSelectedJob.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ActivitySearch(query: String, change: (String) -> Unit) {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(palette.alt)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("search", 20, palette.ter)
        Box(Modifier.weight(1f)) {
            // Box stacks its children, so this hint lies under the field and shows only while
            // query is empty; one typed character hides it.
            if (query.isEmpty()) NText(et("Busca un trabajo o un elemento", "Search a job or an item"), 15, palette.ter)
            BasicTextField(
                value = query,
                onValueChange = change,
                singleLine = true,
                textStyle = TextStyle(color = palette.text, fontSize = 16.sp, fontFamily = skinSans),
                cursorBrush = SolidColor(palette.primary),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("activity-search"),
            )
        }
    }
}

/**
 * Returns a row lambda rather than composing directly. The job is replaced by the entry in queue
 * with the same id when one exists. Selection mode is on while any job in filtered has selected
 * set.
 */
internal fun activitySurfaceItemContent(
    queue: List<ActivityJob>,
    palette: NotesPalette,
    filtered: List<ActivityJob>,
    state: ActivityState,
    actions: ActivityActions,
    selectedJob: MutableState<ActivityJob?>
): @Composable (Int, ActivityJob) -> Unit = { _, job ->
    val live = queue.firstOrNull { it.id == job.id } ?: job
    val selectionMode = filtered.any { it.selected }
    val availability = state.availability(live)
    JobRow(
        job = live,
        chip = state.chip(live),
        availability = availability,
        actions = state.actions(live).filter {
            // Actions with needsTarget are always kept; the others stay only when availability
            // opens the job or canRun allows them. For example, when the action is not OPEN and
            // canRun returns false, an action without needsTarget is dropped.
            it.needsTarget || availability.action == JobSurfaceAction.OPEN || availability.canRun(it)
        },
        selectable = live.kind.isControllable() && !live.primary,
        selectionMode = selectionMode,
        expired = live.expired,
        palette = palette,
        onClick = {
            when {
                // Order matters: in selection mode a tap on a controllable job only toggles it,
                // even if the job could be opened; a primary job can still toggle here, though
                // long press skips it.
                selectionMode && live.kind.isControllable() -> live.selected = !live.selected
                availability.action == JobSurfaceAction.OPEN -> {
                    // selectedJob is cleared before OPEN runs, the same order openSelectedJob
                    // keeps.
                    selectedJob.value = null
                    state.run(live, JobAction.OPEN, actions)
                }
                else -> selectedJob.value = live
            }
        },
        onLongClick = { if (live.kind.isControllable() && !live.primary) live.selected = !live.selected },
        onAction = { action ->
            when (action) {
                // RUNS_HERE never reaches state.run; it only clears selectedJob.
                JobAction.RUNS_HERE -> selectedJob.value = null
                else -> state.run(live, action, actions)
            }
        },
    )
}

// Clears the selected job, then opens it.
internal fun openSelectedJob(
    state: ActivityState,
    job: ActivityJob,
    actions: ActivityActions,
    selectedJob: MutableState<ActivityJob?>
) {
    selectedJob.value = null
    state.run(job, JobAction.OPEN, actions)
}

// Builds the activity list: a load-failure row, an empty-state row, then one row per job.
internal fun activitySurfaceListContent(
    model: ActivityScreenModel,
    list: List<ActivityJob>,
    actions: ActivityActions,
    palette: NotesPalette,
    state: ActivityState,
    selectedJob: MutableState<ActivityJob?>
) = { lazyColumn: LazyListScope ->
    val loadFailed = model.loadFailed
    if (loadFailed != null) {
        // Placed before every other row, with loadFailed filled into the message and actions.retry
        // wired to the row.
        lazyColumn.item { LoadFailure(et("La Actividad no cargó: {0}", "Activity did not load: {0}", loadFailed), actions.retry) }
    }
    if (list.isEmpty() && model.loadFailed == null) {
        // Shown only without a load failure; an empty model.jobs means there are no jobs at all,
        // otherwise the filters hid every job.
        lazyColumn.item {
            NText(
                if (model.jobs.isEmpty()) et("No hay trabajos. Lo que transcribas, leas o le pidas a tu IA aparece aquí.", "No jobs yet. What you transcribe, read or ask your AI shows up here.")
                else et("Ningún trabajo coincide con los filtros.", "No job matches the filters."),
                size = 14,
                color = palette.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
    lazyColumn.itemsIndexed(list, key = { _, job -> job.id }) { index, job ->
        activitySurfaceItemContent(
            queue = list,
            palette = palette,
            filtered = list,
            state = state,
            actions = actions,
            selectedJob = selectedJob,
        )(index, job)
    }
}
