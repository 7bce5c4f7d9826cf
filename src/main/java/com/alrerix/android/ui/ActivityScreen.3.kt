/*
 * Builds the activity screen's filter toolbar and the texts and colors shown for each job.
 * JobFilters reads the shared ActivityState filter and turns each active type, state and
 * non-default period into a chip. Each chip carries a lambda that writes a reduced copy of the
 * filter back to state. The label maps and periodLabel supply the chip text. jobColor and jobTitle
 * do not use the filter and derive a palette color or a title only from a job's state, kind, name
 * and total.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Barra de filtros de la actividad: cada filtro activo es un chip (etiqueta, icono, cómo quitarlo). */
@Composable
private fun JobFilters(state: ActivityState, jobs: List<ActivityJob>, actions: ActivityActions) {
    val filter = state.filter
    val typeLabels = jobTypeLabels()
    val stateLabels = jobStateLabels()
    // Chips are ordered as types, then states, then period. Each lambda reads state.filter when it
    // is clicked rather than the captured filter, so removing one chip keeps any other change made
    // since composition.
    val chips = buildList {
        filter.types.forEach { type ->
            val label = typeLabels[type] ?: return@forEach
            add(Triple(label, "category") {
                state.filter = state.filter.copy(types = state.filter.types - type)
            })
        }
        filter.states.forEach { jobState ->
            val label = stateLabels[jobState] ?: return@forEach
            add(Triple(label, "tune") {
                state.filter = state.filter.copy(states = state.filter.states - jobState)
            })
        }
        // ALL means no period restriction, so only other periods show a chip, and removing that
        // chip resets the period to ALL.
        if (filter.period != JobPeriod.ALL) {
            add(Triple(periodLabel(filter.period), "date_range") {
                state.filter = state.filter.copy(period = JobPeriod.ALL)
            })
        }
    }
    // activeCount equals the chip count, so two types plus WEEK shows 3. Opening the sheet first
    // resets it to its first tab.
    ModuleToolbar(
        viewTabs = emptyList(),
        selectedView = 0,
        onViewSelect = {},
        actionTabs = emptyList(),
        activeCount = chips.size,
        onFiltersClick = {
            state.filterTab = 0
            state.sheet = ActivitySheet.Filters
        },
        modifier = Modifier.padding(bottom = 4.dp).testTag("activity-toolbar"),
        activeFilters = chips,
        // Limpiar conserva solo la búsqueda.
        onClear = { state.filter = JobFilter(query = filter.query) },
    )
}

@Composable private fun jobTypeLabels(): Map<JobType, String> = mapOf(
    JobType.CAPTURE to et("Capturas", "Captures"),
    JobType.ASSISTANT to et("Asistente", "Assistant"),
    JobType.READING to et("Lectura", "Reading"),
    JobType.BATCH to et("Lotes", "Batches"),
)

@Composable private fun jobStateLabels(): Map<JobState, String> = mapOf(
    JobState.RUNNING to et("En curso", "In progress"),
    JobState.PAUSED to et("Pausados", "Paused"),
    JobState.FAILED to et("Fallidos", "Failed"),
    JobState.DONE to et("Listos", "Done"),
    JobState.CANCELLED to et("Cancelados", "Canceled"),
    JobState.STALLED to et("Detenidos", "Stalled"),
)

@Composable private fun periodLabel(period: JobPeriod): String = when (period) {
    JobPeriod.ALL -> et("Cualquier fecha", "Any date")
    JobPeriod.TODAY -> et("Hoy", "Today")
    JobPeriod.WEEK -> et("Esta semana", "This week")
    JobPeriod.MONTH -> et("Este mes", "This month")
}

@Composable
fun jobColor(job: ActivityJob): Color {
    val p = LocalNotesPalette.current
    // State checks come before kind, so a FAILED ASSISTANT job gets p.err, not p.ai.
    return when {
        job.state == JobState.FAILED -> p.err
        job.state == JobState.STALLED -> p.warn
        job.kind == JobKind.ASSISTANT -> p.ai
        job.kind in setOf(JobKind.READING, JobKind.TRANSLATE) -> p.flowNegotiation
        else -> p.primary
    }
}

@Composable
fun jobTitle(job: ActivityJob): String = when (job.kind) {
    JobKind.TRANSCRIBE -> et("Transcribir {0}", "Transcribe {0}", job.name)
    // Any name starting with "http", including "https", takes the link form, and every other name
    // takes the quoted video form.
    JobKind.LINK -> if (job.name.startsWith("http")) et("Enlace {0}", "Link {0}", job.name)
    else et("Video \u00ab{0}\u00bb", "Video \u201c{0}\u201d", job.name)
    // BATCH shows total instead of name, so a total of 5 gives "Batch of 5 files".
    JobKind.BATCH -> et("Lote de {0} archivos", "Batch of {0} files", job.total)
    JobKind.RECORDING -> job.name.ifBlank { et("Grabaci\u00f3n", "Recording") }
    JobKind.DELIVER -> et("Insertar en la nota", "Insert into the note")
    JobKind.SUMMARY -> et("Resumir {0}", "Summarize {0}", job.name)
    JobKind.TRANSLATE -> et("Traducir", "Translate")
    JobKind.READING -> et("Leer en voz alta", "Read aloud")
    JobKind.ASSISTANT -> et("Turno del asistente", "Assistant turn")
    JobKind.DOCUMENT -> et("Convertir {0}", "Convert {0}", job.name)
}
