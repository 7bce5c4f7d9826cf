/*
 * Handles task reminder broadcasts. It first checks that the alarm belongs to the signed-in
 * account. It then applies the fire, snooze or complete action carried in the intent, rebuilds
 * every alarm through TaskReminders.reconcile and schedules task sync. The work runs in a
 * background coroutine while goAsync keeps the broadcast open.
 */
package com.alrerix.android.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.flows.tr
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.launch

class TaskReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every exit of the coroutine body, including the early returns inside the try, passes
        // through the finally block that calls finish.
        val pending = goAsync()
        BackgroundWork.scope(context.applicationContext, "task-reminders") {
            tr("No se pudo programar un recordatorio de tarea.", "A task reminder could not be scheduled.")
        }.launch {
            try {
                val account = NotesRepository.account(context) ?: return@launch
                // Intents without a scope extra skip this check, while an alarm tagged with
                // another account's key is ignored.
                if (intent.hasExtra("scope") && account.key() != intent.getStringExtra("scope")) return@launch
                val session = NotesRepository.session(context)
                val store = LocalTasksStore(session.store)
                intent.getStringExtra("task")?.let { TaskReminders.handleAction(context, store, account.key(), it, intent.action.orEmpty()) }
                // Reconcile runs even without a task extra, so any broadcast here also refreshes
                // the schedule.
                TaskReminders.reconcile(context, store)
                TasksSyncWorker.schedule(context)
            } catch (error: Exception) {
                Log.e("TaskReminders", "Cannot deliver or reschedule task reminder", error)
                // Nested so that a failure while recording the error is logged instead of escaping
                // the coroutine.
                try {
                    NotesRepository.session(context).store.recordState("tasksError", "reminder_error")
                } catch (stateError: Exception) {
                    Log.e("TaskReminders", "Cannot record reminder error", stateError)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
