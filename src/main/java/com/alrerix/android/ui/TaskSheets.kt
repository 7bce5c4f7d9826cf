/*
 * The Tasks tab's sheets and its calendar view. TasksState.sheet names the open sheet: "create"
 * holds the new-task draft (type, due date, reminder, project), "search" finds a task to open,
 * "project" names a new project and "panel" switches the view and edits the open project's
 * automations. The calendar (view 2) lists a week by day: the tasks due that day and the time
 * sessions started on it. Every change goes through the view model's task actions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

/**
 * The create action for the state's draft, filed by draftProjectId against the [open] project.
 * A repeating task keeps its recurrence and a habit its goal, from the state's defaults.
 */
internal fun draftTaskAction(state: TasksState, open: TaskProject?): TaskAction {
    val metadata = JSONObject()
    when (state.draftType) {
        "recurring" -> metadata.put("recurrence", state.recurrence)
        "habit" -> metadata.put("target", state.target).put("period", state.period)
    }
    return TaskAction(
        "create",
        data = JSONObject()
            .put("title", state.draftTitle.trim())
            .put("taskType", state.draftType)
            .put("projectId", state.draftProjectId(open) ?: JSONObject.NULL)
            .put("priority", state.draftPriority)
            .put("status", state.actionId ?: "inbox")
            .put("dueText", state.draftDue)
            .put("reminderText", state.draftReminder)
            .put("metadata", metadata),
    )
}

/** The new-task sheet: title, type, due date, reminder and project of the state's draft. */
@Composable
internal fun TaskCreateSheet(model: AppViewModel, state: TasksState) {
    val palette = LocalNotesPalette.current
    val open = model.taskProjects.firstOrNull { it.id == state.project }
    val today = LocalDate.now()
    // parseTaskDate throws on text it cannot read, so the dates are checked before sending.
    val datesRead = listOf(state.draftDue, state.draftReminder).all { runCatching { parseTaskDate(it) }.isSuccess }
    HalfSheet(title = tx(TT.NewTask), onDismiss = { state.sheet = "" }, scrollable = true, expanded = true) {
        Column(Modifier.padding(horizontal = 16.dp).testTag("task-create"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LibraryInput(value = state.draftTitle, onValueChange = { state.draftTitle = it }, modifier = Modifier.fillMaxWidth().testTag("task-draft-title"), singleLine = true, placeholder = tx(TT.Title))
            NText(tx(TT.TypeTitle), 13, palette.sec)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("task", "recurring", "habit", "vice").forEach { type ->
                    LibraryChip(tx(typeText(type)), active = state.draftType == type, onClick = { state.draftType = type })
                }
            }
            NText(tx(TT.Due), 13, palette.sec)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(TT.Today to today, TT.Tomorrow to today.plusDays(1), TT.InSevenDays to today.plusDays(7)).forEach { (label, day) ->
                    LibraryChip(tx(label), active = state.draftDue == day.toString(), onClick = { state.draftDue = day.toString() })
                }
            }
            LibraryInput(value = state.draftDue, onValueChange = { state.draftDue = it }, modifier = Modifier.fillMaxWidth().testTag("task-draft-due"), singleLine = true, placeholder = "AAAA-MM-DDTHH:MM")
            NText(tx(TT.Reminder), 13, palette.sec)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LibraryChip(tx(TT.InOneHour), onClick = { state.draftReminder = taskDateInput(System.currentTimeMillis() + 3_600_000L) })
                runCatching { parseTaskDate(state.draftDue) }.getOrNull()?.let { due ->
                    LibraryChip(tx(TT.AtDue), onClick = { state.draftReminder = taskDateInput(due) })
                }
            }
            LibraryInput(value = state.draftReminder, onValueChange = { state.draftReminder = it }, modifier = Modifier.fillMaxWidth().testTag("task-draft-reminder"), singleLine = true, placeholder = "AAAA-MM-DDTHH:MM")
            NText(tx(TT.Project), 13, palette.sec)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LibraryChip(tx(TT.Inbox), active = state.draftProjectId(open) == null, onClick = { state.draftProject = "__inbox__" })
                model.taskProjects.filterNot { it.isSystemMirror }.forEach { project ->
                    LibraryChip(project.name, active = state.draftProjectId(open) == project.id, onClick = { state.draftProject = project.id })
                }
            }
            if (!datesRead) NText(et("Escribe las fechas como 2025-03-14 o 2025-03-14T09:30.", "Write dates as 2025-03-14 or 2025-03-14T09:30."), 13, palette.err)
            PrimaryButton(tx(TT.CreateTask), Modifier.testTag("task-create-save"), enabled = state.draftTitle.isNotBlank() && datesRead) {
                val action = draftTaskAction(state, open)
                model.taskAction(action) { state.saved(action) }
            }
        }
    }
}

