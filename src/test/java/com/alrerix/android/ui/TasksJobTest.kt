/*
 * Runs AppViewModel against StandInBackend with a synchronous test WorkManager. Results are
 * checked through Robolectric shadows of AlarmManager, NotificationManager and the main looper.
 * Actions reach the model through taskAction and their effects appear later, so waitFor idles the
 * main looper and polls until a value shows up. The first test follows a created task from its
 * scheduled reminder alarm to the posted notification. The second gives two tasks remote ids in
 * the local store, links them through TasksScreen, and checks both the queued link command and the
 * row's text.
 */
package com.alrerix.android.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.work.TaskReminderReceiver
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tasks with reminders: a task added with a reminder rings through its alarm; the link picker links tasks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TasksJobTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @Before
    fun signIn() {
        // The test WorkManager has to be set up before anything the model starts can enqueue work;
        // the synchronous executor runs that work as soon as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        backend.signIn(app)
    }

    @After
    fun close() = backend.close()

    /**
     * Each round first runs pending main-looper tasks, so results posted to the main thread are
     * seen. 3000 rounds of 20 ms give up with an error after about a minute.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** The create action the Tasks tab sends. */
    private fun create(model: AppViewModel, title: String, reminder: String = "") = model.taskAction(
        TaskAction(
            "create",
            data = JSONObject().put("title", title).put("taskType", "task").put("projectId", JSONObject.NULL)
                .put("priority", "p4").put("status", "inbox").put("metadata", JSONObject()).put("reminderText", reminder),
        ),
    )

    @Test
    fun aTaskWithAReminderRingsThroughItsAlarm() {
        // Granted before the model starts, so the notification posted at the end of the test is
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val model = AppViewModel(app)
        model.enterTasks()
        // Waits until the model has a notes session, since the tasks store is reached through it.
        waitFor { model.notesSession }
        // Nanoseconds are dropped so the text parses back through parseTaskDate to the exact
        // millisecond the alarm is expected at. Four seconds ahead keeps the time in the future
        // while the task is created.
        val at = LocalDateTime.now().plusSeconds(4).withNano(0).toString()
        create(model, "Call Ana", at)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = waitFor { alarms.scheduledAlarms.firstOrNull() }
        assertEquals(parseTaskDate(at), alarm.triggerAtTime)
        // The alarm's PendingIntent must target TaskReminderReceiver, the receiver that posts the
        // notice once the alarm is fired.
        assertEquals(TaskReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // The tab's list follows the store on the main looper, and may come after the alarm.
        waitFor { model.tasks.any { it.title == "Call Ana" }.takeIf { it } }
        // Once the reminder is due the alarm goes off, and the receiver posts the notice.
        waitFor { (System.currentTimeMillis() > alarm.triggerAtTime).takeIf { it } }
        // fireAlarm delivers the alarm's intent at once. The wait above only makes sure the
        // reminder time has really passed first.
        alarms.fireAlarm(alarm)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notice = waitFor { notices.allNotifications.firstOrNull() }
        assertEquals("Call Ana", notice.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun theOpenedTaskIsLinkedThroughThePicker() {
        val model = AppViewModel(app)
        create(model, "Call Ana")
        create(model, "Buy milk")
        // Takes a snapshot once both tasks exist, so the ids used below stay fixed.
        val tasks = waitFor { model.tasks.toList().takeIf { it.size == 2 } }
        // Linking needs both ends synced: they get the remote ids a sync would give.
        val session = waitFor { model.notesSession }
        // The DAO calls run on the IO dispatcher, and runBlocking makes the test wait for them.
        runBlocking(Dispatchers.IO) {
            val store = LocalTasksStore(session.store)
            // Each task gets the remoteId "r-" plus its title, which is what the link command's
            // entity id is built from below.
            tasks.forEach { store.dao.putTask(store.dao.task(it.id)!!.copy(remoteId = "r-" + it.title)) }
        }
        rule.setContent { AlrerixTheme { TasksScreen(model, TasksState(), {}, {}, {}, {}) } }
        rule.onNodeWithText("Call Ana").performClick()
        rule.onNodeWithTag("task-link").performClick()
        rule.onNodeWithText("Buy milk").performClick()
        // Polls the pending queue until a linkEntities command has been queued by the picker.
        val link = waitFor { runBlocking(Dispatchers.IO) { session.store.dao.pending().firstOrNull { it.command == "linkEntities" } } }
        // The id joins both ends as task:remoteId with a bar, and Buy milk comes first even though
        // Call Ana was the task opened.
        assertEquals("task:r-Buy milk|task:r-Call Ana", link.entityId)
        // The picker has closed, and the task's row shows what it is linked to once its links are read again.
        val row = "task-" + tasks.single { it.title == "Call Ana" }.id
        // Waits up to a minute for one node that carries the row's tag and also holds the linked
        // title.
        rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag(row) and hasText("Buy milk")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(row).assertTextContains("Buy milk")
    }
}
