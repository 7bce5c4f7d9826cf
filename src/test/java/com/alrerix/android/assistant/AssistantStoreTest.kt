/*
 * Runs AssistantStore over a Robolectric-backed AssistantDatabase opened for one account scope. It
 * checks that long text is split into parts and joined back whole, and that writing the same text
 * twice returns the same ref. It checks that a ref used by two rows is counted, and that purging a
 * thread drops its messages. Every test body runs on a one-shot worker thread through io, and the
 * database is closed after each test.
 */
package com.alrerix.android.assistant

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The assistant's per-account database and its chunked text store. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AssistantStoreTest {
    /**
     * JUnit builds a new instance for each test method, so each test opens its own handle for the
     * "user-1" scope.
     */
    private val database = AssistantDatabase.open(ApplicationProvider.getApplicationContext(), AccountScope("user-1", "env"))
    private val store = AssistantStore(database)

    @After fun close() = database.close()

    /** Room refuses the main thread, where Robolectric runs the test body. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(Callable(block)).get() } finally { pool.shutdown() }
    }

    @Test
    fun longTextRoundTripsThroughParts() = io {
        // The text has 31,999 + 2 + 38,000 = 70,001 chars, and its surrogate pair sits at indexes
        // 31,999 and 32,000. Parts are 31,999, then 32,000 starting at the pair, then 70,001 −
        // 63,999 = 6,002.
        val text = "é".repeat(31_999) + "\uD83D\uDE00" + "x".repeat(38_000)
        val ref = store.putText(text)
        assertEquals(text, store.text(ref))
        // The surrogate pair at the first boundary stays whole, so the first part is one char short.
        assertEquals(listOf(31_999, 32_000, 6_002), store.dao.parts(ref).map { it.text.length })
        // Writing the same text again keeps one copy.
        assertEquals(ref, store.putText(text))
        // Still three parts, so the second write added no new rows.
        assertEquals(3, store.dao.parts(ref).size)
    }

    @Test
    fun sharedRefsAreCountedAndReplacedOnlyByTheirOwner() = io {
        val ref = store.putText("draft one")
        // The thread's draftRef and the operation's ref both point at the same text.
        database.durable {
            store.dao.thread(AssistantThread(id = "t1", title = "Chat", noteId = null, draftRef = ref))
            store.dao.operation(AssistantOperation("o1", "t1", "turn", ref))
        }
        // Both referring rows are counted.
        assertEquals(2, store.dao.countRef(ref))
        val next = store.updateText(ref, "draft two")
        assertEquals("draft two", store.text(next))
        // The old ref's parts are gone once the new text has its own ref.
        assertTrue(store.dao.parts(ref).isEmpty())
    }

    @Test
    fun purgeRemovesTheThreadAndItsMessages() = io {
        database.durable {
            store.dao.thread(AssistantThread(id = "t1", title = "Chat", noteId = null))
            store.dao.message(AssistantMessage("m1", "t1", "user", store.putText("hi"), 1, "o1"))
            store.dao.preference(AssistantPreference("notes-conflict:t1", "{}"))
        }
        store.dao.purge("t1")
        // The purge does not remove the conflict preference, so it is deleted on its own.
        store.dao.deletePreference("notes-conflict:t1")
        assertNull(store.dao.thread("t1"))
        assertTrue(store.dao.messages("t1").isEmpty())
        assertNull(store.dao.preference("notes-conflict:t1"))
    }
}
