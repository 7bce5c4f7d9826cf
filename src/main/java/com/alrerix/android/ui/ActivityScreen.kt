/*
 * Renders the activity screen from an ActivityScreenModel snapshot, while ActivityState holds the
 * tab, filter, search, sheet and reveal choices that the UI writes back into. A reveal moves
 * through three chained effects: state.reveal is turned into a job id, the id becomes pending, and
 * the pending id is scrolled to and briefly highlighted. Each step clears the key that triggered
 * it, so a reveal runs once. Sheets are chosen from state.sheet, and a sheet whose target job or
 * request is gone resets itself to None.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.net.DurableTranscriptionQueue
import com.alrerix.android.overlay.ClipboardTab
import androidx.compose.material3.Button
import java.time.Instant
import java.time.ZoneId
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
    clipboard: @Composable (search: Boolean) -> Unit = { ClipboardTab(it) },
) {
    val palette = LocalNotesPalette.current
    val shellPlaces = LocalShellPlaces.current
    // The lambda is remembered per actions instance, so the back handler gets the same callback
    // across recompositions; the handler is enabled only while no sheet or search is open, and
    // back with the search open closes the search.
    val back = remember(actions) { { actions.back() } }
    PlaceBackHandler(shellPlaces, state.sheet == ActivitySheet.None && !state.searching, back)
    BackHandler(state.sheet == ActivitySheet.None && state.searching) {
        state.searching = false
        state.filter = state.filter.copy(query = "")
    }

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
                message = finished,
                icon = "check_circle",
                detail = jobTitle(job),
                actions = listOf(
                    NoticeAction(
                        et("Ver nota", "View note"),
                        onClick = {
                            if (state.tab == 0) {
                                // The tab is checked again at click time, so the note opens only
                                // if the jobs tab is still selected; the notice is dismissed
                                // either way.
                                actions.job(job, JobAction.OPEN)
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

/*
 * Builds the activity screen's search bar and job list in Jetpack Compose.
 * activitySurfaceListContent returns a lambda that fills a LazyListScope in a fixed order: a
 * failure row when model.loadFailed is set, an empty-state row when nothing is listed, then one
 * row per job keyed by its id. activitySurfaceItemContent builds each row. It reads the job's
 * availability, chip and actions from ActivityState and routes taps to one of three outcomes:
 * toggling selection, running OPEN, or storing the job in the shared selectedJob state. Running
 * OPEN always clears selectedJob first, both here and in openSelectedJob.
 */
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
    // A job that can be opened opens at once; any other is kept as the selected job.
    JobRow(live, Modifier, state, actions) {
        if (JobAction.OPEN in live.actions) {
            // selectedJob is cleared before OPEN runs, the same order openSelectedJob keeps.
            selectedJob.value = null
            state.run(live, JobAction.OPEN, actions)
        } else {
            selectedJob.value = live
        }
    }
}

/**
 * The jobs tab's rows: the load failure first (the reveal scroll counts it), the empty note when
 * nothing is listed, then one row per visible job keyed by its id, tinted while its id is
 * [highlight]; a tap opens the job's detail sheet.
 */
