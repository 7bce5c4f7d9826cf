/*
 * The capture outbox through a real CaptureUiDatabase under Robolectric: operations come back
 * oldest first, a repeated operation id is idempotent only for the identical command, and an
 * acknowledged operation leaves the pending queue.
 */
package com.alrerix.android.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalCaptureUiStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    private lateinit var db: CaptureUiDatabase
    private lateinit var store: LocalCaptureUiStore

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
        db = CaptureUiDatabase.open(context, scope)
        store = LocalCaptureUiStore(db, "owner-1")
    }

    @After
    fun close() = io {
        db.close()
    }

    @Test
    fun outboxKeepsOrderAndIdempotency() = io {
        val text = "spoken words ".repeat(3_000)
        val ref = store.putText(text)
        assertEquals(text, store.text(ref))
        store.project(CaptureRow("c1", "owner-1", "DICTATION", "Memo", 1L), text)

        val first = store.enqueue("c1", "transcribe", "{\"n\":1}")
        val second = store.enqueue("c1", "deliver", "{\"n\":2}")
        assertEquals(listOf(first, second), store.dao.pending().map { it.id })
        // The same id with the same command is a replay, not a second operation.
        assertEquals(first, store.enqueue("c1", "transcribe", "{\"n\":1}", operationId = first))
        assertEquals(2, store.dao.pending().size)
        try {
            store.enqueue("c1", "transcribe", "{\"n\":9}", operationId = first)
            fail("a reused operation id with another payload was accepted")
        } catch (e: IllegalStateException) {
            assertEquals("idempotency_key_reused", e.message)
        }

        store.acknowledge(first, "{\"ok\":true}")
        assertEquals(listOf(second), store.dao.pending().map { it.id })
        assertEquals("acknowledged", store.dao.operation(first)?.state)
        assertTrue(store.dao.row("c1")?.metadata?.contains(second) == true)
    }

    @Test
    fun aFileLeftAtSchemaVersionEightOpensWithItsRows() = io {
        store.project(CaptureRow("c1", "owner-1", "DICTATION", "Memo", 1L), "kept words")
        db.close()
        // A prior release left the file at the declared schema version 8.
        android.database.sqlite.SQLiteDatabase.openDatabase(
            context.getDatabasePath("capture-ui-${scope.key()}.db").path, null,
            android.database.sqlite.SQLiteDatabase.OPEN_READWRITE,
        ).use { it.version = 8 }
        db = CaptureUiDatabase.open(context, scope)
        store = LocalCaptureUiStore(db, "owner-1")
        assertEquals("kept words", store.text(store.dao.row("c1")?.textRef))
    }
}
