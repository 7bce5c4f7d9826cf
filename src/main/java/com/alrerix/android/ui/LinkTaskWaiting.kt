/*
 * Turns a task link into a queued relation between remote ids, returning true instead whenever the
 * task or target has no remote id yet.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.queueEntityRelation
import com.alrerix.android.net.NotesRepository

/** Queues a task relation; returns true while the task or its target has no remote id yet. */
internal fun AppViewModel.linkTaskWaiting(
    session: NotesRepository.Session,
    taskId: String,
    picked: Boolean,
    type: String,
    targetId: String,
    add: Boolean,
): Boolean {
    val store = LocalTasksStore(session.store)
    val task = store.dao.task(taskId) ?: return true
    val sourceRemote = task.remoteId ?: return true
    // Unpicked targets and notes pass targetId as is; a task target needs its remote id, and any
    // other type is looked up as a flow card.
    val targetRemote = if (!picked || type == "note") targetId
    else if (type == "task") store.dao.task(targetId)?.remoteId
    else FlowsRepository.session(ctx).store.dao.row("card", targetId)?.remoteId
    if (targetRemote == null) return true
    session.store.queueEntityRelation("task", sourceRemote, type, targetRemote, add)
    return false
}
