/*
 * Sorts tasks into due groups, counts habit check-ins for the current period, and converts epoch
 * milliseconds to and from local date-time text in the system zone. All the time-tracking helpers
 * build on taskSessions, which merges sessionsJson with legacy metadata keys into one list of JSON
 * session objects.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.net.TasksRepository
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

const val UNDO_NOTICE_MILLIS = 8000L

val TASK_DUE_GROUPS = listOf(
    TT.Overdue,
    TT.Today,
    TT.Tomorrow,
    TT.ThisWeek,
    TT.Later,
    TT.NoDate,
)

fun taskDueGroup(task: TaskItem, now: Long): TT {
    val dueAt = task.dueAt
    val today = TasksRepository.startOfDay(now)
    // 36 hours past today's start lands inside the next day even on a 23- or 25-hour
    // daylight-saving day, so its day start is tomorrow's.
    val tomorrow = TasksRepository.startOfDay(today + 36L * 60L * 60L * 1000L)
    val nextWeek = now + 7L * 24L * 60L * 60L * 1000L
    // Order matters: trackers are always Today, and a done task with a past date falls under
    // Today, not Overdue.
    return when {
        task.isTracker -> TT.Today
        dueAt == null -> TT.NoDate
        TasksRepository.startOfDay(dueAt) < today ->
            if (task.done) TT.Today else TT.Overdue
        TasksRepository.startOfDay(dueAt) == today -> TT.Today
        TasksRepository.startOfDay(dueAt) == tomorrow -> TT.Tomorrow
        dueAt < nextWeek -> TT.ThisWeek
        else -> TT.Later
    }
}

fun habitPeriodCheckins(task: TaskItem, now: Long): Int {
    val checkins = task.metadata().optJSONArray("checkins") ?: return 0
    val today = java.time.Instant.ofEpochMilli(now)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDate()
    // A month period counts from the 1st and any other period from Monday of this week, from local
    // midnight up to now inclusive.
    val periodStart = if (task.metadata().optString("period") == "month") {
        today.withDayOfMonth(1)
    } else {
        today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
    }.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
    var count = 0
    for (index in 0 until checkins.length()) {
        val at = checkins.optLong(index)
        if (at >= periodStart && at <= now) count += 1
    }
    return count
}

/**
 * toString drops the zero seconds, giving yyyy-MM-ddTHH:mm, the form parseTaskDate reads back.
 */
fun taskDateInput(ms: Long): String {
    return java.time.Instant.ofEpochMilli(ms)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDateTime()
        .withSecond(0)
        .withNano(0)
        .toString()
}

