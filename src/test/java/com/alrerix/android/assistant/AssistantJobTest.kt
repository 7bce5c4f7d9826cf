/*
 * Runs the assistant chat under Robolectric with a MockWebServer standing in for the auth, API and
 * Convex backends. The first test signs in through the exchange endpoint, hosts AssistantSheet in
 * the Compose rule, types and sends a question, and keeps releasing the account's queued
 * WorkManager work until the answer appears on screen, then reads the stored thread back from
 * AssistantRepository.account. The second test skips the UI and uses a scripted AssistantRemote
 * whose first createChat fails, to check that the chat still gets its remote id and all four
 * messages once a second question is sent. Blocking work goes through io, off the test thread.
 */
package com.alrerix.android.assistant

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesDatabase
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.Access
import com.alrerix.android.ui.AssistantSheet
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A question asked in the assistant chat reaches the backend and its answer is kept in the thread. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AssistantJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Synchronized because the dispatcher adds to it on the server's threads while the test reads
     * it.
     */
    private val agentBodies = Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Routing: the exchange returns the token pair, agent-turn records its body and
                // answers, other /v1/ paths get an empty object, and everything else gets a
                // success result with a null value.
                val path = request.path.orEmpty()
                val body = request.body.readUtf8()
                val json = when {
                    // jwt is declared after server, but dispatch only runs on a request, by which
                    // time jwt is set.
                    path == "/desktop-exchange" -> JSONObject().put("jwt", jwt).put("refreshToken", "refresh-1")
                    path == "/v1/assistant/agent-turn" -> {
                        agentBodies += body
                        JSONObject().put("message", JSONObject().put("role", "assistant").put("content", "Two tasks are due today.")).put("finish_reason", "stop")
                    }
                    path.startsWith("/v1/") -> JSONObject()
                    else -> JSONObject().put("status", "success").put("value", JSONObject.NULL)
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
            }
        }
    }
    /**
     * Three base64url parts without padding joined by dots, the shape of a JWT; the last part is
     * no real signature.
     */
    private val jwt = listOf("{\"alg\":\"none\"}", "{\"sub\":\"assistant-job|s\",\"iss\":\"https://issuer.test\",\"exp\":4102444800}", "x")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /**
     * Unlike the approval test, a failure here arrives wrapped in ExecutionException.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(Callable(block)).get() } finally { pool.shutdown() }
    }

    @After
    fun stop() = server.shutdown()

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun aQuestionAskedInTheChatSheetIsAnsweredAndTheAnswerIsStoredInItsThread() {
        // server.url("") ends with a slash, which is trimmed before the same base is set on all
        // three clients, so every backend call reaches this server.
        val url = server.url("").toString().trimEnd('/')
        AuthClient.siteUrl = url
        ApiClient.BASE_URL = url
        ConvexClient.CONVEX_URL = url
        // Set up before sign-in and before the sheet schedules work, so the chat's worker goes to
        // the test WorkManager and its driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            // The worker runs on its own thread, as on a phone, apart from WorkManager's task thread.
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // Must succeed, since the stored account gives the scope key used in the unique work name
        // below.
        assertTrue(runBlocking { Access.exchange(context, "code-1") })
        val scope = requireNotNull(NotesRepository.account(context)).key()

        // The global assistant: the chat about all notes.
        rule.setContent { AssistantSheet(null, "All your notes", "", onDismiss = {}) }
        // The sheet's text field is found as the node that accepts set-text actions.
        rule.onNode(hasSetTextAction()).performTextInput("What is due today?")
        rule.onNodeWithTag("assistant-send").performClick()
        // The queue is delivered by the worker the chat schedules, once the network is there.
        rule.waitUntil(60_000) {
            // On every poll, each ENQUEUED unit of the account's unique work has its constraints
            // marked met; the blocking get runs off the test thread.
            io {
                val driver = requireNotNull(WorkManagerTestInitHelper.getTestDriver(context))
                WorkManager.getInstance(context).getWorkInfosForUniqueWork("assistant-$scope").get()
                    .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            }
            rule.onAllNodesWithText("Two tasks are due today.", substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        // single fails unless exactly one agent-turn request was made.
        assertTrue(agentBodies.single().contains("What is due today?"))
        val repository = AssistantRepository.account(context)
        val stored = io {
            // Every message of every thread, with its text resolved from its textRef, in the dao's
            // order.
            repository.store.dao.threads().flatMap { thread -> repository.store.dao.messages(thread.id).map { repository.store.text(it.textRef) } }
        }
        // The question is stored before the answer.
        assertEquals(listOf("What is due today?", "Two tasks are due today."), stored)
    }

    @Test
    fun aChatWhoseFirstCreateFailedReachesTheBackendWithTheNextQuestion() { io {
        val scope = AccountScope("user-1", "https://example.test|issuer")
        val chats = AssistantDatabase.open(context, scope)
        val notesDb = NotesDatabase.open(context, scope)
        // The backend's chat: the first create is lost to the network, later ones are stored.
        var creates = 0
        val stored = JSONArray()
        val remote = object : AssistantRemote {
            // listMessages returns everything appended so far, and getThread's revision grows with
            // each appended message.
            override fun query(path: String, args: JSONObject) = when (path) {
                "assistantChats:listMessages" -> JSONObject().put("items", stored).put("continueCursor", JSONObject.NULL)
                "assistantChats:getThread" -> JSONObject().put("revision", stored.length() + 1L).put("updatedAt", 1L)
                else -> JSONObject()
            }
            override fun mutation(path: String, args: JSONObject): JSONObject = when (path) {
                "assistantChats:createChat" -> if (creates++ == 0) throw IOException("offline") else JSONObject().put("id", "chat-1")
                    .put("legacyKey", args.getString("legacyKey")).put("revision", 1L).put("engine", args.getString("engine")).put("updatedAt", 1L).put("messages", JSONArray())
                "assistantChats:appendMessage" -> JSONObject().put("ok", true).also { stored.put(args.getJSONObject("message")) }
                else -> JSONObject()
            }
            // Every agent-turn request gets the same answer, Noted.
            override fun api(path: String, body: JSONObject?): JSONObject = if (path != "/v1/assistant/agent-turn") JSONObject()
                else JSONObject().put("message", JSONObject().put("role", "assistant").put("content", "Noted.")).put("finish_reason", "stop")
        }
        try {
            val repository = AssistantRepository(AssistantStore(chats), LocalNotesStore(notesDb, scope), remote)
            val thread = repository.open(null, "Chat")
            repository.send(thread, "First question", "", "", "", contextNoteId = null, visible = null, resume = null, meeting = null)
            repository.drain()
            repository.send(thread, "Second question", "", "", "", contextNoteId = null, visible = null, resume = null, meeting = null)
            repository.drain()
            // The retried create gave the local thread its remote id.
            assertEquals("chat-1", repository.store.dao.thread(thread)!!.remoteId)
            // Both questions and both answers reach the chat, in whatever order the queue sends them.
            assertEquals(listOf("First question", "Noted.", "Noted.", "Second question"), (0 until stored.length()).map { stored.getJSONObject(it).getString("text") }.sorted())
        } finally {
            // Closed in finally so a failed assertion still releases both databases.
            chats.close(); notesDb.close()
        }
    } }
}
