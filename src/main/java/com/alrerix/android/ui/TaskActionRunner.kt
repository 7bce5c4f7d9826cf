/*
 * Applies one user-requested task or project action to the local task store of a session. It is
 * serialized through `taskMutex` and dispatched on the action's kind string. Most kinds call one
 * `LocalTasksStore` method per selected id. Multi-step writes are grouped in `store.db.durable` so
 * their steps land together. Cut and copy keep the selection in the sync state `taskClipboard` for
 * a later paste. After any kind, including unrecognized ones, reminders are reconciled and a sync
 * is scheduled, but only if the session's store still belongs to the signed-in account.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.stringOrNull
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.TaskReminders
import com.alrerix.android.work.TasksSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.runTaskAction(
    session: NotesRepository.Session,
    ownedSession: NotesRepository.Session?,
    generation: Long,
    action: TaskAction,
) {
    // Holding the mutex for the whole action keeps each read-then-write sequence, and the final
    // reconcile, from interleaving with another action.
    taskMutex.withLock {
        val store = LocalTasksStore(session.store)
        // Without an owned session the shared store must still belong to the current account.
        if (ownedSession == null && (generation != noteGeneration || NotesRepository.account(ctx) != store.scope)) {
            // The check runs before any write, so a mismatched account leaves the store untouched.
            throw IllegalStateException("account_mismatch")
        }
        when (action.kind) {
            "newProject" -> store.createProject(action.data.getString("title"))
            "renameProject" -> action.ids.forEach { projectId ->
                store.updateProject(projectId, JSONObject().put("name", action.data.getString("title")))
            }
            "pinProject" -> action.ids.forEach { store.pinProject(it) }
            "archive" -> action.ids.forEach { store.archive(it, true) }
            "restore" -> action.ids.forEach { store.archive(it, false) }
            "duplicate" -> action.ids.forEach { id ->
                store.duplicate(id, store.task(requireNotNull(store.dao.task(id))).projectId)
            }
            "keepCopy" -> action.ids.forEach { id ->
                store.db.durable {
                    // The original task's project is read first, so the copy lands beside it.
                    val projectId = store.task(requireNotNull(store.dao.task(id))).projectId
                    store.duplicate(id, projectId)
                    // Every pending operation for this task is marked resolved locally, which
                    // keeps the server-rejected edit preserved only in the copy.
                    session.store.dao.pending().filter { it.entityType == "task" && it.entityId == id }.forEach {
                        session.store.dao.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally"))
                    }
                    // The row is re-read after duplication. Its base is set to its current
                    // sequence and its conflict is cleared, so the original no longer shows as
                    // conflicted.
                    val row = requireNotNull(store.dao.task(id))
                    store.dao.putTask(row.copy(acknowledgedSequence = row.sequence, syncStatus = "saved_local"))
                }
            }
            "cut", "copy" -> session.store.recordState("taskClipboard", JSONObject().put("cut", action.kind == "cut").put("ids", JSONArray(action.ids.toList())).toString())
            "paste" -> store.db.durable {
                // Paste throws if no cut or copy was ever recorded.
                JSONObject(requireNotNull(session.store.dao.syncState("taskClipboard")).value).let { clipboard ->
                    val ids = clipboard.getJSONArray("ids")
                    repeat(ids.length()) { index ->
                        val originId = ids.getString(index)
                        // A cut moves the existing task by changing its project. A copy duplicates
                        // it, with a null project when `projectId` is absent or JSON null.
                        if (clipboard.optBoolean("cut")) store.update(originId, JSONObject().put("projectId", action.data.get("projectId")))
                        else store.duplicate(originId, stringOrNull(action.data, "projectId"))
                    }
                    // Clearing after a cut paste means cut tasks are moved only once. Copied ids
                    // stay available for repeated pastes.
                    if (clipboard.optBoolean("cut")) session.store.recordState("taskClipboard", "{}")
                }
            }
            "export" -> {
                // Ids whose rows are gone are skipped. For example, a done task "Buy" with body
                // "milk" becomes "- [x] Buy\nmilk", and tasks are separated by a blank line.
                val text = action.ids.mapNotNull { id -> store.dao.task(id)?.let { store.task(it) } }
                    .joinToString("\n\n") { task -> "- [${if (task.done) "x" else " "}] ${task.title}\n${task.body}" }
                // A title is used only when exactly one id was selected; otherwise it is empty.
                val title = action.ids.singleOrNull()?.let { store.dao.task(it)?.let { row -> store.task(row).title } } ?: ""
                // The export UI is shown on the main thread while the mutex is still held.
                withContext(Dispatchers.Main) { prepareTaskExport(title, text) }
            }
            "create" -> {
                val data = action.data
                // An unparseable or empty date gives null, which is stored as JSON null for
                // `dueAt` and means no reminder is set.
                val dueAt = parseTaskDate(data.optString("dueText"))
                val reminderAt = parseTaskDate(data.optString("reminderText"))
                val startedAt = parseTaskDate(data.optString("starts"))
                val task = JSONObject()
                    .put("title", data.getString("title"))
                    .put("body", "")
                    .put("taskType", data.getString("taskType"))
                    .put("projectId", data.get("projectId"))
                    .put("dueAt", dueAt ?: JSONObject.NULL)
                    .put("priority", data.getString("priority"))
                    .put("status", data.getString("status"))
                // `getJSONObject` returns the nested object itself, so this also mutates
                // `action.data`. `startedAt` defaults to the current time.
                val metadata = data.getJSONObject("metadata").put(
                    "startedAt",
                    startedAt ?: System.currentTimeMillis(),
                )
                // Project tracking defaults fill missing keys; the project's hourly rate always wins.
                stringOrNull(data, "projectId")?.let { projectId ->
                    val row = requireNotNull(store.dao.project(projectId))
                    // With tracking {hourlyRate: 50, billable: true} and metadata {hourlyRate:
                    // 30}, the result is hourlyRate 50 and billable true. A missing project row
                    // throws.
                    JSONObject(row.json).optJSONObject("tracking")?.let { settings ->
                        for (key in settings.keys()) if (!metadata.has(key) || key == "hourlyRate") metadata.put(key, settings.get(key))
                    }
                }
                task.put("metadata", metadata)
                // Creation and its reminder are written together. The reminder needs the id
                // assigned by `create`.
                store.db.durable {
                    val created = store.create(task)
                    if (reminderAt != null) store.reminder(created.id, reminderAt, true)
                }
            }
            "check" -> action.ids.forEach { id ->
                store.check(id)
                // The row is re-read after `check` so `done` reflects the toggled state.
                val task = store.task(requireNotNull(store.dao.task(id)))
                val settings = task.projectId?.let { store.dao.project(it)?.let { row -> JSONObject(row.json).optJSONObject("tracking") } }
                // The notice is raised only when a task becomes done in a project with
                // `remindOnComplete` and no tracked time.
                if (task.done && settings?.optBoolean("remindOnComplete") == true && taskDuration(task, System.currentTimeMillis()) == 0L) {
                    store.notes.recordState("tasksNotice", TT.RemindTime.es)
                }
            }
            "timer" -> action.ids.forEach { id -> store.timer(id) }
            "pin" -> action.ids.forEach { id -> store.pinTask(id) }
            "snooze" -> action.ids.forEach { id ->
                val task = store.task(requireNotNull(store.dao.task(id)))
                // Snoozing counts from the later of the due time and now. An overdue task snoozed
                // 2 hours becomes due at now + 7,200,000 ms, and an absent due date counts from
                // now.
                store.update(id, JSONObject().put("dueAt", maxOf(task.dueAt ?: 0L, System.currentTimeMillis()) + action.data.getInt("hours") * 3_600_000L))
            }
            "reminder" -> action.ids.forEach { id ->
                val at = action.data.optLong("at")
                // A missing `at` reads as 0.
                store.reminder(id, at, action.data.getBoolean("enabled"))
            }
            "meta" -> action.ids.forEach { id -> store.metadata(id, { m -> action.data.keys().forEach { key -> m.put(key, action.data.get(key)) } }) }
            "patch" -> action.ids.forEach { id -> store.update(id, action.data) }
            "complete" -> action.ids.forEach { id -> store.update(id, JSONObject().put("status", "completed")) }
            "undo" -> if (action.data.optBoolean("order")) store.undoOrder() else action.ids.forEach { id ->
                val row = requireNotNull(store.dao.task(id))
                // An archived task is undone by unarchiving it; any other task is restored from
                // its saved snapshot.
                if (row.archived) store.archive(id, false)
                else {
                    // Ids without a `taskUndo` snapshot are skipped silently.
                    val previous = session.store.dao.syncState("taskUndo:$id") ?: return@forEach
                    val value = JSONObject(previous.value)
                    // The body is first loaded through `bodyRef`. A `body` key in the snapshot
                    // then overrides it in the loop below.
                    val patch = JSONObject().put("body", store.notes.body(value.getString("bodyRef")))
                    listOf("status", "title", "body", "taskType", "priority", "projectId", "dueAt", "metadata").forEach { key ->
                        if (value.has(key)) patch.put(key, value.get(key))
                    }
                    store.update(id, patch)
                }
            }
            "retry" -> {
                // The notes layer is woken before the sync job is queued.
                store.notes.wakeOffline()
                TasksSyncWorker.schedule(ctx)
            }
            "renameTask" -> action.ids.forEach { id ->
                store.update(id, JSONObject().put("title", action.data.getString("title")))
            }
            "projectConfig" -> action.ids.forEach { store.updateProject(it, action.data) }
            "reorderProject" -> action.ids.forEach { store.reorderProject(it, action.data.getInt("direction")) }
            "restoreProject" -> action.ids.forEach { store.restoreProject(it) }
            "deleteProject" -> action.ids.forEach { store.deleteProject(it) }
            "move" -> action.ids.forEach { id ->
                check(store.task(requireNotNull(store.dao.task(id))).leadId == null)
                // The check above throws for any task with a `leadId`. Ids processed earlier in
                // the list stay moved.
                store.update(id, JSONObject().put("projectId", action.data.get("projectId")))
            }
            "projectLink" -> {
                val project = store.dao.project(action.ids.first())
                // The remote id is preferred so the link resolves on other devices; the local id
                // is the fallback.
                val reference = project?.remoteId ?: action.ids.first()
                ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("Alrerix", "alrerix://ref/v1/task-project/$reference"))
            }
            "reorderTask" -> action.ids.forEach { id ->
                store.reorderTask(id, action.data.getInt("direction"), action.data.optString("selection", "__all__"))
            }
            "projectsUseExisting" -> store.createAmbiguousProjectsAsNew(true)
            "projectsAsNew" -> store.createAmbiguousProjectsAsNew()
            "permissionsDismiss" -> TaskReminders.dismissSuggestion(store)
            "link" -> {
                val task = store.dao.task(action.ids.first())
                // The same link scheme as for projects, using the `task` path.
                val reference = task?.remoteId ?: action.ids.first()
                ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("Alrerix", "alrerix://ref/v1/task/$reference"))
            }
            "field" -> action.ids.forEach { id ->
                val value = action.data.getString("value")
                // An unrecognized field name changes nothing.
                when (action.data.getString("field")) {
                    "due" -> store.update(id, JSONObject().put("dueAt", parseTaskDate(value) ?: JSONObject.NULL))
                    "reminder" -> parseTaskDate(value).let { store.reminder(id, it, it != null) }
                    "assignee" -> store.metadata(id, { it.put("assignee", value) })
                    "rate" -> {
                        // Non-numeric or negative rates throw before any metadata is written.
                        val rate = requireNotNull(value.toDoubleOrNull())
                        require(rate >= 0.0)
                        store.metadata(id, { it.put("hourlyRate", rate) })
                    }
                    "tags" -> store.metadata(id, { it.put("tags", JSONArray(value.split(',').map(String::trim).filter(String::isNotBlank))) })
                }
            }
            "purge" -> action.ids.forEach { store.purge(it) }
            // A target picked in the link picker is linked through the view model's own link path.
            "linkAdd" -> linkTask(action.ids.first(), action.data.getString("type"), action.data.getString("id"), true)
        }
        // If the account changed during the action, reminders and sync are left alone for this
        // store.
        if (NotesRepository.account(ctx) == session.store.scope) {
            // Body-only edits skip reminder reconciliation and sync with a longer delay.
            val bodySave = action.kind == "patch" && action.data.keys().asSequence().toSet() - "_baseBody" == setOf("body")
            // The bodySave check above also ignores `_baseBody`, so a patch of {body, _baseBody}
            // counts as a body-only save.
            try {
                // Body-only edits cannot change due or reminder times, so reconciliation is
                // skipped for them.
                if (!bodySave) TaskReminders.reconcile(ctx, store)
                // The 1,500 ms delay for body saves lets rapid typing coalesce into fewer syncs
                // than the 300 ms default would.
                TasksSyncWorker.schedule(ctx, debounceMillis = if (bodySave) 1_500L else 300L)
            } catch (exception: Exception) {
                // The data is already saved at this point, so failures are only logged and
                // recorded as `tasksError` rather than thrown.
                Log.e("Tasks", "Reminder scheduling failed after durable save", exception)
                store.notes.recordState("tasksError", "reminder_error")
            }
        }
    }
}
