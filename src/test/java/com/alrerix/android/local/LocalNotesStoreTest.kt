/*
 * The local notes store through a real NotesDatabase under Robolectric: bodies read back whole,
 * full-text search follows edits, edits queue in the outbox behind earlier work, trash and
 * restore, and one database per account scope.
 */
package com.alrerix.android.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric with a plain Application gives NotesDatabase a real SQLite file. open() builds the
 * database and store for scope before each test, and close() shuts the database after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalNotesStoreTest {
    /**
     * Passed to NotesDatabase.open, both for scope and for the second account in
     * eachAccountScopeKeepsItsOwnDatabase.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Differs from the other account's scope only in the user id, which is enough to get a
     * separate database and to trigger the mismatch check.
     */
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    /**
     * Set in open() on one worker thread and used by the tests on others; the get() in io orders
     * each write before the later reads.
     */
    private lateinit var db: NotesDatabase
    private lateinit var store: LocalNotesStore

    /** Room refuses the main thread, as the app does, so the store work runs on a worker thread. */
    private fun io(block: () -> Unit): Unit = Executors.newSingleThreadExecutor().let { pool ->
        try {
            // Callable(block) returns the block's Unit, and get() holds the JUnit thread until the
            // block ends, so a failed assertion inside it still fails the test.
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            // The executor wraps anything the block throws; rethrowing the cause reports the
            // original assertion or store error, and e itself is thrown only when it has no cause.
            throw e.cause ?: e
        } finally {
            // Each call makes its own pool, so shutting it down lets that pool's single thread
            // end.
            pool.shutdown()
        }
    }

    @Before
    fun open() = io {
        db = NotesDatabase.open(context, scope)
        store = LocalNotesStore(db, scope)
    }

    @After
    fun close() = io {
        db.close()
    }

    /**
     * dependsOn holds a JSON array of operation ids as text; the list keeps array order, so
     * ["a","b"] gives [a, b].
     */
    private fun dependencies(operation: OutboxOperation): List<String> =
        JSONArray(operation.dependsOn).let { array -> List(array.length()) { array.getString(it) } }

    @Test
    fun savedNoteReadsBackWholeAndSearchFollowsEdits() = io {
        // Longer than two stored parts, with a surrogate pair across the first part boundary.
        val long = "x".repeat(31_999) + "\uD83D\uDE00" + "y".repeat(40_000)
        // The stored body is 30 + 31,999 + 2 + 40,000 = 72,031 chars of markup and text, so the
        // equality check below fails on any lost, reordered or altered char.
        val note = store.createNote("Shopping list", "buy oranges and <b>bread</b>\n\n$long")

        // The row holds only bodyRef; store.body turns that back into text.
        val row = requireNotNull(store.dao.note(note.id))
        assertEquals("buy oranges and <b>bread</b>\n\n$long", store.body(requireNotNull(row.bodyRef)))
        // A word prefix finds the note.
        assertEquals(listOf(note.id), store.search("orang").map { it.noteId })
        // A word inside tags is still found.
        assertEquals(listOf(note.id), store.search("bread").map { it.noteId })
        assertEquals(listOf(note.id), store.search("shop", titlesOnly = true).map { it.noteId })
        // With titlesOnly, a word that appears only in the body matches nothing.
        assertTrue(store.search("oranges", titlesOnly = true).isEmpty())
        // searchCount counts matching notes, here the single one.
        assertEquals(1, store.searchCount("oranges", titlesOnly = false))

        store.edit(note.id, "Shopping list", "only apples now")
        // The old word no longer matches, so the edit replaced the indexed text rather than adding
        // to it.
        assertTrue(store.search("oranges").isEmpty())
        assertEquals(listOf(note.id), store.search("apples").map { it.noteId })
        // After the edit, the row points at the new body.
        assertEquals("only apples now", store.body(requireNotNull(store.dao.note(note.id)?.bodyRef)))
    }

    @Test
    fun editsQueueBehindTheCreateAndFoldWhileUnsent() = io {
        val note = store.createNote("Plan", "first")
        // Right after creation the outbox holds one operation, the create, ready to send.
        val create = store.dao.pending().single()
        assertEquals("create", create.command)
        assertEquals("pending", create.state)

        store.edit(note.id, "Plan", "second")
        val update = store.dao.pending().single { it.command == "update" }
        // The update names the unsent create as its dependency and waits on it.
        assertEquals(listOf(create.operationId), dependencies(update))
        assertEquals("blocked_dependency", update.state)

        // A second edit before anything was sent folds into the same update.
        store.edit(note.id, "Plan v2", "third")
        val folded = store.dao.pending().filter { it.command == "update" }
        // Still one update, with its original operation id.
        assertEquals(listOf(update.operationId), folded.map { it.operationId })
        assertEquals("third", store.body(requireNotNull(folded.single().bodyRef)))
        // The folded update carries both the newest body and the newest title.
        assertEquals("Plan v2", org.json.JSONObject(folded.single().payload).getString("title"))

        store.archive(note.id)
        val queue = store.dao.pending()
        assertEquals(listOf("create", "update", "archive"), queue.map { it.command })
        // The archive depends only on the update, the last operation before it, not on the create.
        assertEquals(listOf(update.operationId), dependencies(queue.last()))
        // tailOperationId names the note's newest queued operation, the one each new change is
        // chained behind.
        assertEquals(queue.last().operationId, store.dao.note(note.id)?.tailOperationId)
    }

    @Test
    fun trashedNoteComesBackInPlaceOrAtTheRootUnderATrashedFolder() = io {
        val loose = store.createNote("Loose", "text")
        store.archive(loose.id)
        assertTrue(requireNotNull(store.dao.note(loose.id)).archived)
        // false means the note came back where it was.
        assertFalse(store.restoreNote(loose.id))
        assertFalse(requireNotNull(store.dao.note(loose.id)).archived)
        // The restore is queued for the server like any other change.
        assertEquals("restore", store.dao.pending().last { it.entityId == loose.id }.command)
        // A note not in trash is left alone.
        assertFalse(store.restoreNote(loose.id))

        val folder = store.createFolder("Projects")
        val filed = store.createNote("Filed", "text", folderId = folder.id)
        // Archiving the folder also moves its notes to trash.
        store.archiveFolder(folder.id)
        assertTrue(requireNotNull(store.dao.note(filed.id)).archived)
        assertTrue(requireNotNull(store.dao.folder(folder.id)).archived)

        // The folder stays in trash, so the note is restored at the root.
        assertTrue(store.restoreNote(filed.id))
        val restored = requireNotNull(store.dao.note(filed.id))
        assertFalse(restored.archived)
        // A null folderId means the note now sits at the root.
        assertNull(restored.folderId)
        // The move out of the trashed folder is queued as an update after the restore.
        assertEquals(listOf("restore", "update"), store.dao.pending().filter { it.entityId == filed.id }.map { it.command }.takeLast(2))
    }

    @Test
    fun purgingAnUnsyncedFolderHoldingASyncedNoteQueuesThePurge() = io {
        val synced = store.createNote("Synced", "text")
        // A remoteId set straight through the dao makes the note look known to the server without
        // any sync.
        store.dao.putNote(requireNotNull(store.dao.note(synced.id)).copy(remoteId = "remote-1"))
        val folder = store.createFolder("Local")
        // The synced note now sits in a folder that never left the device.
        store.moveNotes(setOf(synced.id), folder.id)
        store.archiveFolder(folder.id)

        store.purgeEntity("folder", folder.id)
        // The server knows the note, so the purge goes through the queue and the row stays until
        // it is confirmed.
        assertTrue("folder:${folder.id}" in store.purging())
        assertTrue(store.dao.note(synced.id) != null)
    }

    @Test
    fun aBlockAfterATrailingNewlineGetsOneBlankLine() = io {
        val note = store.createNote("Log", "first\n")
        val updated = store.insertCapture(note.id, "second", "delivery-1", null, null, markdown = true)
        // The trailing newline plus one more gives exactly one blank line before the block, and
        // the inserted block ends with its own newline.
        assertEquals("first\n\nsecond\n", store.body(requireNotNull(updated.bodyRef)))
    }

    @Test
    fun eachAccountScopeKeepsItsOwnDatabase() = io {
        // Created only through user-1's store.
        store.createNote("Mine", "private text")
        val other = AccountScope("user-2", "https://example.test|issuer")
        // user-2 gets its own database through the same call.
        val otherDb = NotesDatabase.open(context, other)
        try {
            val otherStore = LocalNotesStore(otherDb, other)
            // Neither rows nor index entries from user-1 reach the other account.
            assertTrue(otherStore.dao.notes().isEmpty())
            assertTrue(otherStore.search("private").isEmpty())
        } finally {
            otherDb.close()
        }
        // A store opened on this scope's database for another account is refused.
        try {
            // Builds a store for user-2 on user-1's database.
            LocalNotesStore(db, other)
            // fail throws AssertionError, which the catch below does not take, so a store that was
            // accepted fails the test.
            fail("a database of another account was accepted")
        } catch (e: IllegalStateException) {
            // The mismatch is reported as an IllegalStateException with exactly this message.
            assertEquals("account_mismatch", e.message)
        }
    }
}
