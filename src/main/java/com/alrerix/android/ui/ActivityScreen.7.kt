/*
 * Builds the content of a filter sheet for the job activity list, with three tabs for type, status
 * and period. Tapping a tile never changes the list directly: it writes a new JobFilter into the
 * shared ActivityState. The caller passes in the jobs and the filter in effect. The bottom button
 * shows how many jobs there are, and an export row hands the same list to ActivityActions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Runs in a ColumnScope so it can use weight; callers must place it inside a Column.
 */
@Composable
private fun ColumnScope.FilterSheetContent(
    state: ActivityState,
    palette: NotesPalette,
    jobs: List<JobItem>,
    filter: JobFilter,
    actions: ActivityActions,
    onShowJobs: () -> Unit,
) {
    // The selected tab index lives in state.filterTab, so the chosen tab survives recomposition
    // and is shared with whoever owns the state.
    PillTabs(
        tabs = listOf(et("Tipo", "Type"), et("Estado", "Status"), et("Período", "Period")),
        selected = state.filterTab,
        onSelected = { idx: Int -> state.filterTab = idx },
    )
    // weight(1f, fill = false) lets the scrolling tiles shrink to the space that is left, so the
    // divider and the button below stay visible when the list is tall.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
    ) {
        // Index 0 shows types and 1 shows statuses; any other index falls to the period tiles.
        val actionItems = when (state.filterTab) {
            // Types are multi-select: a click removes the type if the filter has it and adds it
            // otherwise. Each copy is built from the filter parameter, not from state.filter.
            0 -> {
                val labels = jobTypeLabels()
                listOf(
                    JobType.CAPTURE to "mic",
                    JobType.ASSISTANT to "auto_awesome",
                    JobType.READING to "volume_up",
                    JobType.BATCH to "library_music",
                ).map { (type, icon) ->
                    LibraryAction(
                        icon,
                        onClick = {
                            // Toggle this type in the filter
                            state.filter = filter.copy(
                                types = if (type in filter.types) filter.types - type else filter.types + type,
                            )
                        },
                        label = labels.getValue(type),
                        selected = filter.types.contains(type),
                    )
                }
            }
            // Each triple is state, icon name and an optional palette tint; null leaves the tile
            // at its default colour, and FAILED, DONE and STALLED are tinted.
            1 -> {
                val labels = jobStateLabels()
                listOf(
                    Triple(JobState.RUNNING, "progress_activity", null),
                    Triple(JobState.PAUSED, "pause_circle", null),
                    Triple(JobState.FAILED, "error", palette.err),
                    Triple(JobState.DONE, "check_circle", palette.ok),
                    Triple(JobState.CANCELLED, "cancel", null),
                    Triple(JobState.STALLED, "hourglass_empty", palette.warn),
                ).map { (value, icon, tint) ->
                    val label = labels.getValue(value)
                    // The same tint goes to both icon and title, so a tinted state reads in one
                    // colour.
                    LibraryAction(
                        icon,
                        onClick = {
                            // Toggle this state in the filter
                            state.filter = filter.copy(
                                states = if (value in filter.states) filter.states - value else filter.states + value,
                            )
                        },
                        label = label,
                        iconColor = tint,
                        titleColor = tint,
                        selected = filter.states.contains(value),
                    )
                }
            }
            else -> listOf(
                JobPeriod.ALL to "all_inclusive",
                JobPeriod.TODAY to "today",
                JobPeriod.WEEK to "date_range",
                JobPeriod.MONTH to "calendar_month",
            ).map { (value, icon) ->
                LibraryAction(
                    icon,
                    onClick = { state.filter = filter.copy(period = value) },
                    label = periodLabel(value),
                    selected = filter.period == value,
                )
            }
        }
        // The export row sits inside the scrolling column, so it scrolls with the tiles.
        ActionTiles(actionItems)
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable {
                    // The list is shown before export starts, and export gets exactly the jobs
                    // passed in.
                    onShowJobs()
                    actions.export(jobs)
                }.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("download", dp = 19, color = palette.primary)
            NText(
                et("Exportar lo filtrado", "Export the filtered list"),
                size = 14,
                color = palette.primary,
            )
        }
    }
    HorizontalDivider(color = palette.alt)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer pushes the button to the end of the row.
        Spacer(Modifier.weight(1f))
        // One job gets a singular label. Any other count, zero included, uses the plural text,
        // with jobs.size passed for the {0} placeholder.
        PrimaryButton(
            if (jobs.size == 1) et("Ver 1 trabajo", "Show 1 job") else et("Ver {0} trabajos", "Show {0} jobs", jobs.size),
            onClick = onShowJobs,
            minHeight = 46,
        )
    }
}
