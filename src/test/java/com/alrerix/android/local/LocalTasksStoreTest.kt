/*
 * Task reminders through LocalTasksStore: an enabled reminder is shared upstream and due on this
 * device, a disabled one keeps only this device's time and is not due, and every change queues
 * behind the task's earlier work.
 */
package com.alrerix.android.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalTasksStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    private lateinit var db: NotesDatabase
    private lateinit var tasks: LocalTasksStore

    /** Room refuses the main thread, as the app does, so the store work runs on a worker thread. */
    private fun io(block: () -> Unit): Unit = Executors.newSingleThreadExecutor().let { pool ->
        try {
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } finally {
            pool.shutdown()
        }
    }

    @Before
    fun open() = io {
        db = NotesDatabase.open(context, scope)
        tasks = LocalTasksStore(LocalNotesStore(db, scope), now = { 1_000L })
    }

    @After
    fun close() = io {
        db.close()
    }

    @Test
    fun reminderIsSharedWhenOnAndKeptOnlyHereWhenOff() = io {
        val row = tasks.create(JSONObject().put("title", "  Call the bank ").put("body", "ask about fees"))
        val created = tasks.task(requireNotNull(tasks.dao.task(row.id)))
        assertEquals("Call the bank", created.title)
        assertEquals("ask about fees", created.body)
        assertNull(created.reminderDueAt)

        tasks.reminder(row.id, 50_000L, true)
        val on = tasks.task(requireNotNull(tasks.dao.task(row.id)))
        assertTrue(on.reminderEnabled)
        assertEquals(50_000L, on.reminderDueAt)
        val shared = tasks.notes.dao.pending().last { it.entityId == row.id }
        assertEquals("reminder", shared.command)
        assertEquals(50_000L, JSONObject(shared.payload).getLong("remindAt"))

        tasks.reminder(row.id, 50_000L, false)
        val off = tasks.task(requireNotNull(tasks.dao.task(row.id)))
        assertFalse(off.reminderEnabled)
        assertNull(off.reminderDueAt)
        assertEquals(50_000L, off.reminderAt)
        val cleared = tasks.notes.dao.pending().last { it.entityId == row.id }
        assertTrue(JSONObject(cleared.payload).isNull("remindAt"))
        // Each change waits for the one before it.
        assertEquals(listOf(shared.operationId), JSONArray(cleared.dependsOn).let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("pending", requireNotNull(tasks.dao.task(row.id)).syncStatus)
    }
}
