/*
 * Renders the activity screen from an ActivityScreenModel snapshot, while ActivityState holds the
 * tab, filter, search, sheet and reveal choices that the UI writes back into. A reveal moves
 * through three chained effects: state.reveal is turned into a job id, the id becomes pending, and
 * the pending id is scrolled to and briefly highlighted. Each step clears the key that triggered
 * it, so a reveal runs once. Sheets are chosen from state.sheet, and a sheet whose target job or
 * request is gone resets itself to None.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import kotlinx.coroutines.delay

/**
 * Activity screen: an app bar, tabs for jobs, clipboard and trash, and the sheets opened from them.
 * A revealed job switches to the jobs tab, scrolls into view and is tinted for a moment.
 */
@Composable
fun ActivitySurface(
    model: ActivityScreenModel,
    state: ActivityState,
    actions: ActivityActions,
    clipboard: @Composable (search: Boolean) -> Unit = ActivityClipboardTab,
) {
    val palette = LocalNotesPalette.current
    val shellPlaces = LocalShellPlaces.current
    // The lambda is remembered per actions instance, so the back handler gets the same callback
    // across recompositions; the handler is enabled only while no sheet is open.
    val back = remember(actions) { { actions.back() } }
    PlaceBackHandler(shellPlaces, state.sheet == ActivitySheet.None, back)

    // Recomputed on every composition from the current filter and model.now; the reveal effects,
    // menu and filter sheets all read this same list.
    val visible = model.jobs.filter { state.filter.matches(it, model.now) }
    val listState = rememberLazyListState()
    // Row briefly tinted after a reveal, and the revealed id still waiting to be scrolled to.
    var highlight by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<String?>(null) }

    // Clear a reveal that is still pending after ten seconds.
    val revealed = state.reveal?.let { ActivityJobs.revealed(model.jobs, it) }
    // Keyed on state.reveal, so a new reveal restarts the ten-second timer, and clearing the
    // reveal cancels the running timer.
    LaunchedEffect(state.reveal) {
        if (state.reveal != null) {
            delay(10_000L)
            state.reveal = null
        }
    }

    // Resolve a reveal: switch to the jobs tab, clear a filter that hides the row, then queue the scroll.
    LaunchedEffect(revealed) {
        // Returns early when there is no reveal or ActivityJobs.revealed finds no id for it.
        val id = revealed ?: return@LaunchedEffect
        state.tab = 0
        // visible is from this composition; resetting the filter and search makes the next
        // composition's visible list include the row before the pending effect looks it up.
        if (visible.none { it.id == id }) {
            state.filter = JobFilter()
            state.searching = false
        }
        pending = id
        // Clearing the reveal here also cancels the ten-second timer above.
        state.reveal = null
    }

    // Scroll to the pending row, tint it for a moment, then clear both.
    LaunchedEffect(pending) {
        val id = pending ?: return@LaunchedEffect
        val index = visible.indexOfFirst { it.id == id }
        // A row still absent from the list, for example one filtered out again, drops the pending
        // scroll without highlighting.
        if (index < 0) {
            pending = null
            return@LaunchedEffect
        }
        // Adds one to the index when model.loadFailed is non-null, so visible index 3 scrolls to
        // list item 4.
        listState.animateScrollToItem(index + if (model.loadFailed != null) 1 else 0)
        highlight = id
        // The tint lasts 1.6 seconds. A new pending id cancels this run and starts a new one.
        delay(1600L)
        highlight = null
        pending = null
    }

    // A job that finishes while the screen is open is shown in a notice.
    val finishing = remember { mutableSetOf<String>() }
    val landing = remember { mutableStateOf<ActivityJob?>(null) }
    LaunchedEffect(model.jobs) {
        // Only a non-null result replaces the notice, so a later update with nothing finished
        // leaves the current notice up.
        ActivityJobs.justFinished(model.jobs, finishing)?.let { landing.value = it }
    }

    // The clipboard tab (index 1) uses the raised colour; the other tabs use the surface colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (state.tab == 1) palette.raised else palette.surface)
            .testTag("activity"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(start = 4.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TouchIcon(
                    icon = "arrow_back",
                    label = et("Volver", "Back"),
                    tint = palette.text,
                    size = 24,
                    onClick = actions.back,
                )
                NText(
                    et("Actividad", "Activity"),
                    size = 20,
                    weight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                val searchHint = et("Buscar en la actividad", "Search the activity")
                // Closing search also empties the query, so a hidden search field no longer
                // narrows the job list.
                TouchIcon(
                    icon = "search",
                    label = searchHint,
                    touch = 44,
                    onClick = {
                        state.searching = !state.searching
                        if (!state.searching) state.filter = state.filter.copy(query = "")
                    },
                )
                // The more-actions menu is not offered on the clipboard tab.
                if (state.tab != 1) {
                    TouchIcon(
                        icon = "more_horiz",
                        label = et(
                            "Más acciones: limpiar listos, exportar o registro técnico",
                            "More actions: clear done, export or technical log",
                        ),
                        touch = 44,
                        onClick = { state.sheet = ActivitySheet.Menu },
                    )
                }
            }

            // The jobs count is model.jobs.size, not the filtered count. The clipboard count
            // appears only when above zero, and the trash count always appears.
            val tabs = listOf(
                et("Trabajos", "Jobs") + " · " + model.jobs.size,
                et("Portapapeles", "Clipboard") +
                    (if (model.clips > 0) " · ${model.clips}" else ""),
                et("Papelera", "Trash") + " · ${model.trash.size}",
            )
            PillTabs(tabs, state.tab, height = 40, textSize = 14) { state.tab = it }

            // The search field appears on the jobs and trash tabs. The clipboard tab gets the
            // searching flag through its own content instead.
            if (state.searching && state.tab != 1) {
                ActivitySearch(state.filter.query) { state.filter = state.filter.copy(query = it) }
            }

            // Tab 0 and any index other than 1 or 2 show the jobs list.
            when (state.tab) {
                2 -> TrashTab(model, state, actions)

                1 -> Box(modifier = Modifier.weight(1f)) {
                    clipboard(state.searching)
                }

                else -> {
                    JobFilters(state, model.jobs, actions)
                    // Uses the same listState that the pending effect scrolls.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(
                            start = 0.dp,
                            top = 8.dp,
                            end = 0.dp,
                            bottom = 24.dp,
                        ),
                    ) {
                        // highlight is passed down so that only the revealed row is tinted.
                        jobItems(
                            model,
                            visible,
                            actions,
                            palette,
                            state,
                            highlight,
                        )
                    }
                }
            }
        }

        // Notice for a job that just finished, shown only on the jobs tab with no sheet open.
        landing.value?.takeIf { state.tab == 0 && state.sheet == ActivitySheet.None }?.let { job ->
            val finished = stringResource(R.string.transcription_done)
            WaNotice(
                text = finished,
                icon = "check_circle",
                headline = jobTitle(job),
                actions = listOf(
                    NoticeAction(
                        et("Ver nota", "View note"),
                        onClick = {
                            if (state.tab == 0) {
                                // The tab is checked again at click time, so the note opens only
                                // if the jobs tab is still selected; the notice is dismissed
                                // either way.
                                actions.open(job.note)
                                state.reveal = null
                            }
                            landing.value = null
                        },
                    ),
                ),
                onDismiss = { landing.value = null },
                key = job.id,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)
                    .fillMaxWidth()
                    .testTag("activity-landed"),
            )
        }

        when (state.sheet) {
            ActivitySheet.Menu -> ActivityMenu(state, model.jobs, visible, actions)
            ActivitySheet.Filters -> FilterSheet(state, model, visible, actions)
            // If the detail job has been removed, a one-shot effect returns the sheet to None
            // instead of showing an empty sheet.
            ActivitySheet.Detail -> model.jobs.firstOrNull { it.id == state.detail }
                ?.let { JobDetail(it, model.now, state, actions) }
                ?: LaunchedEffect(Unit) { state.sheet = ActivitySheet.None }
            // A non-empty purgeAll list takes precedence over a single purge; with neither set,
            // nothing is drawn.
            ActivitySheet.Purge -> when {
                state.purgeAll.isNotEmpty() ->
                    PurgeAllSheet(state.purgeAll, state, actions)
                else -> state.purge?.let { PurgeSheet(it, state, actions) }
            }
            ActivitySheet.Trash -> state.purge?.let { TrashActions(it, model.now, state, actions) }
            // state.confirm is destructured into a job id and an action. A null confirm or a job
            // id no longer in model.jobs both yield null, which falls through to the reset effect.
            ActivitySheet.Confirm -> state.confirm
                ?.let { (id, action) ->
                    model.jobs.firstOrNull { it.id == id }?.let { ConfirmSheet(it, action, state, actions) }
                }
                ?: LaunchedEffect(Unit) { state.sheet = ActivitySheet.None }
            ActivitySheet.None -> Unit
        }
    }
}