private fun LazyListScope.jobItems(
    model: ActivityScreenModel,
    visible: List<ActivityJob>,
    actions: ActivityActions,
    palette: NotesPalette,
    state: ActivityState,
    highlight: String?,
) {
    model.loadFailed?.let { failed ->
        item { LoadFailure(et("La Actividad no cargó: {0}", "Activity did not load: {0}", failed), actions.retry) }
    }
    if (visible.isEmpty() && model.loadFailed == null) {
        item {
            NText(
                if (model.jobs.isEmpty()) et("No hay trabajos. Lo que transcribas, leas o le pidas a tu IA aparece aquí.", "No jobs yet. What you transcribe, read or ask your AI shows up here.")
                else et("Ningún trabajo coincide con los filtros.", "No job matches the filters."),
                size = 14,
                color = palette.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
    items(
        visible.size,
        key = ActivitySurfaceItemKey({ _, job -> (job as ActivityJob).id }, visible),
        contentType = ActivitySurfaceItemContentType(visible),
        itemContent = ActivitySurfaceItem(visible, palette, visible, state, actions, mutableStateOf(highlight)),
    )
}

/** The end of a running preview: its last [max] characters from a word start, after an ellipsis. */
private fun previewTail(preview: String, max: Int = 160): String {
    val text = preview.trim()
    if (text.length <= max) return text
    val tail = text.takeLast(max)
    val word = tail.indexOf(' ')
    return "…" + if (word in 0 until tail.length - 1) tail.substring(word + 1) else tail
}

/** The job and action a confirmation sheet asks about. */
private data class ActivityConfirm(val job: ActivityJob, val action: JobAction)

/** The confirm label of [this] action: repeat, or finish for every other. */
@Composable
private fun JobAction.title(): String =
    if (this == JobAction.REPEAT) et("Repetir", "Repeat") else et("Finalizar", "Finish")

/** What confirming [this] action does. */
@Composable
private fun JobAction.question(): String =
    if (this == JobAction.REPEAT) et("Tu IA vuelve a hacer el trabajo y se cobra de nuevo.", "Your AI does the work again and it is charged again.")
    else et("Se detiene sin terminar. El audio y lo que ya se hizo se conservan.", "It stops without finishing. The audio and what was already done are kept.")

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

/*
 * Builds the activity screen's filter toolbar and the texts and colors shown for each job.
 * JobFilters reads the shared ActivityState filter and turns each active type, state and
 * non-default period into a chip. Each chip carries a lambda that writes a reduced copy of the
 * filter back to state. The label maps and periodLabel supply the chip text. jobColor and jobTitle
 * do not use the filter and derive a palette color or a title only from a job's state, kind, name
 * and total.
 */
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

/*
 * Turns an activity job into the three things its row shows: a source line, a state label with its
 * color, and an optional error message. Each function reads only the job's fields and composition
 * locals, so all must run inside composable code. The source line and the error text branch mostly
 * on the job's kind, while the label branches on its state.
 */
// Builds the source line, the state label and the error text shown for an activity job.
@Composable
fun jobSource(job: ActivityJob): String {
    // Branch order matters: BATCH and READING are tested before origin, so only other kinds show
    // an origin as a note, e.g. a LINK job with origin "Plan" gives Note “Plan”.
    val who =
        when {
            job.kind == JobKind.BATCH -> job.folder.takeIf { it.isNotBlank() }?.let { et("Carpeta «{0}»", "Folder “{0}”", it) }
            // Uses the name when origin is blank; if both are blank this branch still wins and
            // yields null, so no later branch is tried.
            job.kind == JobKind.READING -> (job.origin.ifBlank { job.name })
                .takeIf { it.isNotBlank() }
                ?.let { "«$it»" }
            job.origin.isNotBlank() -> et("Nota «{0}»", "Note “{0}”", job.origin)
            job.kind == JobKind.ASSISTANT -> et("Todas tus notas", "All your notes")
            job.kind == JobKind.LINK -> et("Nota nueva", "New note")
            else -> null
        }
    val what =
        when {
            // Arguments are total then done, so total 10 and done 3 shows "3 of 10".
            job.kind == JobKind.BATCH -> et("{1} de {0}", "{1} of {0}", job.total, job.done)
            job.kind == JobKind.LINK -> et("enlace", "link")
            job.kind == JobKind.ASSISTANT && job.total > 0 -> et("{0} pasos", "{0} steps", job.total)
            job.kind == JobKind.READING && job.total > 0 -> et("{0} párrafos", "{0} paragraphs", job.total)
            // Also reached by ASSISTANT or READING jobs whose total is 0, which then show minutes
            // if any.
            job.minutes > 0 -> "${job.minutes} min"
            else -> null
        }
    // Missing parts are dropped, e.g. "Folder “Photos” · 3 of 10", or an empty string when both
    // are null.
    return listOfNotNull(who, what).joinToString(" · ")
}

@Composable
fun jobStateLabel(job: ActivityJob): Pair<String, Color> {
    val palette = LocalNotesPalette.current
    return when (job.state) {
        JobState.RUNNING ->
            (
                if (job.retrying) {
                    stringResource(R.string.cui_retrying)
                } else {
                    // A progress of 40 shows "40 %", and a null progress shows the in-progress
                    // text.
                    job.progress?.let { "$it %" } ?: et("En curso", "In progress")
                }
            ) to palette.primary
        JobState.QUEUED -> et("En cola", "Queued") to palette.primary
        JobState.PAUSED -> et("Pausado", "Paused") to palette.ter
        JobState.STALLED -> et("Detenido", "Stalled") to palette.warn
        JobState.FAILED -> et("Falló", "Failed") to palette.err
        JobState.DONE -> et("Listo", "Done") to palette.ok
        JobState.CANCELLED -> et("Cancelado", "Canceled") to palette.ter
    }
}

@Composable
fun jobError(job: ActivityJob): String? {
    // Codes match as exact strings; a null error falls through to the last branch.
    return when (job.error) {
        "job_expired" -> DurableTranscriptionQueue.JOB_EXPIRED
        "provider_pending" -> ct(C.ProviderPending)
        "no_credits" -> ct(C.FinishNoCredits)
        "delivery_pending" -> ct(C.DeliveryPending)
        "text_too_long" ->
            when (job.kind) {
                JobKind.TRANSLATE ->
                    et(
                        "El texto es muy largo para traducirlo de una vez. Traduce una parte más corta.",
                        "The text is too long to translate at once. Translate a shorter part.",
                    )
                JobKind.READING ->
                    et(
                        "El texto es muy largo para leerlo de una vez. Lee una parte más corta.",
                        "The text is too long to read at once. Read a shorter part.",
                    )
                else ->
                    et(
                        "El texto es muy largo para procesarlo de una vez.",
                        "The text is too long to process at once.",
                    )
            }
        "link_job_lost", "link_full", "link_gone", "link_live", "link_too_long", "link_not_media",
        "link_private", "link_blocked", "link_disabled", "link_age", "link_cut",
        ->
            stringResource(
                LinkSource.messageRes(
                    job.error.orEmpty().removePrefix("link_"),
                    LocalPlayEdition.current,
                ),
            )
        // Un turno del asistente que falla conserva lo que la IA ya escribió,
        // así que no se muestra como fallo genérico.
        else ->
            if (job.kind == JobKind.ASSISTANT) {
                et(
                    "Tu IA no pudo terminar este turno. Lo que ya escribió se conserva.",
                    "Your AI could not finish this turn. What it already wrote is kept.",
                )
            } else {
                // An unknown code, or null, uses the file failure message when one exists, else
                // the generic error.
                FileFailure.messageRes(job.error)?.let { stringResource(it) }
                    ?: ct(C.Error)
            }
    }
}

/*
 * Renders parts of an activity screen that lists jobs: a leading icon and a detail body for each
 * job row, a failure row with a retry button, and a half-sheet menu. The row parts read state,
 * progress, error and preview from ActivityJob and take their colors from NotesPalette. The menu
 * closes by setting state.sheet back to ActivitySheet.None, and its one row calls
 * actions.hideFinished before closing.
 */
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
        ActivityMenuOptions(close, actions, jobs, visible)
    }
}

/*
 * Builds two parts of the activity screen: an overflow menu whose rows close the menu and then run
 * a job action, and a half-height sheet that edits the job filter held in the screen state. Filter
 * edits replace state.filter with a new JobFilter, so picking a domain drops the engine choice and
 * the other way round, while the query is kept.
 */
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
        // Type, status and period tiles over the visible jobs; the show button closes the sheet.
        FilterSheetContent(state, palette, visible, f, actions, close)
    }
}

