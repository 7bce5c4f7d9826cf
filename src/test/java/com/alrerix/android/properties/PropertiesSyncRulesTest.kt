package com.alrerix.android.properties

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesDatabase
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Sending property writes: writes to one field go out in order, the first creating the
 * field and the next aimed at the created field and its new revision; a conflict waits for the
 * person, and keeping their value writes it again over the server's revision.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PropertiesSyncRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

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

    @Test
    fun chainedWritesFollowTheCreatedFieldAndAConflictWaitsForAChoice() = io {
        val scope = AccountScope("user-3", "https://example.test|issuer")
        val db = NotesDatabase.open(context, scope)
        val repository = PropertiesRepository(LocalNotesStore(db, scope))
        val entity = PropertyEntity("note", "n1")
        val field = PropertyField(JSONObject().put("id", "draft-id").put("key", "status").put("label", "Status").put("kind", "text").toString())
        repository.enqueue(entity, field, "A", 0, create = true)
        repository.enqueue(entity, field, "B", 0)

        val sent = mutableListOf<JSONObject>()
        val answers = ArrayDeque(listOf(
            JSONObject().put("status", "saved").put("revision", 5).put("fieldId", "f1"),
            JSONObject().put("status", "conflict"),
        ))
        val server = JSONObject()
            .put("definitions", JSONArray().put(JSONObject(field.json).put("id", "f1")))
            .put("values", JSONArray().put(JSONObject().put("fieldId", "f1").put("value", "Theirs").put("revision", 7)))
        val remote = object : PropertiesRemote {
            override fun query(path: String, args: JSONObject) = server
            override fun mutate(path: String, args: JSONObject) = answers.removeFirst().also { sent += args }
        }
        PropertiesSynchronizer(repository, remote, { "remote-${it.id}" }, { true }).drain()

        assertEquals(listOf("A", "B"), sent.map { it.getString("value") })
        assertEquals("remote-n1", sent[0].getJSONObject("entity").getString("id"))
        assertTrue(sent[0].has("definition"))
        assertEquals("f1", sent[1].getString("fieldId"))
        assertEquals(5L, sent[1].getLong("expectedRevision"))
        assertFalse(sent[1].has("definition"))
        // The conflict keeps the person's value on screen, marked.
        val row = repository.snapshot(entity).rows.single()
        assertEquals("B", row.value)
        assertEquals(propertyConflict, row.error)

        repository.resolve(entity, field, keepMine = true)
        val again = JSONObject(repository.pending(entity).single().payload)
        assertEquals("B", again.getString("value"))
        assertEquals(7L, again.getLong("expectedRevision"))
        db.close()
    }

    @Test
    fun aWriteStaysAcknowledgedWhenTheReadAfterItFails() = io {
        val scope = AccountScope("user-4", "https://example.test|issuer")
        val db = NotesDatabase.open(context, scope)
        val repository = PropertiesRepository(LocalNotesStore(db, scope))
        val entity = PropertyEntity("note", "n1")
        val field = PropertyField(JSONObject().put("id", "draft-id").put("key", "status").put("label", "Status").put("kind", "text").toString())
        repository.enqueue(entity, field, "A", 0, create = true)
        repository.enqueue(entity, field, "B", 0)

        val sent = mutableListOf<JSONObject>()
        // Every write is saved, but the device goes offline before each read that follows it.
        val remote = object : PropertiesRemote {
            override fun query(path: String, args: JSONObject): JSONObject = throw java.io.IOException("offline")
            override fun mutate(path: String, args: JSONObject) =
                JSONObject().put("status", "saved").put("revision", 5).put("fieldId", "f1").also { sent += args }
        }
        PropertiesSynchronizer(repository, remote, { "remote-${it.id}" }, { true }).drain()

        // The saved first write is acknowledged, so the second one, which depends on it, goes out.
        assertEquals(listOf("A", "B"), sent.map { it.getString("value") })
        assertTrue(repository.pending(entity).all { it.state == "acknowledged" })
        db.close()
    }
}