/** The search sheet: the tasks whose title or body holds the query; a tap opens one and closes the sheet. */
@Composable
internal fun TaskSearchSheet(model: AppViewModel, state: TasksState) {
    val dismiss = { state.sheet = ""; state.query = "" }
    val found = model.tasks.filter { !it.archived && state.query.isNotBlank() && (it.title + it.body).contains(state.query.trim(), true) }
    HalfSheet(title = tx(TT.Search), onDismiss = dismiss, fill = true) {
        LibraryInput(value = state.query, onValueChange = { state.query = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("tasks-query"), singleLine = true, placeholder = tx(TT.Search))
        LazyColumn(Modifier.fillMaxWidth()) { tasksSurfaceItemContent(found, state, dismiss) }
    }
}

/** A task's title as a full-width button; a tap calls [confirm]. */
@Composable
internal fun TaskButton(label: String, confirm: () -> Unit) {
    TextAction(onClick = confirm, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp)) { NText(label, 15, maxLines = 1) }
}

/** The new-project sheet; saving closes it through the state's saved. */
@Composable
internal fun TaskProjectSheet(model: AppViewModel, state: TasksState) {
    var name by remember { mutableStateOf("") }
    HalfSheet(title = et("Nuevo proyecto", "New project"), onDismiss = { state.sheet = "" }) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LibraryInput(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth().testTag("task-project-name"), singleLine = true, placeholder = tx(TT.Project))
            PrimaryButton(tx(TT.Save), Modifier.testTag("task-project-save"), enabled = name.isNotBlank()) {
                val action = TaskAction("newProject", data = JSONObject().put("title", name.trim()))
                model.taskAction(action) { state.saved(action) }
            }
        }
    }
}

/**
 * The tasks panel: the list or calendar view and, for the open project, its automations. A rule
 * being edited replaces the list until the editor closes.
 */
@Composable
internal fun TasksPanel(model: AppViewModel, state: TasksState) {
    val project = model.taskProjects.firstOrNull { it.id == state.project && !it.isSystemMirror }
    var rule by remember { mutableStateOf<String?>(null) }
    val notice = { text: String -> InAppNotices.show(text, error = true) }
    val patch = { id: String -> { change: JSONObject -> model.taskAction(TaskAction("projectConfig", setOf(id), change)) } }
    HalfSheet(title = tx(TT.Tasks), onDismiss = { state.sheet = "" }, scrollable = true, expanded = true) {
        val draft = rule
        if (project != null && draft != null) {
            TaskProjectRuleEditor(project, model.tasks.toList(), draft, { rule = it }, { rule = null }, notice, patch(project.id))
            return@HalfSheet
        }
        // Picking a view shows it at once.
        PillTabs(listOf(tx(TT.List), tx(TT.Calendar)), if (state.view == 2) 1 else 0) { state.view = if (it == 1) 2 else 0; state.sheet = "" }
        SegmentedGroupHeader(tx(TT.Automations))
        if (project == null) NText(tx(TT.PickProject), 13, LocalNotesPalette.current.ter, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        else TaskProjectRules(project, patch(project.id), { rule = it.toString() }, notice)
    }
}

/** The week of the state's calendar day, day by day: the tasks due then and the sessions started then. */
@Composable
internal fun TaskCalendar(tasks: List<TaskItem>, state: TasksState, action: (TaskAction) -> Unit, now: Long) {
    val palette = LocalNotesPalette.current
    val zone = ZoneId.systemDefault()
    val monday = LocalDate.parse(state.calendar).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TouchIcon("chevron_left", tx(TT.PrevWeek), onClick = { state.calendar = monday.minusWeeks(1).toString() })
        NText("${monday} – ${monday.plusDays(6)}", 14, palette.text, FontWeight.Medium, Modifier.weight(1f), align = androidx.compose.ui.text.style.TextAlign.Center)
        TouchIcon("chevron_right", tx(TT.NextWeek), onClick = { state.calendar = monday.plusWeeks(1).toString() })
    }
    LazyColumn(Modifier.fillMaxSize().testTag("task-calendar")) {
        (0L until 7L).map { monday.plusDays(it) }.forEach { day ->
            val due = tasks.filter { task -> task.dueAt?.let(::dayOf) == day }
            val sessions = tasks.flatMap { task -> taskSessions(task).filter { dayOf(sessionAt(it)) == day }.map { task to it } }
            item(key = "day:$day") {
                NText("${day.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.getDefault())} ${day.dayOfMonth}", 13, palette.sec, FontWeight.Medium, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
            }
            items(due, key = { "due:$day:${it.id}" }) { task -> TaskRowView(task, state, action, now) }
            items(sessions) { (task, session) ->
                NText("${tx(TT.Timer)} · ${task.title} · ${durationLabel(sessionMillis(session, now))}", 13, palette.sec, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            }
        }
    }
}