/*
 * Builds the content of a filter sheet for the job activity list, with three tabs for type, status
 * and period. Tapping a tile never changes the list directly: it writes a new JobFilter into the
 * shared ActivityState. The caller passes in the jobs and the filter in effect. The bottom button
 * shows how many jobs there are, and an export row hands the same list to ActivityActions.
 */
/**
 * Runs in a ColumnScope so it can use weight; callers must place it inside a Column.
 */
@Composable
private fun ColumnScope.FilterSheetContent(
    state: ActivityState,
    palette: NotesPalette,
    jobs: List<ActivityJob>,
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

/*
 * Builds the detail sheet for one activity job. JobDetail turns the job into labelled rows, joins
 * them with the title and state label into copyable text, and passes both to a half sheet. Closing
 * the sheet resets the shared sheet state.
 */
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
            Triple("error", et("Error", "Error"), if (' ' in it) it else jobError(job) ?: it)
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
        JobDetailContent(rows, job, palette, dismiss, actions, copyText, state)
    }
}
// endregion

/*
 * Renders the body of an activity job's detail view: a scrollable column of icon, label and value
 * rows, an optional preview, a wrapping row of action buttons and a note about canceling. Job
 * actions run through state.run with the shared ActivityActions, and onTab is called before any
 * action that leaves the sheet.
 */
/**
 * Each row is a Triple of icon, label and value. text is the full detail that the Copy detail
 * button copies.
 */
@Composable internal fun ColumnScope.JobDetailContent(rows: List<Triple<String, String, String>>, job: ActivityJob, palette: NotesPalette, onTab: () -> Unit, actions: ActivityActions, text: String, state: ActivityState) {
 // Only the "description" row becomes a link, and only when originId is non-null. It then takes
 // the primary color and calls actions.job with OPEN directly, without going through state.run.
 Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { rows.forEach { (icon,label,value)-> Row(Modifier.fillMaxWidth().heightIn(min=46.dp).padding(start=20.dp,end=16.dp), horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.CenterVertically){ Symbol(icon,20,palette.ter); NText(label,14,palette.sec,modifier=Modifier.width(96.dp)); NText(value,14,if(icon=="description"&&job.originId!=null)palette.primary else palette.text, modifier=Modifier.weight(1f).then(if(icon=="description"&&job.originId!=null) Modifier.clickable{onTab(); actions.job(job,JobAction.OPEN)} else Modifier)) }}
  // A blank preview is skipped. Otherwise it is capped at 176dp with its own scroll state, so a
  // long preview scrolls inside the outer scrolling column.
  if(job.preview.isNotBlank()) NText(job.preview,14,palette.sec, modifier=Modifier.padding(horizontal=20.dp,vertical=8.dp).heightIn(max=176.dp).verticalScroll(rememberScrollState()).testTag("job-detail-preview"))
  // Copy, repeat and finish keep the sheet open; every other action closes it first.
  FlowRow(Modifier.padding(horizontal=16.dp,vertical=12.dp), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) { job.actions.forEachIndexed { i,a-> var label=actionLabel(job,a); if(a==JobAction.OPEN) label=et("Abrir origen","Open source"); JobButton(label,i==0,a==JobAction.FINISH&&i!=0){ if(a !in setOf(JobAction.COPY_ERROR,JobAction.COPY_RESULT,JobAction.REPEAT,JobAction.FINISH)) onTab(); state.run(job,a,actions) }}
   // This button always comes after the job's own actions and passes false for both flags. It
   // copies text through actions.copy and never calls onTab.
   JobButton(et("Copiar detalle","Copy detail"),false,false){ actions.copy(text) } }
  // Shown only for audio jobs that offer CANCEL.
  if(JobAction.CANCEL in job.actions && job.audio) NText(et("Cancelar conserva el audio y lo que ya se transcribi\u00f3.","Canceling keeps the audio and what was already transcribed."),12,palette.ter, modifier=Modifier.padding(horizontal=20.dp))
 } }

/*
 * Builds the trash list row for the activity screen: a subtitle string from a trash entry's type,
 * minutes, deletion day and context, and a row that wires restore, preview and purge actions.
 * listOfNotNull drops missing parts, so a note with 0 minutes, no day and a blank context shows
 * only its type label. The row shares ActivityState with the rest of the screen, writing the entry
 * to purge and then switching sheet to Trash.
 */
/**
 * Subtitle of a trash entry: type, minutes, deletion day and context, joined with " · ".
 */
@Composable
fun trashSubtitle(entry: TrashEntry, now: Long): String =
    listOfNotNull(
        when (entry.type) {
            TrashType.NOTE -> et("Nota", "Note")
            TrashType.TASK -> et("Tarea", "Task")
            TrashType.CARD -> et("Tarjeta", "Card")
            TrashType.FLOW -> et("Flujo con {0} tarjetas", "Flow with {0} cards", entry.count)
            TrashType.FOLDER -> et("Carpeta con {0} notas", "Folder with {0} notes", entry.count)
            TrashType.RECORDING -> et("Grabación", "Recording")
        },
        if (entry.minutes > 0) "${entry.minutes} min" else null,
        // Notes deleted today or yesterday get the verb in front of the day.
        entry.at?.let { day ->
            val line = activityDay(day, now)
            // The check compares against the exact strings activityDay returns. Any other day
            // text, and every non-note type, keeps the bare day.
            if (line in setOf(et("Hoy", "Today").lowercase(), et("Ayer", "Yesterday").lowercase()) && entry.type == TrashType.NOTE) et("borrada {0}", "deleted {0}", line) else line
        },
        entry.context?.takeIf { it.isNotBlank() }?.let { if (entry.type == TrashType.NOTE) et("de {0}", "from {0}", it) else it },
    ).joinToString(" · ")

