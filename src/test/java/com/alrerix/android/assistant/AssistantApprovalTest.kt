/*
 * Drives AssistantRepository against a scripted AssistantRemote whose agent-turn endpoint plays
 * the model: the first round asks for one local_action tool call, and every later round answers
 * with text. Each test creates a note, sends a message, drains the queue, then reads the turn's
 * operation state, the note's title and the tool result kept in the last assistant message's
 * metadata. All repository and database work goes through io, which runs it on a fresh
 * single-thread executor and unwraps ExecutionException so the real failure reaches JUnit. The
 * stop test builds its own remote that stops the chat from inside a tool call.
 */
package com.alrerix.android.assistant

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesDatabase
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A title the assistant proposes waits in its turn for the person's answer (its tools and approvals). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AssistantApprovalTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    /**
     * Both databases are opened with the same scope, so the notes store and the chat store belong
     * to one account; close releases them after each test.
     */
    private val notesDb = NotesDatabase.open(context, scope)
    private val chats = AssistantDatabase.open(context, scope)
    private val notes by lazy { LocalNotesStore(notesDb, scope) }

    /** The model asks once for set_title, then answers with text after the tool result. */
    private val rounds = mutableListOf<JSONObject>()
    private val remote = object : AssistantRemote {
        override fun query(path: String, args: JSONObject) = JSONObject()
        // Every mutation throws as if offline, so the checks below rest only on what the
        // repository keeps on the device.
        override fun mutation(path: String, args: JSONObject): JSONObject = throw IOException("offline")
        override fun api(path: String, body: JSONObject?): JSONObject {
            // Only agent-turn requests are recorded in rounds; any other api path gets an empty
            // object back.
            if (path != "/v1/assistant/agent-turn") return JSONObject()
            rounds += requireNotNull(body)
            // Round one returns empty content and one tool call, id c1, whose arguments are a JSON
            // string naming set_title, the note and the new title. noteId is read when this runs,
            // after ask has set it.
            val message = if (rounds.size == 1) JSONObject().put("content", "").put("tool_calls", JSONArray().put(
                JSONObject().put("id", "c1").put("type", "function").put("function", JSONObject().put("name", "local_action")
                    .put("arguments", JSONObject().put("action", "set_title").put("noteId", noteId).put("title", "Q3 budget").toString())),
            )) else JSONObject().put("content", "Done.")
            // The remote adds the assistant role to both kinds of reply and always ends with
            // finish_reason stop.
            return JSONObject().put("message", message.put("role", "assistant")).put("finish_reason", "stop")
        }
    }
    /**
     * Lazy, so it is built only after notes, which is lazy as well, and after the remote above.
     */
    private val repository by lazy { AssistantRepository(AssistantStore(chats), notes, remote) }
    private lateinit var noteId: String

    /**
     * Each call gets its own executor, which is shut down in finally, so no thread outlives the
     * block.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(Callable(block)).get() } catch (e: ExecutionException) { throw e.cause ?: e } finally { pool.shutdown() }
    }

    @After
    fun close() = io { chats.close(); notesDb.close() }

    /** Asks for a new title and answers the proposal with [approved]; gives the title, turn state and tool result. */
    private fun ask(approved: Boolean) = io {
        noteId = notes.createNote("Budget", "Numbers").id
        val thread = repository.open(null, "Chat")
        // The returned turn id is the key of the operation record read back through the store's
        // dao.
        val turn = repository.send(thread, "Give it a better title", "", "", "", contextNoteId = null, visible = null, resume = null, meeting = null)
        repository.drain()
        // The write waits for the person: nothing is changed yet and the call is shown for approval.
        assertEquals("waiting", repository.store.dao.operation(turn)!!.state)
        assertEquals("Budget", notes.dao.note(noteId)!!.title)
        // One model round only: the pending tool call held the turn before a second request was
        // sent.
        assertEquals(1, rounds.size)
        // Answers call c1 by its id; the following drain resumes the turn with that answer.
        repository.approve(turn, "c1", approved)
        repository.drain()
        // results holds one entry per tool call; the first entry's result.status is what the tests
        // compare.
        val results = JSONObject(repository.store.dao.messages(thread).last { it.role == "assistant" }.metadata).getJSONArray("results")
        Triple(notes.dao.note(noteId)!!.title, repository.store.dao.operation(turn)!!.state, results.getJSONObject(0).getJSONObject("result").getString("status"))
    }

    @Test
    fun anApprovedTitleIsAppliedAndTheTurnGoesOn() {
        assertEquals(Triple("Q3 budget", "done", "saved_on_device"), ask(true))
        // A second round was sent after the tool result, so the turn went on to its text answer.
        assertEquals(2, rounds.size)
    }

    @Test
    fun aRejectedTitleLeavesTheNoteAsItWas() {
        assertEquals(Triple("Budget", "done", "rejected"), ask(false))
        // The last message sent in round two carries the tool result as a JSON string, so the
        // model is told the edit was rejected.
        assertEquals("rejected", JSONObject(rounds[1].getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.getString("content")).getString("status"))
    }

    @Test
    fun aStopDuringAToolCallEndsTheTurn() = io {
        // lateinit because the remote below refers to the repository and thread before they are
        // assigned.
        lateinit var searching: AssistantRepository
        lateinit var thread: String
        val turns = mutableListOf<JSONObject>()
        // The model asks once for a web search, then answers; the person stops the chat while the search runs.
        val stopping = object : AssistantRemote {
            override fun query(path: String, args: JSONObject) = JSONObject()
            override fun mutation(path: String, args: JSONObject): JSONObject = throw IOException("offline")
            override fun api(path: String, body: JSONObject?): JSONObject {
                // stop is called while the web-search request is still running, which is during
                // the tool call.
                if (path == "/v1/assistant/web-search") searching.stop(thread)
                if (path != "/v1/assistant/agent-turn") return JSONObject()
                turns += requireNotNull(body)
                val message = if (turns.size == 1) JSONObject().put("content", "").put("tool_calls", JSONArray().put(
                    JSONObject().put("id", "c1").put("type", "function").put("function", JSONObject().put("name", "local_action")
                        .put("arguments", JSONObject().put("action", "web_search").put("query", "budget").toString())),
                )) else JSONObject().put("content", "Done.")
                return JSONObject().put("message", message.put("role", "assistant")).put("finish_reason", "stop")
            }
        }
        searching = AssistantRepository(AssistantStore(chats), notes, stopping)
        thread = searching.open(null, "Chat")
        val turn = searching.send(thread, "Search the web", "", "", "", contextNoteId = null, visible = null, resume = null, meeting = null)
        searching.drain()
        assertEquals("stopped", searching.store.dao.operation(turn)!!.state)
        // Only one agent-turn request was made, so no round followed the stop.
        assertEquals(1, turns.size)
    }
}
