/*
 * Builds two parts of the activity screen: an overflow menu whose rows close the menu and then run
 * a job action, and a half-height sheet that edits the job filter held in the screen state. Filter
 * edits replace state.filter with a new JobFilter, so picking a domain drops the engine choice and
 * the other way round, while the query is kept.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ActivityMenuOptions(close: () -> Unit, actions: ActivityActions, jobs: List<ActivityJob>, visible: List<ActivityJob>) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // "Clear done" filters the full jobs list by DONE or CANCELLED. "Clear finished" below
        // uses only the visible jobs and their terminal flag.
        OptionRow(LibraryAction("done_all", label = et("Limpiar listos", "Clear done"),
            onClick = { close(); actions.clean(jobs.filter { it.state in setOf(JobState.DONE, JobState.CANCELLED) }) }))
        OptionRow(LibraryAction("download", label = et("Exportar la actividad", "Export the activity"),
            onClick = { close(); actions.export(visible) }))
        OptionRow(LibraryAction("check_circle", label = et("Limpiar terminados", "Clear finished"),
            onClick = { close(); actions.clean(visible.filter { it.terminal }) }))
        OptionRow(LibraryAction("notifications", label = et("Avisos", "Notices"),
            onClick = { close(); actions.notices() }))
        OptionRow(LibraryAction("description", label = et("Registro técnico", "Technical log"),
            onClick = { close(); actions.techLog() }))
    }
}
@Composable
private fun FilterSheet(state: ActivityState, model: ActivityScreenModel, visible: List<ActivityJob>, actions: ActivityActions) {
    val palette = LocalNotesPalette.current; val f = state.filter
    // Setting the sheet to None dismisses it. The show button reuses this lambda, so a tapped chip
    // already applies the filter.
    val close = { state.sheet = ActivitySheet.None }
    HalfSheet(et("Filtrar la actividad", "Filter the activity"), close, trailing = {
        // Clearing keeps only the search query
        Box(Modifier.height(48.dp).clickable { state.filter = JobFilter(query = f.query) }.padding(horizontal = 8.dp), Alignment.Center) { NText(et("Limpiar", "Clear"), 13, palette.primary) }
    }, fill = true) {
        // Only domains found among the visible jobs get chips. Picking one keeps the query and
        // leaves engine at JobFilter's default.
        FilterSection(et("Estado", "State")) { visible.map { j -> j.domain }.distinct().forEach { d -> FilterChip(f.domain == d, { state.filter = JobFilter(f.query, domain = d) }, { Text(domainLabel(d)) }) } }
        // The leading null adds an "All" chip, selected when f.engine is null. For example,
        // engines [A, A, B] give the chips All, A and B.
        FilterSection(et("Motor", "Engine")) { (listOf(null) + visible.mapNotNull { j -> j.engine }.distinct()).forEach { e -> FilterChip(f.engine == e, { state.filter = JobFilter(f.query, engine = e) }, { Text(e?.label ?: et("Todos", "All")) }) } }
        NThemedButton(et("Mostrar la actividad", "Show the activity"), close, Modifier.fillMaxWidth().height(46.dp).padding(top = 8.dp), variant = nButtonPrimary(palette))
    }
}
