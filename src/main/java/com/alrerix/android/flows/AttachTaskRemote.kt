/*
 * Returns the remote id of a locally stored task, or null when the task is absent or unsynced.
 */
package com.alrerix.android.flows

import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository

suspend fun attachTaskRemote(model: FlowsViewModel, taskId: String): String? {
    val store = NotesRepository.session(model.ctx).store
    val local = LocalTasksStore(store)
    val task = local.dao.task(taskId)
    return task?.remoteId
}
