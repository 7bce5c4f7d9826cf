/*
 * Exercises TaskReminders against a real task store and Robolectric's notification and alarm
 * shadows. The test saves a session whose token body is base64url JSON claims and builds a
 * LocalTasksStore over that account's database. It creates two tasks of different types with
 * past-due reminders and calls reconcile to post notices. It then checks four things: a cleared
 * notice is not posted again, handleAction refuses a wrong account key and a complete on the vice
 * task, and a snooze sets a new due time that reconcile schedules as an alarm. All store work runs
 * inside one worker-thread submission.
 */
package com.alrerix.android.work

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.NotesDatabase
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.NotesRepository
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Reminder notices: a due reminder shows once, snoozes an hour, and a vice is never completed from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskRemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aDueReminderShowsOnceSnoozesAnHourAndAViceIsNotCompletedFromIt() {
        val claims = """{"sub":"reminders","iss":"https://issuer.test"}"""
        // The token's middle part is the claims JSON, base64url-encoded without padding, between
        // placeholder header and signature parts. NotesRepository.account relies on this saved
        // session to find an account.
        AuthStore.saveSession(app, "h.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())}.s", "r")
        // Notifications are granted so that the notices reconcile posts show up in the shadow
        // manager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Room refuses the main thread, as in the app.
        val pool = Executors.newSingleThreadExecutor()
        try { pool.submit(Callable {
            val scope = NotesRepository.account(app)!!
            val store = LocalTasksStore(LocalNotesStore(NotesDatabase.open(app, scope), scope))
            fun add(title: String, type: String) = store.create(JSONObject().put("title", title).put("body", "").put("taskType", type)).id
                .also { store.reminder(it, System.currentTimeMillis() - 60_000, true) }
            val call = add("Call Ana", "task")
            val vice = add("Smoke", "vice")
            TaskReminders.reconcile(app, store)
            // Maps each notice's title to its number of actions.
            val shown = shadowOf(manager).allNotifications.associate { it.extras.getString(Notification.EXTRA_TITLE) to it.actions.size }
            // Complete, snooze and open; a vice gets no complete button.
            assertEquals(mapOf("Call Ana" to 3, "Smoke" to 2), shown)
            manager.cancelAll()
            // After the notices are cleared, a second reconcile posts nothing, so a due reminder
            // is shown only once.
            TaskReminders.reconcile(app, store)
            assertEquals(0, shadowOf(manager).allNotifications.size)

            // The key comes from the account scope; handleAction compares the key it is given
            // against the store's account.
            val key = scope.key()
            // A key from another account is refused, so the snooze does nothing and returns false.
            assertFalse(TaskReminders.handleAction(app, store, "another-account", call, "snooze"))
            // Completing the vice from its notice returns false, and the next line confirms the
            // task is still not done.
            assertFalse(TaskReminders.handleAction(app, store, key, vice, "complete"))
            assertFalse(store.task(store.dao.task(vice)!!).done)
            assertTrue(TaskReminders.handleAction(app, store, key, call, "snooze"))
            val due = store.task(store.dao.task(call)!!).reminderDueAt!!
            // The snooze moves the due time about an hour ahead. 3_600_000 ms is one hour, and the
            // 3_000_000 floor allows for time passing during the test.
            assertTrue(due - System.currentTimeMillis() in 3_000_000..3_600_000)
            TaskReminders.reconcile(app, store)
            // Reconcile schedules exactly one alarm, and it fires at the snoozed due time.
            assertEquals(listOf(due), shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtTime })
        }).get() } catch (e: ExecutionException) { throw e.cause ?: e } finally { pool.shutdown() }
    }
}