@Composable
internal fun TrashRow(
    entry: TrashEntry,
    modifier: Modifier,
    now: Long,
    actions: ActivityActions,
    state: ActivityState,
) {
    val palette = LocalNotesPalette.current
    // Only notes can be previewed.
    val isNote = entry.type == TrashType.NOTE
    // Keyed on state and entry, so the same lambda survives recomposition and is rebuilt only when
    // either changes; it serves both tap and long press.
    val onPurge = remember(state, entry) {
        {
            // The purge target is set before the sheet opens, so the Trash sheet is opened with
            // this entry already stored in state.
            state.purge = entry
            state.sheet = ActivitySheet.Trash
        }
    }
    EntityRow(
        title = entry.title.ifBlank { et("Sin título", "Untitled") },
        modifier = modifier.testTag("trash-${entry.type}-${entry.id}"),
        leading = { Symbol(entry.type.icon, sizeSp = 22, color = palette.sec) },
        subtitle = { NText(trashSubtitle(entry, now), sizeSp = 13, colorHex = palette.ter, maxLines = 1, lineHeightSp = 18f) },
        banner = entry.refused?.let { reason ->
            {
                // The banner exists only when refused is non-null, and it shows that reason text.
                NText(
                    text = et(
                        "No se pudo eliminar definitivamente: {0}",
                        "It could not be deleted permanently: {0}",
                        reason,
                    ),
                    sizeSp = 13,
                    colorHex = palette.err,
                    lineHeightSp = 18f,
                )
            }
        },
        action = EntityAction(et("Restaurar", "Restore")) { actions.restore(entry) },
        // Tapping a note previews it; other entries open the purge sheet.
        onClick = if (isNote) ({ actions.preview(entry) }) else onPurge,
        onLongClick = onPurge,
    )
}

/*
 * Builds the trash sheets of the activity screen as composables that read and change one shared
 * ActivityState: the visible sheet (sheet), the sheet to return to (under), and the entries
 * waiting for permanent deletion (purge, purgeAll). TrashActions offers actions for one entry, and
 * its delete action stores the entry and opens the purge confirmation with Trash recorded
 * underneath. PurgeSheet and PurgeAllSheet build the warning text and a confirm lambda, then pass
 * both to PurgeConfirm. PurgeConfirm owns the buttons and the state changes on cancel, dismiss and
 * confirm.
 */
/** The header + actions of the trash entry sheet. */
@Composable
private fun TrashActions(e: TrashEntry, nowMs: Long, state: ActivityState, actions: ActivityActions) {
    // Every action except delete runs this first, so the sheet and the pending purge entry are
    // cleared before the action runs. It is keyed on state, so the lambda is rebuilt only when the
    // state object changes.
    val closeAll = remember(state) {
        {
            state.sheet = ActivitySheet.None
            state.purge = null
        }
    }
    val title = e.title.ifBlank { et("Sin título", "Untitled") }
    val subtitle = trashSubtitle(e, nowMs)
    // Only notes get a Read action. Other types leave primary null, and listOfNotNull drops it.
    val primary = if (e.type == TrashType.NOTE) {
        LibraryAction(icon = "article", label = et("Leer", "Read"), verb = Verb.Open, onClick = remember(closeAll, actions, e) {
            { closeAll(); actions.preview(e) }
        })
    } else null

    val restore = LibraryAction(icon = "restore_from_trash", label = et("Restaurar", "Restore"), onClick = remember(closeAll, actions, e) {
        { closeAll(); actions.restore(e) }
    })
    // Retry deleting appears only when the entry's refused value is non-null.
    val retryPurge = e.refused?.let {
        LibraryAction(icon = "refresh", label = et("Reintentar eliminar", "Retry deleting"), onClick = remember(closeAll, actions, e) {
            { closeAll(); actions.purge(e) }
        })
    }
    val primaryGroup = listOfNotNull(primary, restore, retryPurge)
    // Delete permanently sits in its own group, apart from the primary actions, and does not call
    // closeAll.
    val purge = LibraryAction(
        icon = "delete_forever",
        label = et("Eliminar definitivamente", "Delete permanently"),
        verb = Verb.Delete,
        onClick = remember(state, e) {
            {
                // The trash sheet comes back once the purge sheet closes.
                state.purge = e
                state.under = ActivitySheet.Trash
                state.sheet = ActivitySheet.Purge
            }
        },
    )
    ActionSheet(title, subtitle, closeAll, primaryGroup, listOf(purge))
}

/** Confirmation of a single permanent delete (irreversible). */
@Composable
private fun PurgeSheet(e: TrashEntry, state: ActivityState, actions: ActivityActions) {
    // The flow and folder warnings fill {0} with e.count, while the recording warning speaks only
    // of audio on this phone.
    val warning: String = when (e.type) {
        TrashType.RECORDING -> et("Se borra el audio guardado en este teléfono. No se puede deshacer.", "The audio saved on this phone is deleted. This cannot be undone.")
        TrashType.FLOW -> et(
            "Se borran el flujo y sus {0} tarjetas en todos tus dispositivos. No se puede deshacer.",
            "The flow and its {0} cards are deleted on all your devices. This cannot be undone.", e.count,
        )
        TrashType.FOLDER -> et(
            "Se borran la carpeta y sus {0} notas en todos tus dispositivos. No se puede deshacer.",
            "The folder and its {0} notes are deleted on all your devices. This cannot be undone.", e.count,
        )
        else -> et("Se borra en todos tus dispositivos. No se puede deshacer.", "It is deleted on all your devices. This cannot be undone.")
    }
    val body = et("¿Eliminar «{0}» para siempre?", "Delete “{0}” forever?", e.title)
    val confirm = remember(actions, e) {
        { actions.purge(e) }
    }
    PurgeConfirm(body, warning, state, confirm)
}

