package com.alrerix.android.assistant

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.Access
import com.alrerix.android.ui.AssistantViewModel
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A question asked in the assistant chat reaches the backend and its answer is kept in the thread (J13). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AssistantJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val agentBodies = Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val body = request.body.readUtf8()
                val json = when {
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
    private val jwt = listOf("{\"alg\":\"none\"}", "{\"sub\":\"assistant-job|s\",\"iss\":\"https://issuer.test\",\"exp\":4102444800}", "x")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(Callable(block)).get() } finally { pool.shutdown() }
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun aQuestionSentFromTheChatIsAnsweredAndTheAnswerIsStoredInItsThread() {
        val url = server.url("").toString().trimEnd('/')
        AuthClient.siteUrl = url
        ApiClient.BASE_URL = url
        ConvexClient.CONVEX_URL = url
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            // The worker runs on its own thread, as on a phone, apart from WorkManager's task thread.
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        assertTrue(runBlocking { Access.exchange(context, "code-1") })

        val model = AssistantViewModel(context)
        model.open(null, "Chat")
        val scope = requireNotNull(NotesRepository.account(context)).key()
        val end = System.currentTimeMillis() + 20_000
        var asked = false
        while (System.currentTimeMillis() < end && model.messages.none { it.row.role == "assistant" }) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!asked && model.threadId != null) {
                model.send("What is due today?", "Chat", "", "")
                asked = true
            }
            // The queue is delivered by the worker the model schedules, once the network is there.
            io {
                val driver = requireNotNull(WorkManagerTestInitHelper.getTestDriver(context))
                WorkManager.getInstance(context).getWorkInfosForUniqueWork("assistant-$scope").get()
                    .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            }
            Thread.sleep(20)
        }

        assertNull(model.error)
        assertTrue(agentBodies.single().contains("What is due today?"))
        assertEquals(listOf("user", "assistant"), model.messages.map { it.row.role })
        val repository = AssistantRepository.account(context)
        val stored = io { repository.store.dao.messages(requireNotNull(model.threadId)).map { repository.store.text(it.textRef) } }
        assertEquals(listOf("What is due today?", "Two tasks are due today."), stored)
    }
}
