/*
 * Restores a trashed task: a recorded purge refusal is first settled locally as not purged, then
 * the restore runs on the main dispatcher.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restore a task by applying the `restore` action. */
internal suspend fun restoreTaskEntry(entry: TrashEntry, context: Context, vm: AppViewModel) {
    // Drop the refusal marker before the restore.
    if (entry.refused != null) {
        LocalTasksStore(NotesRepository.session(context).store).settlePurge(entry.id, retry = false)
    }
    withContext(Dispatchers.Main) {
        // The action's id set holds only this entry, so one task is restored.
        vm.taskAction(TaskAction("restore", setOf(entry.id)))
    }
}
