/*
 * Runs GraphViewModel against a MockWebServer that answers the sign-in exchange and every backend
 * call. The test signs in with a code, waits for the account's two notes and one task to be laid
 * out as a graph, and saves a view in layout chunks. A second model then lists that view and
 * applies it. until pumps the main looper while polling, because the model's state changes only
 * after main-thread work runs.
 */
package com.alrerix.android.graph

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.ui.Access
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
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

/** The Graph tab's model draws the account's notes and tasks, and a saved view comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class GraphJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Three Base64 URL-safe parts without padding: an unsigned header, claims with a subject,
     * issuer and expiry, and a placeholder third part.
     */
    private val jwt = listOf("{\"alg\":\"none\"}", "{\"sub\":\"graph-job|s\",\"iss\":\"https://issuer.test\",\"exp\":4102444800}", "x")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /** The backend: the account's notes, a task linked to one of them, and the saved views it keeps. */
    private var view = JSONObject()
    /**
     * Every saveLayoutChunk argument object is appended here and returned as the single page of
     * listLayoutChunks.
     */
    private val chunks = JSONArray()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The code exchange is answered with a token and a refresh token. Every other
                // request is a backend call.
                if (request.path == "/desktop-exchange") return reply(JSONObject().put("jwt", jwt).put("refreshToken", "r"))
                // Backend calls carry a JSON body with a path and an args array, and only the
                // first args object is read.
                val call = JSONObject(request.body.readUtf8())
                val args = call.getJSONArray("args").getJSONObject(0)
                // Builds a one-page result with isDone true, so list calls stop after a single
                // request.
                fun page(vararg rows: JSONObject) = JSONObject().put("page", JSONArray(rows.toList())).put("isDone", true)
                // Note n1 links Budget by title, which should give the edge n1 to n2. The link
                // list adds task t1 to n1. beginSave stores the view with viewId as its id,
                // finalizeSave adds the timestamps, and unknown paths answer with an empty array.
                val value: Any = when (call.getString("path")) {
                    "graphProjection:listNotes" -> page(
                        JSONObject().put("id", "n1").put("title", "Plan").put("links", JSONArray().put("Budget")),
                        JSONObject().put("id", "n2").put("title", "Budget"),
                    )
                    "graphProjection:listTasks" -> page(JSONObject().put("id", "t1").put("title", "Call Acme"))
                    "graphProjection:listTagLinksPage" -> page()
                    "graphProjection:listFlows" -> JSONObject()
                    "entityLinks:listAllLinks" -> JSONArray().put(JSONObject().put("fromType", "task").put("fromId", "t1").put("toType", "note").put("toId", "n1"))
                    "graphViews:beginSave" -> JSONObject().put("createdAt", 1).also { view = JSONObject(args.toString()).put("id", args.getString("viewId")) }
                    "graphViews:saveLayoutChunk" -> JSONObject().also { chunks.put(args) }
                    "graphViews:finalizeSave" -> JSONObject().put("updatedAt", 2).also { view.put("createdAt", 1).put("updatedAt", 2) }
                    "graphViews:list" -> JSONArray().put(view)
                    "graphViews:listLayoutChunks" -> JSONObject().put("page", chunks).put("isDone", true)
                    else -> JSONArray()
                }
                // Every backend answer is wrapped in a success envelope carrying the value.
                return reply(JSONObject().put("status", "success").put("value", value))
            }
        }
    }

    private fun reply(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    /**
     * Polls for up to 60 seconds, idling the main looper every 20 ms. On timeout it returns
     * quietly and the assertions that follow then fail.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun notesAndTasksBecomeAGraphAndASavedViewOpensAgain() {
        val url = server.url("").toString().trimEnd('/')
        // Both clients are pointed at the mock server through assignments on them, so later calls
        // in the same process use it too.
        AuthClient.siteUrl = url
        ConvexClient.CONVEX_URL = url
        // WorkManager is replaced by its test version so work the sign-in or the model schedules
        // can run under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // exchange returns true once the code has been traded for a token.
        assertTrue(runBlocking { Access.exchange(context, "code-1") })

        val model = GraphViewModel(context)
        model.start()
        // Three laid-out positions mean every node has been placed.
        until { model.state.positions.ids.size == 3 }
        val data = model.state.data
        assertEquals(setOf("n1", "n2", "task:t1"), data.nodes.map { it.id }.toSet())
        // The two Link edges come from the wikilink n1 to n2 and from the task-to-note link.
        assertEquals(
            setOf(setOf("n1", "n2"), setOf("n1", "task:t1")),
            data.edges.filter { it.kind == GraphEdgeKind.Link }.map { setOf(data.nodes[it.a].id, data.nodes[it.b].id) }.toSet(),
        )

        model.saveView("Week", null)
        until { model.state.views.active != null }
        assertNull(model.state.views.error)
        assertEquals("Week", view.getString("name"))
        // The positions from all sent chunks add up to 3, one for each node.
        assertEquals(3, (0 until chunks.length()).sumOf { chunks.getJSONObject(it).getJSONArray("positions").length() })

        // Another visit lists the stored view and opens it with the layout it was saved with.
        val again = GraphViewModel(context)
        again.start()
        // refreshViews loads the list of saved views, which sets views.loaded.
        again.refreshViews()
        until { again.state.views.loaded && again.state.data.nodes.isNotEmpty() }
        assertEquals(listOf("Week"), again.state.views.rows.map { it.name })
        // Applying the view reads its chunks back, so the positions restored must cover the same
        // node ids as the save.
        again.applyView(again.state.views.rows.single())
        until { again.state.views.active != null }
        assertNull(again.state.views.error)
        assertEquals(model.state.positions.ids.toSet(), again.state.positions.ids.toSet())
    }
}
