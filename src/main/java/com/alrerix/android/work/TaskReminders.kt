/*
 * Schedules, shows and acts on task reminder notifications. In reconcile, every alarm recorded in
 * preferences is cancelled, alarms for the signed-in account's active reminders are set again,
 * reminders already due are shown, and the permission suggestion flags are updated. A fired alarm
 * reaches TaskReminderReceiver, which calls handleAction and then reconcile again. Alarms,
 * notifications and fired markers are all keyed by account key plus task id, and the fired marker
 * keeps one due time from being shown twice.
 */
package com.alrerix.android.work

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.alrerix.android.MainActivity
import com.alrerix.android.R
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TaskItem
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.GuidedPermissions
import com.alrerix.android.system.AppReturn
import org.json.JSONArray
import org.json.JSONObject

object TaskReminders {
    private const val CHANNEL = "task-reminders"
    /**
     * How long a server fired stamp counts as recent: 24 × 60 × 60 × 1,000 = 86,400,000 ms, one
     * day.
     */
    const val SERVER_FIRED_FRESH_MS = 24L * 60L * 60L * 1_000L
    private fun preferences(context: Context) =
        context.getSharedPreferences("task-reminders", Context.MODE_PRIVATE)

    fun exactAllowed(context: Context) =
        GuidedPermissions(context).granted(GuidedPermission.EXACT_ALARMS)

    fun notificationsAllowed(context: Context) =
        GuidedPermissions(context).granted(GuidedPermission.NOTIFICATIONS)

    /**
     * Scope, id and action sit in the data URI, so these intents are not equal for PendingIntent
     * matching even though all use request code 0, and each task and action gets its own
     * PendingIntent.
     */
    private fun intent(context: Context, scope: String, id: String, action: String) =
        Intent(context, TaskReminderReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("alrerix-reminder://$scope/$id/$action"))
            .putExtra("scope", scope)
            .putExtra("task", id)

    /**
     * Rebuilding the same PendingIntent for a scope and id is how an earlier alarm is found again
     * and cancelled.
     */
    private fun alarm(context: Context, scope: String, id: String) =
        PendingIntent.getBroadcast(
            context, 0, intent(context, scope, id, "fire"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Synchronized so overlapping passes cannot interleave reading and rewriting the scheduled
     * list.
     */
    @Synchronized
    fun reconcile(context: Context, store: LocalTasksStore? = null) {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val prefs = preferences(context)
        // This is the list saved by the previous pass, and every alarm in it is cancelled first,
        // so alarms whose tasks are gone or belong to another account are dropped.
        val old = JSONArray(prefs.getString("scheduled", "[]"))
        for (index in 0 until old.length()) {
            val entry = old.getJSONObject(index)
            val scope = entry.getString("scope")
            val id = entry.getString("id")
            alarms.cancel(alarm(context, scope, id))
            // The task is looked up only when a store for the signed-in account is given and the
            // entry has the same scope. Otherwise live is null and the notification is cancelled
            // too, so a call with no store clears every recorded alarm and notification and saves
            // an empty list.
            val live = store?.takeIf { NotesRepository.account(context) == it.scope && it.scope.key() == entry.getString("scope") }
                ?.dao?.task(entry.getString("id"))?.let(store::task)
            if (live == null || live.archived || live.done || live.reminderDueAt == null) {
                context.getSystemService(NotificationManager::class.java)!!
                    .cancel(entry.getString("scope").plus(":").plus(entry.getString("id")).hashCode())
            }
        }
        val replacement = JSONArray()
        if (store != null && NotesRepository.account(context) == store.scope) {
            val scope = store.scope.key()
            var visible = 0
            store.dao.tasks().forEach { row ->
                val task = store.task(row)
                if (task.archived || task.done) return@forEach
                val reminder = task.reminderDueAt ?: return@forEach
                // Each active task with a reminder is recorded even when notifications are
                // blocked, so the required flag can see it and the next pass can cancel it.
                replacement.put(JSONObject().put("scope", scope).put("id", task.id))
                if (reminder > System.currentTimeMillis()) visible++
                if (!notificationsAllowed(context)) return@forEach
                if (reminder > System.currentTimeMillis()) {
                    if (exactAllowed(context)) {
                        alarms.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, reminder, alarm(context, scope, task.id),
                        )
                    } else {
                        alarms.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, reminder, alarm(context, scope, task.id),
                        )
                    }
                } else if (prefs.getLong("fired:$scope:${task.id}", 0L) != reminder && !stale(task)) {
                    notify(context, scope, task)
                }
            }
            val dismissed = store.notes.dao.syncState("tasksReminderPermission")?.value == "dismissed" ||
                store.notes.dao.syncState("tasksReminderSuggestionClosed")?.value == "1"
            // For example, two reminders with notifications blocked after a dismissal give closed
            // "1" and permission "required". With notifications allowed, future reminders, no
            // exact alarms and no dismissal, the result is "suggested".
            val required = replacement.length() > 0 && !notificationsAllowed(context)
            keep(store, "tasksReminderSuggestionClosed", if (required && dismissed) "1" else "")
            keep(
                store, "tasksReminderPermission",
                if (required) "required"
                else if (dismissed) "dismissed"
                else if (visible > 0 && !exactAllowed(context)) "suggested" else "",
            )
        }
        // The check throws when the commit fails, so the caller sees the failure.
        check(prefs.edit().putString("scheduled", replacement.toString()).commit())
    }