/** Bulk confirmation with the real counts. */
@Composable
private fun PurgeAllSheet(list: List<TrashEntry>, state: ActivityState, actions: ActivityActions) {
    // With three entries, one of them a recording, the text is the body for 3 followed by the
    // recordings sentence for 1. With no recordings, that sentence is left out.
    val recordingCount = list.count { it.type == TrashType.RECORDING }
    val warning =
        stringResource(R.string.trash_purge_all_body, list.size) +
            if (recordingCount > 0) " " + stringResource(R.string.trash_purge_all_recordings, recordingCount) else ""
    val head = stringResource(R.string.trash_purge_all_title)
    // Purges every entry in the captured list with one call each, in list order.
    val confirm = remember(list, actions) { { list.forEach(actions.purge) } }
    PurgeConfirm(head, warning, state, confirm)
}

/**
 * Shared copy+control of both irreversible confirmations: Cancel returns to
 * the sheet underneath (or closes).
 */
@Composable
private fun PurgeConfirm(head: String, warning: String, state: ActivityState, confirm: () -> Unit) {
    val palette = LocalNotesPalette.current
    // Clears every field, including under and purgeAll, so no sheet is shown afterwards.
    val cancel = remember(state) {
        {
            state.sheet = ActivitySheet.None
            state.under = ActivitySheet.None
            state.purge = null
            state.purgeAll = emptyList()
        }
    }
    // Moves back to the sheet recorded underneath, such as Trash when the confirmation was opened
    // from TrashActions. Purge stays set while a sheet underneath exists and is cleared only when
    // none is left.
    val executeThenClose = remember(state) {
        {
            state.sheet = state.under
            state.under = ActivitySheet.None
            state.purgeAll = emptyList()
            if (state.sheet == ActivitySheet.None) state.purge = null
        }
    }
    // Dismissing the half sheet takes the same path as the Cancel button, while onClosed does the
    // full reset.
    HalfSheet(onDismiss = executeThenClose, onClosed = cancel) {
        STitle(head)
        Text(warning, color = palette.muted)
        Row {
            TextButton(onClick = executeThenClose) { Text(et("Cancelar", "Cancel")) }
            // Runs the purge first and then the full reset, so the user never returns to the sheet
            // underneath after deleting.
            TextButton(onClick = { confirm(); cancel() }) { Text(et("Eliminar", "Delete"), color = palette.danger) }
        }
    }
}

/*
 * Renders the body of a sheet asking the user to confirm a permanent delete, taking its colors
 * from the given palette and reporting the choice only through the caller's callbacks; being a
 * ColumnScope extension, it must be called inside a Column.
 */
// Content of the purge confirmation sheet: a title and message over a row of cancel and
// delete-forever buttons.
@Composable internal fun ColumnScope.PurgeConfirmContent(
  palette: NotesPalette, title: String, message: String,
  onCancel: () -> Unit, onPurge: () -> Unit, onDismiss: () -> Unit,
) {
  // The 20dp side padding is wider than the button row's 16dp, so the text sits slightly inset
  // from the buttons.
  Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Symbol("delete_forever", 30, tint = palette.err)
    NText(title, 20, fontWeight = FontWeight.SemiBold)
    NText(message, 14, color = palette.sec, lineHeight = 21.7f)
  }
  Row(
    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
  ) {
    // One shape is shared by clip and border so the outline follows the same rounded corners as
    // the clipped fill and touch ripple.
    val shape = Radius.control
    // Both buttons use weight(1f), so they split the row's width evenly; clip comes before
    // background and clickable so the fill and ripple stay inside the shape.
    Box(
      Modifier.weight(1f).height(48.dp).clip(shape).border(1.dp, palette.edge, shape)
        .background(palette.raised).clickable(onClick = onCancel)
        .semantics { role = Role.Button },
      contentAlignment = Alignment.Center,
    ) { NText(et("Cancelar", "Cancel"), 14) }
    // Delete runs onPurge and then onDismiss, while Cancel above runs only onCancel; the test tag
    // lets UI tests find this button.
    Box(
      Modifier.weight(1f).height(48.dp).clip(shape).background(palette.err)
        .clickable { onPurge(); onDismiss() }.semantics { role = Role.Button }
        .testTag("purge-confirm"),
      contentAlignment = Alignment.Center,
    ) { NText(et("Eliminar para siempre", "Delete forever"), 14, fontWeight = FontWeight.SemiBold, color = palette.onAccent) }
  }
}

/*
 * Shows a confirmation for one job in one of two modes. The sheet's action picks the mode: Repeat
 * gives the repeat prompt, and anything else gives the finish prompt. That one boolean sets the
 * icon, title, body text, confirm color and label. Confirming closes the sheet first and then
 * passes the job and action to the shared job callback, while cancelling only calls the dismiss
 * callback.
 */
