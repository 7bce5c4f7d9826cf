/*
 * Settles a task's pending purge as done in the local tasks store, then schedules the tasks sync
 * worker.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.TasksSyncWorker

/** Confirmed task purge: settle it locally, then schedule a tasks sync. */
internal suspend fun purgeAndSchedule(context: Context, entry: TrashEntry) {
    // Unlike a restore, retry is true here.
    LocalTasksStore(NotesRepository.session(context).store).settlePurge(entry.id, retry = true)
    TasksSyncWorker.schedule(context)
}
