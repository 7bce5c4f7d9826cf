/*
 * Drains a note's outbox through NotesSynchronizer against an in-memory notes server: the create
 * goes out before the edit that depends on it, the edit names the content hash the create left,
 * and both end acknowledged with the note mapped to its remote id. Failures map to the outbox
 * states that decide whether an operation waits, retries or stops.
 */
package com.alrerix.android.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.SessionManager
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test gets a store for scope from open(); the error-code test touches no database and runs
 * on the JUnit thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesSynchronizerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    private lateinit var db: NotesDatabase
    private lateinit var store: LocalNotesStore

    /** A notes server keeping documents in memory, without the newer sync protocol. */
    private class Server : NotesRemote {
        /**
         * Ids come from documents.size + 1, so the first create gets "r1"; the linked map keeps
         * insertion order.
         */
        val documents = linkedMapOf<String, JSONObject>()
        /**
         * Paths in call order, recorded before the call can fail.
         */
        val mutations = mutableListOf<String>()

        /**
         * documents:get returns a copy, or throws ConvexException "Document not found" for an
         * unknown id; any other query returns an empty object.
         */
        override fun query(path: String, args: JSONObject): JSONObject = when (path) {
            "documents:get" -> documents[args.getString("id")]?.let { JSONObject(it.toString()) }
                ?: throw ConvexClient.ConvexException("Document not found")
            else -> JSONObject()
        }

        override fun mutation(path: String, args: JSONObject): JSONObject {
            mutations += path
            val document = when (path) {
                "documents:create" -> JSONObject(args.toString()).put("_id", "r${documents.size + 1}")
                "documents:update" -> {
                    val current = requireNotNull(documents[args.getString("id")])
                    // The update goes through only when expectedContentHash equals the stored
                    // hash; otherwise it throws IllegalStateException "stale base".
                    check(args.getString("expectedContentHash") == current.getString("contentHash")) { "stale base" }
                    JSONObject(current.toString()).apply {
                        // Only the title and content present in the arguments replace the stored
                        // ones.
                        listOf("title", "content").forEach { if (args.has(it)) put(it, args.get(it)) }
                    }
                }
                else -> error("unexpected $path")
            }
            // Every create and update recomputes the hash from content, and the next update must
            // name that value.
            document.put("contentHash", BodyCodec.hash(document.getString("content")))
            documents[document.getString("_id")] = document
            // Returns a copy, so the caller cannot change the stored document.
            return JSONObject(document.toString())
        }

        /**
         * This server has no folders.
         */
        override fun folders(): JSONArray = JSONArray()
    }

    /** Room refuses the main thread, as the app does, so the store work runs on a worker thread. */
    private fun io(block: () -> Unit): Unit = Executors.newSingleThreadExecutor().let { pool ->
        try {
            // get() keeps the test thread waiting for the whole drain.
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            // Rethrows the block's own failure rather than the executor's wrapper.
            throw e.cause ?: e
        } finally {
            // The pool is made per call and ended here.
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

    @Test
    fun drainSendsTheCreateBeforeTheEditThatDependsOnIt() = io {
        // Both changes happen before any sync, so the outbox holds the create and a blocked
        // update.
        val note = store.createNote("Plan", "first draft")
        store.edit(note.id, "Plan v2", "second draft")
        val server = Server()

        // One drain call sends both operations.
        val due = NotesSynchronizer(store, server, { true }).drain()

        // drain's result is null when it ends with nothing pending, as checked below.
        assertNull(due)
        // The update reaches the server only after the create; otherwise the server would not know
        // the id.
        assertEquals(listOf("documents:create", "documents:update"), server.mutations)
        assertTrue(store.dao.pending().isEmpty())
        val row = requireNotNull(store.dao.note(note.id))
        // The local note is mapped to the server's id r1.
        assertEquals("r1", row.remoteId)
        assertEquals("synced", row.status)
        val remote = requireNotNull(server.documents["r1"])
        assertEquals("Plan v2", remote.getString("title"))
        // The server holds the edited title and body.
        assertEquals("second draft", remote.getString("content"))
    }

    @Test
    fun failuresMapToTheStatesTheOutboxActsOn() {
        assertEquals("auth_required", NotesSynchronizer.errorCode(SessionManager.SessionExpiredException()))
        assertEquals("auth_required", NotesSynchronizer.errorCode(ConvexClient.NotSignedInException()))
        assertEquals("offline", NotesSynchronizer.errorCode(IOException("no route")))
        // Status 503 leads to a retry wait, while 403 below stops as permission_denied.
        assertEquals("retry_wait", NotesSynchronizer.errorCode(ConvexClient.ConvexException("busy", 503)))
        assertEquals("permission_denied", NotesSynchronizer.errorCode(ConvexClient.ConvexException("no", 403)))
        assertEquals("validation", NotesSynchronizer.errorCode(NotesSynchronizer.SyncRejected("FOLDER_CYCLE")))
        // Each SyncRejected code picks its own state.
        assertEquals("entity_purged", NotesSynchronizer.errorCode(NotesSynchronizer.SyncRejected("ENTITY_NOT_FOUND")))
        assertEquals("body_corrupt", NotesSynchronizer.errorCode(IllegalStateException("body_corrupt")))
        // An IllegalStateException with any other message shown here maps to quota.
        assertEquals("quota", NotesSynchronizer.errorCode(IllegalStateException("Plan limit reached")))
    }
}