// Builds the content of the confirm sheet: the icon, the message with its cost line,
// and the cancel and confirm buttons.
// Members used here, one signature per line:
// fun Symbol(name: String, size: Int, color: Color, flag: Boolean)
// fun NText(text: String, size: Int, color: Color, weight: FontWeight?, ...)
// fun et(spanish: String, english: String, vararg args: Any): String
// NotesPalette: primary, err, sec, onPrimary, onAccent, edge, raised
// ActivityJob: val cost: Int?
// ActivityActions: val job: (ActivityJob, JobAction) -> Unit
// Radius: val control: Shape
@Composable
private fun ConfirmSheetBody(
    sheet: ActivityConfirm,
    onDismiss: () -> Unit,
    closeSheet: () -> Unit,
    actions: ActivityActions,
    palette: NotesPalette,
) {
    // Every action other than Repeat falls into the finish branch, so any other JobAction value
    // gets the stop wording and the err color.
    val repeat = sheet.action == JobAction.REPEAT
    // The Column and Row are emitted one after the other into the caller's layout, so the parent
    // decides how they stack.
    Column(
        Modifier
            .padding(start = 20.dp, top = 4.dp, end = 20.dp)
            .testTag("job-confirm"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol(
            if (repeat) "replay" else "stop_circle",
            size = 30,
            color = if (repeat) palette.primary else palette.err,
        )
        NText(
            if (repeat) et("¿Repetir este turno?", "Repeat this turn?") else et("¿Finalizar este trabajo?", "Finish this job?"),
            size = 20,
            weight = FontWeight.SemiBold,
        )
        // Cost is nullable, and only the repeat text uses it.
        val cost = sheet.job.cost
        NText(
            if (repeat) {
                // With cost 12, the suffix comes from the "about {0} credits" pair with 12 passed
                // to et as its argument. With a null cost the sentence just ends in ".".
                et(
                    "Tu IA vuelve a hacer el trabajo y se cobra de nuevo",
                    "Your AI does the work again and it is charged again",
                ) + (cost?.let { et(", unos {0} créditos.", ", about {0} credits.", it) } ?: ".")
            } else {
                et(
                    "Se detiene sin terminar. El audio y lo que ya se hizo se conservan.",
                    "It stops without finishing. The audio and what was already done are kept.",
                )
            },
            size = 14,
            color = palette.sec,
            lineHeight = 21.7f,
        )
    }
    // Both buttons take weight 1f, so they share the row width equally after the 8dp gap.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel only calls onDismiss and never calls the job action.
        Box(
            Modifier.weight(1f).height(48.dp)
                .clip(Radius.control)
                .border(1.dp, palette.edge, Radius.control)
                .background(palette.raised)
                .clickable(onClick = onDismiss)
                .semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) { NText(et("Cancelar", "Cancel"), size = 14) }
        // The fill uses the same mode test as the icon: primary for repeat and err for finish.
        Box(
            Modifier.weight(1f).height(48.dp)
                .clip(Radius.control)
                .background(if (repeat) palette.primary else palette.err)
                .clickable {
                    // The sheet closes before the job action is sent, so the action runs after the
                    // close request and not while the sheet is still expected to be open.
                    closeSheet()
                    actions.job(sheet.job, sheet.action)
                }
                .semantics { role = Role.Button }
                .testTag("job-confirm-ok"),
            contentAlignment = Alignment.Center,
        ) {
            // The text color follows the fill: onPrimary on primary and onAccent on err.
            NText(
                if (repeat) et("Repetir", "Repeat") else et("Finalizar", "Finish"),
                size = 14,
                weight = FontWeight.SemiBold,
                color = if (repeat) palette.onPrimary else palette.onAccent,
            )
        }
    }
}

/*
 * Shows a full-screen trash preview with a fixed header row above a scrolling column that holds
 * the note body and then one block per kept copy. The caller owns all state: a null body means
 * still loading, a blank body means the content is absent, and close and restore only call back.
 */
// Read-only preview of a note in the trash: a header with back and restore,
// the note body, and any kept copies of its changes.
@Composable
fun TrashPreview(
    entry: TrashEntry,
    body: String?,
    close: () -> Unit,
    kept: List<Pair<String, String>> = emptyList(),
    restore: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // Sends the system back gesture to close while this preview is shown, so it behaves like the
    // back icon.
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(p.raised).testTag("trash-preview")) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(start = 4.dp, top = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TouchIcon("arrow_back", et("Volver a la Papelera", "Back to the trash"), onClick = close, tint = p.text, size = 24)
            // The weight of 1 gives the label the leftover width, which pushes the restore button
            // to the end of the row.
            NText(et("En la Papelera · solo lectura", "In the trash · read only"), 13, p.ter, modifier = Modifier.weight(1f))
            PrimaryButton(et("Restaurar", "Restore"), onClick = restore, height = 40)
        }
        // The weight of 1 limits this column to the height left below the 56dp header, which gives
        // verticalScroll a bounded viewport.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NText(entry.title.ifBlank { et("Sin título", "Untitled") }, 24, weight = FontWeight.SemiBold, lineHeight = 30f)
            // Null is checked first, so the isBlank branch only runs on a non-null string, and a
            // loading state is never shown as missing content.
            when {
                body == null -> NText(et("Cargando…", "Loading…"), 14, p.ter)
                body.isBlank() -> NText(et("El contenido de esta nota no está en este teléfono.", "The content of this note is not on this phone."), 14, p.ter)
                else -> MarkdownText(body)
            }
            // Each kept copy of the note's changes, read-only.
            kept.forEach { (title, content) ->
                Column(Modifier.fillMaxWidth().testTag("trash-kept").padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A blank kept title falls back to the same untitled label that the note title
                    // uses.
                    NText(et("Tus cambios guardados · «{0}»", "Your kept changes · “{0}”", title.ifBlank { et("Sin título", "Untitled") }), 13, p.ter, weight = FontWeight.Medium)
                    if (content.isBlank()) NText(et("Solo cambió el título.", "Only the title changed."), 14, p.sec)
                    else MarkdownText(content)
                }
            }
        }
    }
}

