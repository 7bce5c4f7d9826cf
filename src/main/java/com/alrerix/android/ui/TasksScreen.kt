/*
 * The Tasks tab: the account's tasks of the chosen project, grouped by when they are due or laid
 * out on the week's calendar, with a line to add a task and a check to complete one. Every change
 * goes through the view model's task actions; a task asked for from elsewhere (a note, a reminder)
 * becomes the opened task. The state's sheet picks the new-task, search, new-project or panel sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.TaskItem
import org.json.JSONObject

/** The create action for a plain task titled [title] in the state's selected project. */
private fun createTaskAction(title: String, state: TasksState): TaskAction = TaskAction(
    "create",
    data = JSONObject()
        .put("title", title)
        .put("taskType", "task")
        .put("projectId", state.project.takeIf { it != "__all__" && it != "__inbox__" } ?: JSONObject.NULL)
        .put("priority", "p4")
        .put("status", "inbox")
        .put("metadata", JSONObject()),
)

/**
 * The Tasks tab. [navigate] switches module, [openPanel] opens the tasks panel, [openAccount] the
 * account sheet and [openActivity] the activity panel.
 */
@Composable
fun TasksScreen(
    model: AppViewModel,
    state: TasksState,
    navigate: (Int) -> Unit,
    openPanel: () -> Unit,
    openAccount: () -> Unit,
    openActivity: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    val english = LocalConfiguration.current.locales[0].language != "es"
    LaunchedEffect(Unit) { model.enterTasks() }
    LaunchedEffect(model.requestedTaskId) {
        model.requestedTaskId?.let {
            state.opened = it
            model.consumeTaskRequest()
        }
    }
    val now = System.currentTimeMillis()
    // The state's own selection, filters and sort; completed tasks leave the list.
    val shown = state.filtered(model.tasks.toList(), model.taskProjects.toList(), now).filter { it.status != "completed" }
    // The links of every shown task, kept current from the local store.
    val linkFlow = remember(shown.map { it.id }.toSet()) { model.taskRowLinks(shown.map { it.id }.toSet()) }
    val links by linkFlow.collectAsState(emptyMap())
    Column(Modifier.fillMaxSize().testTag("tasks")) {
        ModuleBar(1)
        Row(
            Modifier.fillMaxWidth().padding(16.dp, 12.dp, 8.dp, 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(if (english) TT.Tasks.en else TT.Tasks.es, 22, palette.text, FontWeight.SemiBold, Modifier.weight(1f))
            Box(Modifier.clickable { state.sheet = "search" }.padding(8.dp).testTag("tasks-search")) { Symbol("search", 22, palette.sec) }
            Box(Modifier.clickable(onClick = openActivity).padding(8.dp)) { Symbol("notifications", 22, palette.sec) }
            Box(Modifier.clickable(onClick = openPanel).padding(8.dp).testTag("tasks-panel")) { Symbol("tune", 22, palette.sec) }
            Box(Modifier.clickable(onClick = openAccount).padding(8.dp)) { Symbol("account_circle", 22, palette.sec) }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            LibraryChip(et("Todas", "All"), active = state.project == "__all__", onClick = { state.project = "__all__" })
            LibraryChip(et("Entrada", "Inbox"), active = state.project == "__inbox__", onClick = { state.project = "__inbox__" })
            model.taskProjects.forEach { project ->
                LibraryChip(project.name, active = state.project == project.id, onClick = { state.project = project.id })
            }
            LibraryChip(et("Proyecto", "Project"), icon = "add", onClick = { state.sheet = "project" })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            LibraryInput(
                value = state.title,
                onValueChange = { state.title = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = et("Nueva tarea", "New task"),
            )
            // With no title typed, the button opens the new-task sheet with its type, dates and project.
            Box(
                Modifier
                    .testTag("tasks-add")
                    .clickable {
                        if (state.title.isBlank()) return@clickable state.newTask()
                        val action = createTaskAction(state.title.trim(), state)
                        model.taskAction(action) { state.saved(action) }
                        state.title = ""
                    }
                    .padding(10.dp),
            ) { Symbol("add_task", 22, palette.primary) }
        }
        model.tasksIssue?.let { issue -> InlineNotice(body = issue, tone = NoticeTone.Attention, modifier = Modifier.padding(horizontal = 16.dp)) }
        // The opened task's link picker: notes and the other tasks whose title holds the query.
        val linking = shown.firstOrNull { it.id == state.opened }?.takeIf { state.sheet == "link" }
        if (linking != null) {
            LibraryInput(value = state.linkQuery, onValueChange = { state.linkQuery = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, placeholder = et("Vincular con…", "Link to…"))
            val targets = (model.notes.filterNot { it.archived }.map { EntityLink("note", it.id, it.title) } +
                model.tasks.filter { it.id != linking.id }.map { EntityLink("task", it.id, it.title) })
                .filter { it.title.contains(state.linkQuery.trim(), ignoreCase = true) }
            val row = LinkPickerRowContent(targets, { model.taskAction(it) }, linking) { state.sheet = ""; state.linkQuery = "" }
            LazyColumn(Modifier.fillMaxSize()) { items(targets.size) { row(this, it) } }
        } else if (state.view == 2) TaskCalendar(shown, state, { model.taskAction(it) }, now)
        else LazyColumn(Modifier.fillMaxSize()) {
            TASK_DUE_GROUPS.forEach { group ->
                val inGroup = shown.filter { taskDueGroup(it, now) == group }
                if (inGroup.isNotEmpty()) {
                    item(key = "group:${group.name}") {
                        NText(if (english) group.en else group.es, 13, palette.sec, FontWeight.Medium, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
                    }
                    items(inGroup, key = { "task:${it.id}" }) { task ->
                        Column {
                            TaskRowView(task, state, { model.taskAction(it) }, now, relatedLinks = links[task.id].orEmpty())
                            if (state.opened == task.id) OpenedTaskProperties(task)
                        }
                    }
                }
            }
        }
    }
    when (state.sheet) {
        "create" -> TaskCreateSheet(model, state)
        "search" -> TaskSearchSheet(model, state)
        "project" -> TaskProjectSheet(model, state)
        "panel" -> TasksPanel(model, state)
    }
}

/**
 * One task: its check, title, due date, tracked time and what it is linked to; tapping the title
 * opens it and the check sends a check action through [action]. The opened task shows a timer
 * button that starts or stops its time session and a link button that opens its link picker.
 */
@Composable
fun TaskRowView(
    task: TaskItem,
    state: TasksState,
    action: (TaskAction) -> Unit,
    now: Long,
    modifier: Modifier = Modifier,
    relatedLinks: List<EntityLink> = emptyList(),
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .clickable { state.opened = task.id }
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("task-${task.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.clickable { action(TaskAction("check", setOf(task.id))) }) {
            Symbol(if (task.completedAt != null) "check_circle" else "radio_button_unchecked", 22, palette.primary)
        }
        Column(Modifier.weight(1f)) {
            NText(task.title, 15, palette.text, maxLines = 2)
            task.dueAt?.let { NText(taskDateInput(it), 12, if (it < now) palette.err else palette.sec) }
            if (taskShowsTime(task)) NText(durationLabel(taskDuration(task, now)), 12, palette.sec)
            taskContextLinks(relatedLinks).takeIf { it.isNotEmpty() }?.let { shown ->
                NText(shown.joinToString(" · ") { it.title.ifBlank { it.type } }, 12, palette.sec, maxLines = 1)
            }
        }
        if (state.opened == task.id) Box(Modifier.clickable { action(TaskAction("timer", setOf(task.id))) }.testTag("task-timer")) {
            Symbol(if (taskSessionRunning(task) != null) "stop_circle" else "play_circle", 20, palette.primary)
        }
        if (state.opened == task.id) Box(Modifier.clickable { state.sheet = "link" }.testTag("task-link")) { Symbol("link", 20, palette.sec) }
    }
}
