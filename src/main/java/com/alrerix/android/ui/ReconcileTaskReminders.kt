/*
 * Rebuilds the scheduled task reminders from the tasks in the session's local store, using the
 * view model's context.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.TaskReminders

suspend fun reconcileTaskReminders(model: AppViewModel, session: NotesRepository.Session) {
    TaskReminders.reconcile(model.ctx, LocalTasksStore(session.store))
}