/*
 * Builds one row of the activity list for a job in Compose. It picks a single main action to show
 * in the row, turns it into text through et with a Spanish and an English string, and passes the
 * title, state meta, main action and open callbacks to EntityRow. mainJobAction chooses that
 * action from MAIN_ACTION_PRIORITY and falls back to the job's first action. JobButton draws a
 * pill button with primary and danger colorings.
 */
/**
 * The first entry found in the job wins. For example, a job with actions [OPEN, RETRY] shows RETRY
 * because it comes before OPEN here. Actions not listed, such as PAUSE or CANCEL, can only be
 * chosen through the fallback.
 */
private val MAIN_ACTION_PRIORITY: List<JobAction> = listOf(
    JobAction.PLANS,
    JobAction.UPLOAD,
    JobAction.RETRY,
    JobAction.RESUME,
    JobAction.OPEN,
)

/**
 * The when has no else branch, so it must cover every JobAction, and a new enum value needs a
 * label here.
 */
@Composable
private fun actionLabel(job: ActivityJob, action: JobAction): String =
    when (action) {
        JobAction.PAUSE -> et("Pausar", "Pause")
        JobAction.RESUME -> et("Reanudar", "Resume")
        JobAction.CANCEL -> et("Cancelar", "Cancel")
        JobAction.FINISH -> et("Finalizar", "Finish")
        // The label changes only when error equals exactly "job_expired". Any other error, or
        // null, gets the plain retry text.
        JobAction.RETRY -> if (job.error == "job_expired") {
            et("Volver a transcribir", "Transcribe again")
        } else {
            et("Reintentar", "Retry")
        }

        JobAction.PLANS -> et("Ver planes", "See plans")
        JobAction.UPLOAD -> et("Subir el archivo", "Upload the file")
        JobAction.COPY_ERROR -> et("Copiar error", "Copy error")
        JobAction.COPY_RESULT -> et("Copiar resultado", "Copy result")
        JobAction.REPEAT -> et("Repetir", "Repeat")
        // The note wording is used only when originId is set and the job is not an assistant job.
        // Otherwise the generic open text is shown.
        JobAction.OPEN -> if (job.originId != null && job.kind != JobKind.ASSISTANT) {
            et("Ver nota", "View note")
        } else {
            et("Abrir", "Open")
        }
        JobAction.REMOVE -> et("Quitar de la lista", "Remove from the list")
    }