    /**
     * Writes only on change, and a missing state counts as an empty string, so clearing an unset
     * key writes nothing.
     */
    private fun keep(store: LocalTasksStore, key: String, value: String) {
        if ((store.notes.dao.syncState(key)?.value ?: "") != value) store.notes.recordState(key, value)
    }

    /**
     * A reminder is stale when it is switched off and its fired stamp is more than a day old, and
     * such a past reminder is not shown.
     */
    private fun stale(task: TaskItem, now: Long = System.currentTimeMillis()) =
        !task.reminderEnabled && task.reminderFiredAt != null &&
            now - task.reminderFiredAt > SERVER_FIRED_FRESH_MS

    fun dismissSuggestion(store: LocalTasksStore) {
        store.notes.recordState("tasksReminderPermission", "dismissed")
    }

    /**
     * Returns true when the action was taken. It refuses when the store or scope is not the
     * signed-in account's, the task is missing, archived or done, a vice task is asked to
     * complete, a fire has no reminder, or the action is unknown. Snooze moves the reminder to now
     * plus 3,600,000 ms, one hour.
     */
    fun handleAction(context: Context, store: LocalTasksStore, scope: String, id: String, action: String): Boolean {
        if (NotesRepository.account(context) != store.scope || scope != store.scope.key()) return false
        val task = store.dao.task(id)?.let(store::task)?.takeIf { !it.archived && !it.done } ?: return false
        when (action) {
            "snooze" -> store.reminder(id, System.currentTimeMillis() + 3_600_000L, true)
            "complete" -> {
                if (task.taskType == "vice") return false
                store.check(id)
            }
            "fire" -> {
                if (task.reminderDueAt == null) return false
                notify(context, scope, task)
            }
            else -> return false
        }
        // Fire leaves its notification showing; snooze and complete dealt with the reminder, so
        // its notification goes.
        if (action != "fire") {
            context.getSystemService(NotificationManager::class.java)!!
                .cancel("$scope:$id".hashCode())
        }
        return true
    }

    fun notify(context: Context, scope: String, task: TaskItem) {
        // A missing due time maps to Long.MAX_VALUE and so is never due, which also means
        // reminderDueAt is set by the time requireNotNull runs below.
        if ((task.reminderDueAt ?: Long.MAX_VALUE) > System.currentTimeMillis()) return
        if (NotesRepository.account(context)?.key() != scope || !notificationsAllowed(context)) return
        if (task.archived || task.done) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Repeated calls with the same channel id update the existing channel rather than adding
        // another.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, context.getString(R.string.tasks_reminder),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // Tapping the reminder opens the task itself, through AppReturn.
        val open = PendingIntent.getActivity(
            context, 0,
            AppReturn.into(
                Intent(context, MainActivity::class.java)
                    .setData(Uri.parse("alrerix://ref/v1/task/${task.id}"))
                    .putExtra("taskScope", scope),
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.brand_symbol)
            .setSubText(context.getString(R.string.tasks_reminder))
            .setContentTitle(task.title)
            .setContentText(reminderText(context, task))
            .setContentIntent(open)
            .setAutoCancel(true)
            .apply {
                // Vice tasks get no complete button, in line with handleAction refusing to
                // complete them.
                if (task.taskType != "vice") addAction(
                    0, context.getString(R.string.tasks_complete),
                    notifyAction(context, scope, task, "complete"),
                )
            }
            .addAction(
                0, context.getString(R.string.tasks_snooze_hour),
                notifyAction(context, scope, task, "snooze"),
            )
            .addAction(0, context.getString(R.string.tasks_open), open)
            .build()
        // The same scope:id hash is what reconcile and handleAction use to cancel this
        // notification.
        manager.notify("$scope:${task.id}".hashCode(), notification)
        // The marker stores which due time was shown, and reconcile compares against it before
        // notifying again.
        check(
            preferences(context).edit()
                .putLong("fired:$scope:${task.id}", requireNotNull(task.reminderDueAt))
                .commit(),
        )
    }

    /**
     * Each button is a broadcast back to TaskReminderReceiver with its own action in the data URI.
     */
    private fun notifyAction(context: Context, scope: String, task: TaskItem, action: String) =
        PendingIntent.getBroadcast(
            context, 0, intent(context, scope, task.id, action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