fun parseTaskDate(text: String): Long? {
    if (text.isBlank()) return null
    // A 10-character date-only value gets 09:00; unparseable text throws rather than returning
    // null.
    val iso = if (text.length == 10) "${text}T09:00" else text
    return java.time.LocalDateTime.parse(iso)
        .atZone(java.time.ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
}

fun taskSessions(task: TaskItem): List<JSONObject> {
    val result = mutableListOf<JSONObject>()
    val modern = JSONArray(task.sessionsJson)
    for (index in 0 until modern.length()) result.add(modern.getJSONObject(index))
    val native = task.metadata()
    val sessions = native.optJSONArray("androidTimeSessions")
    if (sessions != null) {
        for (index in 0 until sessions.length()) {
            val legacy = sessions.getJSONObject(index)
            result.add(
                JSONObject()
                    .put("status", "completed")
                    .put("startedAt", legacy.optLong("startedAt"))
                    .put("endedAt", legacy.optLong("endedAt"))
                    .put("accumulatedSeconds", legacy.optLong("durationMs") / 1000L),
            )
        }
    }
    val running = native.optLong("androidTimerStartedAt").takeIf { it > 0L }
    if (running != null) {
        result.add(
            JSONObject()
                .put("status", "running")
                .put("startedAt", running)
                .put("lastStartedAt", running),
        )
    }
    return result
}

fun taskSessionRunning(task: TaskItem): JSONObject? =
    taskSessions(task).firstOrNull { it.optString("status") == "running" }

fun taskShowsTime(task: TaskItem): Boolean =
    task.metadata().optBoolean("trackTime") || taskSessionRunning(task) != null

fun taskContextLinks(links: List<EntityLink>): List<EntityLink> {
    val seen = mutableSetOf<Pair<String, String>>()
    // Keeps the first link for each type and id pair, then orders by type, then id.
    return links.filter { seen.add(it.type to it.id) }.sortedWith(compareBy<EntityLink>({ it.type }, { it.id }))
}

fun sessionMillis(session: JSONObject, now: Long): Long {
    var total = session.optLong("accumulatedSeconds") * 1000L
    if (session.optString("status") == "running") {
        val started = session.optLong("lastStartedAt").takeIf { it > 0L } ?: session.optLong("startedAt")
        // A start after now adds nothing; e.g. 60 accumulated seconds with a run started 30 s ago
        // gives 90000.
        if (started > 0L) total += (now - started).coerceAtLeast(0L)
    }
    return total
}

fun sessionAt(session: JSONObject): Long =
    session.optLong("lastStartedAt").takeIf { it > 0L } ?: session.optLong("startedAt")

fun taskDuration(task: TaskItem, now: Long): Long =
    taskSessions(task).sumOf { sessionMillis(it, now) }

fun durationLabel(ms: Long): String {
    // Negative input shows 0:00:00 and hours are uncapped; 3725000 ms gives 1:02:05.
    val total = (ms / 1000L).coerceAtLeast(0L)
    val h = total / 3600L
    val m = total / 60L % 60L
    val s = total % 60L
    return "%d:%02d:%02d".format(h, m, s)
}

fun plainNumber(value: Double): String {
    // 3.0 gives 3; other values use BigDecimal's plain form without trailing zeros or exponent, so
    // 1.0E-4 gives 0.0001.
    return if (value % 1.0 == 0.0) value.toLong().toString() else java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}

/*
 * Holds the task screen's UI state as Compose snapshot state, so any composable reading a field
 * recomposes when it changes. A task list passes through filtered, which applies the project
 * selection, the search query, the filters and the sort in that order. The new-task draft starts
 * in newTask and is reset by saved or clearDraft. Sheets form a stack, and an undo window expires
 * by wall-clock time. The whole state, including list scroll, is turned into one JSON string by
 * json and rebuilt by Saver.
 */
/** Estado de la pantalla de tareas; se guarda y restaura con [Saver]. */
class TasksState {
    /**
     * "__all__" is the default selection; newTask treats it and "__inbox__" as having no concrete
     * project to default the draft to.
     */
    var project by mutableStateOf("__all__")
    var view by mutableIntStateOf(0)
    var query by mutableStateOf("")
    // Las hojas se apilan: step agrega una y closeTop cierra sólo la de arriba. Último de la lista = visible.
    private var sheets by mutableStateOf(emptyList<String>())
    /**
     * Reading gives the top sheet, or "" when the stack is empty. Assigning replaces the whole
     * stack: a blank value closes every sheet, and any other value leaves exactly that one sheet.
     */
    var sheet: String get() = sheets.lastOrNull().orEmpty(); set(v) { sheets = if (v.isBlank()) emptyList() else listOf(v) }
    fun step(next: String) { sheets = sheets + next }
    fun closeTop() { sheets = sheets.dropLast(1) }
    /**
     * newTask also stores the initial task status here, so the field carries either an action
     * target or a status.
     */
    var actionId by mutableStateOf<String?>(null)
    var opened by mutableStateOf<String?>(null)
    var config by mutableStateOf(false)
    var tab by mutableIntStateOf(0)
    var selected by mutableStateOf<Set<String>>(emptySet())
    var selecting by mutableStateOf(false)
    var types by mutableStateOf<Set<String>>(emptySet())
    var statuses by mutableStateOf<Set<String>>(emptySet())
    var priority by mutableStateOf("")
    var dateFilter by mutableStateOf("")
    var assignee by mutableStateOf("")
    var sort by mutableStateOf("due")
    var descending by mutableStateOf(false)
    var grouping by mutableStateOf("due")
    var calendar by mutableStateOf(LocalDate.now().toString())
    var scale by mutableIntStateOf(1)
    var metricPeriod by mutableIntStateOf(1)
    /**
     * Kept private so that every write goes through undo, which also resets undoUntil.
     */
    private var undoIds by mutableStateOf<Set<String>>(emptySet())
    var undo: Set<String>
        get() = undoIds
        set(value) {
            undoIds = value
            // Deshacer queda disponible 8 s tras la acción; sin ids no hay plazo.
            undoUntil = if (value.isEmpty()) 0L else System.currentTimeMillis() + UNDO_NOTICE_MILLIS
        }

    /**
     * For example, undo set at now=1000 gives undoUntil=9000; undoVisible(8999) is true and
     * undoVisible(9000) is false.
     */
    fun undoVisible(now: Long): Boolean = undo.isNotEmpty() && now < undoUntil
    var undoOrder by mutableStateOf(false)
    var undoUntil by mutableLongStateOf(0L)
    var undoProject by mutableStateOf(false)
    var title by mutableStateOf("")
    var draftType by mutableStateOf("task")
    var draftDue by mutableStateOf("")
    var draftPriority by mutableStateOf("p4")
    var draftReminder by mutableStateOf("")
    var draftAssignee by mutableStateOf("")
    var draftTags by mutableStateOf("")
    var track by mutableStateOf(false)
    var billable by mutableStateOf(false)
    var recurrence by mutableStateOf("daily")
    var target by mutableIntStateOf(3)
    var period by mutableStateOf("week")
    var starts by mutableStateOf(LocalDate.now().toString())
    var days by mutableStateOf(setOf(1, 2, 3, 4, 5))
    var log by mutableStateOf<String?>(null)
    var linkQuery by mutableStateOf("")
    var undoText by mutableStateOf("")
    var linkMenu by mutableStateOf<EntityLink?>(null)
    // Borrador de "Nueva tarea".
    var draftTitle by mutableStateOf("")
    var creating by mutableStateOf(false)
    var draftProject by mutableStateOf("")  // "" = proyecto abierto, "__inbox__" = Bandeja, o un id de proyecto.
    var draftFresh by mutableStateOf(false)  // true cuando newTask arrancó un borrador limpio.
    var panel by mutableStateOf("")  // panel expandido del formulario; "" = ninguno.
    /** Cabecera colapsable de la lista. */
    val header = CollapsingHeaderState()
    /** Lista de tareas; su posición se guarda con el estado. */
    var list = LazyListState()

    /**
     * Compares each draft field against the value newTask resets it to; draftProject, draftFresh
     * and panel are not counted, so a draft with only a project choice counts as empty.
     */
    fun hasDraft(): Boolean = draftTitle.isNotBlank() || draftType != "task" || draftDue.isNotBlank() ||
        draftPriority != "p4" || draftReminder.isNotBlank() || draftAssignee.isNotBlank() ||
        draftTags.isNotBlank() || track || billable

    /**
     * An existing draft is kept intact and only reopened. A clean draft defaults its project to
     * the selected one, or to "__inbox__" when the selection is "__all__" or "__inbox__". A
     * non-null at overrides the due date even on a kept draft.
     */
    fun newTask(at: Long? = null, status: String = "inbox") {
        if (!hasDraft()) {
            draftTitle = ""; draftType = "task"; draftDue = ""; draftPriority = "p4"; draftReminder = ""
            draftAssignee = ""; draftTags = ""; track = false; billable = false; draftProject = project.takeIf {
                it != "__all__" && it != "__inbox__"
            } ?: "__inbox__"; draftFresh = true
        }
        at?.let { draftDue = taskDateInput(it) }
        panel = ""; sheet = "create"; actionId = status
    }

    /**
     * The five listed kinds close the whole sheet stack, not just the top. Only "create" also
     * wipes the draft, with the same resets as clearDraft.
     */
    fun saved(action: TaskAction) {
        if (setOf("create", "field", "newProject", "renameTask", "renameProject").contains(action.kind)) sheet = ""
        if (action.kind == "create") {
            creating = false; draftTitle = ""; draftType = "task"; draftDue = ""; draftPriority = "p4"
            draftReminder = ""; draftAssignee = ""; draftTags = ""; track = false; billable = false
            draftProject = ""; panel = ""
        }
        // Requires a non-empty ids list, because first() throws on an empty one.
        if (action.kind == "restoreProject") project = action.ids.first()
    }
    /** Limpia el borrador. */
    fun clearDraft() {
        creating = false; draftTitle = ""; draftType = "task"; draftDue = ""; draftPriority = "p4"
        draftReminder = ""; draftAssignee = ""; draftTags = ""; track = false; billable = false
        draftProject = ""; panel = ""
    }
    /**
     * With project "p" open, draftProject "" gives "p", "__inbox__" gives null and "q" gives "q".
     * If "p" is a system mirror, a result of "p" becomes null, so a task is never filed into a
     * mirror project.
     */
    fun draftProjectId(open: TaskProject?): String? = when (draftProject) {
        "" -> open?.id;
        "__inbox__" -> null;
        else -> draftProject
    }?.takeUnless { open != null && open.isSystemMirror && it == open.id }
    fun clearFilters() { types = emptySet(); statuses = emptySet(); priority = ""; dateFilter = ""; assignee = "" }
    /**
     * Counts only the five filters that clearFilters resets; query and sort are not included. For
     * example, a non-empty types set plus priority "p1" gives 2.
     */
    fun activeFilters(): Int = listOf(types.isNotEmpty(), statuses.isNotEmpty(), priority.isNotBlank(), dateFilter.isNotBlank(), assignee.isNotBlank()).count { it }
    fun filtered(tasks: List<TaskItem>, projects: List<TaskProject>, now: Long): List<TaskItem> {
        // Archived tasks are dropped before the selection is applied, so no filter below ever sees
        // them.
        val base = TasksRepository.tasksForSelection(tasks.filterNot { it.archived }, projects, project)
        // The query is matched case-insensitively against title and body joined together. Each
        // filter is skipped when its value is empty or blank.
        val result = base.filter {
            (query.isBlank() || (it.title + it.body).contains(query, true)) &&
                (types.isEmpty() || it.taskType in types) && (statuses.isEmpty() || it.status in statuses) &&
                (priority.isBlank() || it.priority == priority) &&
                (assignee.isBlank() || it.metadata().optString("assignee").contains(assignee, true)) &&
                when (dateFilter) {
                    "overdue" -> !it.done && (it.dueAt ?: Long.MAX_VALUE) < now
                    "today" -> it.dueAt != null && TasksRepository.startOfDay(it.dueAt) == TasksRepository.startOfDay(now)
                    "none" -> it.dueAt == null
                    else -> true
                }
        }
        // Tasks without a due date sort as Long.MAX_VALUE, so they come last. "due" and any
        // unknown sort value fall to the else branch. Priority compares strings, so "p1" sorts
        // before "p4".
        val sorted = when (sort) {
            "title" -> result.sortedBy { it.title.lowercase() }
            "priority" -> result.sortedBy { it.priority }
            "manual" -> result.sortedBy { it.orderIndex }
            else -> result.sortedBy { it.dueAt ?: Long.MAX_VALUE }
        }
        // Reversal applies to the whole sorted list, so in descending due order the undated tasks
        // come first.
        return if (descending) sorted.reversed() else sorted
    }
    /**
     * A null actionId or opened removes its key from the object, which is why restore reads those
     * keys with optString. Scroll is stored as index plus pixel offset, and header is not saved.
     */
    fun json(): JSONObject = JSONObject().put("project", project).put("view", view)
        .put("query", query).put("sheet", sheet).put("actionId", actionId).put("opened", opened).put("config", config).put("tab", tab)
        .put("selected", JSONArray(selected.toList())).put("selecting", selecting)
        .put("types", JSONArray(types.toList())).put("statuses", JSONArray(statuses.toList()))
        .put("priority", priority).put("dateFilter", dateFilter).put("assignee", assignee)
        .put("sort", sort).put("descending", descending).put("grouping", grouping)
        .put("calendar", calendar).put("scale", scale).put("metricPeriod", metricPeriod)
        .put("undo", JSONArray(undo.toList())).put("undoOrder", undoOrder).put("undoProject", undoProject).put("undoUntil", undoUntil)
        .put("title", title).put("draftType", draftType).put("draftDue", draftDue)
        .put("draftPriority", draftPriority).put("draftReminder", draftReminder).put("draftAssignee", draftAssignee).put("draftTags", draftTags)
        .put("track", track).put("billable", billable).put("recurrence", recurrence)
        .put("target", target).put("period", period).put("starts", starts).put("days", JSONArray(days.toList()))
        .put("draftProject", draftProject).put("panel", panel).put("draftTitle", draftTitle).put("draftFresh", draftFresh)
        .put("listIndex", list.firstVisibleItemIndex).put("listOffset", list.firstVisibleItemScrollOffset)

    companion object {
        // The state is saved as one String so it fits in a Bundle.
        val Saver = androidx.compose.runtime.saveable.Saver<TasksState, String>(
            save = { it.json().toString() },
            restore = { value ->
                val j = JSONObject(value)
                fun strings(key: String): Set<String> =
                    j.optJSONArray(key)?.let { a -> (0 until a.length()).map { i -> a.getString(i) }.toSet() }.orEmpty()
                TasksState().apply {
                    // The get* reads throw JSONException when a key is absent. The opt* reads
                    // further down fall back to "", false or 0 instead.
                    project = j.getString("project"); view = j.getInt("view"); query = j.getString("query")
                    // This assignment goes through the sheet setter, so a restored stack holds at
                    // most the one top sheet.
                    sheet = j.getString("sheet")
                    // JSONObject.NULL se lee con optString como la cadena "null" (no null Kotlin).
                    j.optString("actionId").let { if (it == "null" || it.isBlank()) null else it }.also { actionId = it }
                    // An absent key reads as "" and JSONObject.NULL reads as "null"; both become
                    // Kotlin null.
                    j.optString("opened").let { if (it == "null" || it.isBlank()) null else it }.also { opened = it }
                    config = j.getBoolean("config"); tab = j.getInt("tab")
                    selected = strings("selected"); selecting = j.getBoolean("selecting")
                    types = strings("types"); statuses = strings("statuses"); priority = j.getString("priority")
                    dateFilter = j.getString("dateFilter"); assignee = j.getString("assignee")
                    sort = j.getString("sort"); descending = j.getBoolean("descending"); grouping = j.getString("grouping")
                    calendar = j.getString("calendar"); scale = j.getInt("scale"); metricPeriod = j.getInt("metricPeriod")
                    // This must run before undoUntil is restored, because the undo setter writes
                    // now+8 s, which the next line then overwrites with the saved deadline.
                    undo = strings("undo")
                    undoOrder = j.optBoolean("undoOrder"); undoProject = j.optBoolean("undoProject"); undoUntil = j.optLong("undoUntil")
                    title = j.getString("title"); draftType = j.getString("draftType"); draftDue = j.getString("draftDue")
                    draftPriority = j.getString("draftPriority"); draftReminder = j.getString("draftReminder"); draftAssignee = j.getString("draftAssignee")
                    draftTags = j.getString("draftTags"); track = j.getBoolean("track"); billable = j.getBoolean("billable")
                    recurrence = j.getString("recurrence"); target = j.getInt("target"); period = j.getString("period")
                    // The days array holds numbers; getString coerces each one to text, and toInt
                    // turns it back into an Int.
                    starts = j.getString("starts"); days = strings("days").map { it.toInt() }.toSet()
                    // A missing draftProject restores as "", which draftProjectId treats as the
                    // open project.
                    draftProject = j.optString("draftProject"); panel = j.optString("panel")
                    draftTitle = j.optString("draftTitle"); draftFresh = j.optBoolean("draftFresh")
                    // A new LazyListState is created at the saved position, which is why list is a
                    // var.
                    list = LazyListState(j.optInt("listIndex"), j.optInt("listOffset"))
                }
            }
        )
    }
}
