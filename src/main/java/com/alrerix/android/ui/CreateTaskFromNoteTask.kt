/*
 * Turns a stored note into a new inbox task that links to the note's remote id, all under
 * taskMutex. The task and any reminder are written in one durable block, and reminders are
 * reconciled afterward.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.TaskRow
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.TaskReminders
import java.time.LocalDate
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun AppViewModel.createTaskFromNoteTask(
    session: NotesRepository.Session,
    noteId: String,
    due: LocalDate?,
    title: String?,
): TaskRow? = taskMutex.withLock {
    val row = requireNotNull(session.store.dao.note(noteId))
    // A note that was never synced has no remote id to link to, so no task is made and null is
    // returned.
    val remoteId = row.remoteId ?: return@withLock null
    if (NotesRepository.account(ctx) != session.store.scope) error("account_mismatch")
    val store = LocalTasksStore(session.store)
    val dueMs = due?.let { parseTaskDate(it.toString()) }
    // Only a due time still in the future gets a reminder. A past or null due date leaves the task
    // without one.
    val reminderMs = dueMs?.takeIf { it > System.currentTimeMillis() }
    val task = store.db.durable {
        val created = store.create(
            JSONObject()
                // Blank or placeholder titles fall back to the localized "Untitled" label
                .put("title", (title?.trim()?.takeIf { it.isNotEmpty() } ?: row.title.trim()).takeIf {
                    it.isNotEmpty() && it != "Untitled"
                } ?: ctx.getString(L.Untitled.res))
                .put("body", "")
                .put("taskType", "task")
                .put("status", "inbox")
                .put("priority", "p4")
                .put("projectId", JSONObject.NULL)
                .put("dueAt", dueMs ?: JSONObject.NULL)
                .put("sourceNoteId", remoteId)
                .put("metadata", JSONObject().put("startedAt", System.currentTimeMillis())))
        reminderMs?.let { store.reminder(created.id, it, true) }
        created
    }
    // Reconciliation runs after the durable block whenever a due date was set, even if that date
    // lay in the past.
    if (dueMs != null) TaskReminders.reconcile(ctx, store)
    task
}