@Composable
private fun JobButton(
    text: String,
    primary: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // minimumInteractiveComponentSize can make the touch target larger than the visible 34dp pill.
    // Only non-primary buttons get a border, because primary ones use the filled primary color
    // instead.
    Box(
        Modifier
            .minimumInteractiveComponentSize()
            .height(34.dp)
            .clip(Radius.control)
            .background(if (primary) p.primary else p.raised)
            .then(if (!primary) Modifier.border(1.dp, p.edge, Radius.control) else Modifier)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Primary takes precedence over danger, so primary=true with danger=true shows onPrimary
        // text.
        NText(
            text,
            13,
            if (primary) p.onPrimary else if (danger) p.err else p.text,
            if (primary) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** La accion mas util, para mostrarla directa en la fila. Si el job no tiene
 *  ninguna de las prioritarias, se usa la primera que tenga. */
fun mainJobAction(job: ActivityJob): JobAction? =
    MAIN_ACTION_PRIORITY.firstOrNull { it in job.actions } ?: job.actions.firstOrNull()

@Composable
internal fun JobRow(
    job: ActivityJob,
    modifier: Modifier,
    state: ActivityState,
    actions: ActivityActions,
    open: () -> Unit,
) {
    val p = LocalNotesPalette.current
    val (stateText, stateColor) = jobStateLabel(job)
    val failed = job.state == JobState.FAILED
    val title = jobTitle(job)
    val rowModifier = modifier.testTag("job-" + job.id)
    // Estado siempre; el origen solo si no esta vacio.
    val meta = listOfNotNull(
        EntityMeta(stateText, color = stateColor),
        jobSource(job).takeUnless { it.isBlank() }?.let { EntityMeta(it) },
    )
    // main is null when the job has no actions, and the row then gets no action. The click lambda
    // is remembered with state, job, action and actions as keys, so it is rebuilt whenever any of
    // them changes.
    val main = mainJobAction(job)?.let { action ->
        EntityAction(
            actionLabel(job, action),
            onClick = remember(state, job, action, actions) { { state.run(job, action, actions) } },
        )
    }
    val actionsLabel = et("Acciones de {0}", "Actions of {0}", jobTitle(job))
    // Tap and long press both call open. The long press is announced with the "actions of" label.
    EntityRow(
        title,
        rowModifier,
        { jobRowIcon(job, failed, p) },
        meta = meta,
        action = main,
        content = { Column { jobRowDetails(job, p) } },
        onClick = open,
        onLongClick = open,
        longClickLabel = actionsLabel,
    )
}

/*
 * Builds day labels for activity timestamps and renders the trash tab, which narrows the model's
 * trash list by a type pill and the search query. TrashTab reads items from the model but writes
 * its choices into the shared ActivityState (trashType, purgeAll, sheet), so pill selection and
 * the purge sheet react through that state rather than callbacks.
 */
// Today and yesterday get a word label (lowercase unless the clock time follows); other days use formatDay.
@Composable
fun activityDay(at: Long, now: Long, time: Boolean = false): String {
    // Both instants use the device zone so days are compared as calendar dates, not 24-hour spans:
    // at 23:50 yesterday seen at 00:10 today yields "yesterday".
    val zone = ZoneId.systemDefault()
    val instant = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // The suffix is also appended in the else branch, so other days read like formatDay output
    // plus " 09:05".
    val suffix = if (time) " ${"%02d:%02d".format(instant.hour, instant.minute)}" else ""
    val date = instant.toLocalDate()
    return when (date) {
        today ->
            et("Hoy", "Today").let { if (time) it + suffix else it.lowercase() }
        today.minusDays(1) ->
            et("Ayer", "Yesterday").let {
                if (time) it + suffix
                else it.lowercase()
            }
        else -> formatDay(at, false) + suffix
    }
}
@Composable
private fun TrashTab(model: ActivityScreenModel, state: ActivityState, actions: ActivityActions) {
    val p = LocalNotesPalette.current
    val labels =
        mapOf(
            TrashType.NOTE to et("Notas", "Notes"),
            TrashType.TASK to et("Tareas", "Tasks"),
            TrashType.CARD to et("Tarjetas", "Cards"),
            TrashType.FLOW to et("Flujos", "Flows"),
            TrashType.FOLDER to et("Carpetas", "Folders"),
            TrashType.RECORDING to et("Grabaciones", "Recordings"),
        )
    // Trimming makes a whitespace-only query blank, so it matches everything; matching on title or
    // context ignores case.
    val q = state.filter.query.trim()
    val items =
        model.trash.filter {
            (state.trashType == null || it.type == state.trashType) &&
                (q.isBlank() ||
                    it.title.contains(q, true) ||
                    it.context.contains(q, true))
        }
    // The null key comes first and stands for the All pill, so pill index 0 means no type filter.
    val keys = listOf<TrashType?>(null) + TrashType.entries
    PillTabs(
        labels = keys.map { k -> if (k == null) et("Todo", "All") else "${labels.getValue(k)} · ${model.trash.count { it.type == k }}" },
        selected = keys.indexOf(state.trashType).coerceAtLeast(0),
        onSelect = { state.trashType = keys[it] },
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        model.flowsFailed?.let { detail ->
            item {
                LoadFailure(
                    et(
                        "Flujos y tarjetas no cargaron: {0}",
                        "Flows and cards did not load: {0}",
                        detail,
                    ),
                    actions.retry,
                )
            }
        }
        // Keys combine type and id so items of different types sharing an id stay distinct rows.
        items(items.size, key = { "${items[it].type}:${items[it].id}" }, itemContent = TrashTabItem(items, items, model, actions, state))
        // The purge row shows only for two or more visible items and hands exactly the filtered
        // list to the Purge sheet; its label says "all" only when neither type nor query narrows
        // it, otherwise it gives the count.
        if (items.size > 1) {
            item(key = "purge-all") {
                TextAction(
                    { state.purgeAll = items; state.sheet = ActivitySheet.Purge },
                    Modifier.padding(horizontal = 8.dp).heightIn(min = 48.dp).testTag("trash-purge-all"),
                ) {
                    NText(
                        if (state.trashType == null && q.isBlank()) stringResource(R.string.trash_purge_all) else stringResource(R.string.trash_purge_shown, items.size),
                        14,
                        p.err,
                        FontWeight.Medium,
                    )
                }
            }
        }
        item {
            NText(
                if (items.isEmpty() && !model.flowsLoading) {
                    et("La Papelera está vacía.", "The trash is empty.")
                } else {
                    et(
                        "Lo que está en la Papelera se queda hasta que lo elimines tú.",
                        "What is in the trash stays until you delete it.",
                    )
                },
                12,
                p.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}

/*
 * Shows a centred confirmation half sheet for one job action, driven by the shared ActivityState
 * fields sheet, under and confirm. Confirming hands the job and action to ActivityActions and then
 * clears every sheet.
 */
// The ConfirmSheet composable shows a half sheet asking the user to confirm a job action
// and resets the sheet state when it is dismissed.
@Composable
private fun ConfirmSheet(
    job: ActivityJob,
    action: JobAction,
    state: ActivityState,
    actions: ActivityActions,
) {
    val p = LocalNotesPalette.current
    // Clears all three fields together, so neither the underlying sheet nor the pending
    // confirmation reappears later.
    val close = {
        state.sheet = ActivitySheet.None
        state.under = ActivitySheet.None
        state.confirm = null
    }
    // Returns to the sheet that was open underneath the confirmation
    val back = {
        state.sheet = state.under
        state.under = ActivitySheet.None
        state.confirm = null
    }
    val repeat = action == JobAction.REPEAT
    // Dismissing from outside closes everything, while the sheet's own close control steps back to
    // the sheet underneath.
    HalfSheet(onClose = back, onDismissRequest = close) {
        // Only REPEAT gets the link accent and play icon; every other action gets the destructive
        // accent and warning icon.
        val accent = if (repeat) p.link else p.destructive
        SheetHeroIcon(
            if (repeat) NotesIcons.PlayArrow else NotesIcons.Warning,
            p.warnSoft,
            p.warning,
        )
        Spacer(Modifier.height(10.dp))
        BasicText(
            action.title(),
            style = TextStyle(p.t, 18.sp, FontWeight.Bold, textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(6.dp))
        BasicText(
            action.question(),
            style = TextStyle(
                p.ts,
                14.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // The handler runs first, then all sheets close rather than returning to the underlying
        // one.
        Button(onClick = {
            actions.job(job, action)
            close()
        }) { Label(action.title(), primary = false, accent = accent) }
        Spacer(Modifier.height(6.dp))
        // Keep behaves like back.
        Button(onClick = back) { Label("Keep", primary = false) }
    }
}
