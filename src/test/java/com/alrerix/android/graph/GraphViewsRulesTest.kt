/*
 * Drives GraphViewsRepository through a fake GraphViewsRemote that records each mutation, fails
 * the second layout chunk and answers cancelSave with a chosen outcome. It checks that a failed
 * save is cancelled under its own revision, that an incomplete layout is refused when loading, and
 * that GraphViewModel refuses a save once 50 views exist.
 */
package com.alrerix.android.graph

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How saved graph views survive a broken save or an incomplete layout. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class GraphViewsRulesTest {
    /**
     * 600 positions are enough to make the save use three chunks, as the chunkCount sent with
     * beginSave confirms.
     */
    private val positions = (0 until 600).map { GraphViewPosition("n$it", it.toDouble(), 0.0, false) }

    /** A backend whose second layout chunk fails and whose cancel answers with [outcome]. */
    private class Remote(val outcome: String) : GraphViewsRemote {
        val calls = mutableListOf<Pair<String, JSONObject>>()
        /**
         * Every query returns a single page holding only chunk index 1, so a load never sees chunk
         * 0.
         */
        override fun query(path: String, args: JSONObject): Any? =
            JSONObject().put("page", JSONArray().put(JSONObject().put("chunkIndex", 1).put("positions", JSONArray())))
        override fun mutation(path: String, args: JSONObject): JSONObject {
            calls += path to args
            // The failure hits chunk index 1, after chunk 0 has already been sent.
            if (path == "graphViews:saveLayoutChunk" && args.getInt("chunkIndex") == 1) throw IOException("offline")
            // Only cancelSave answers with content, giving the outcome and updatedAt 9.
            return if (path == "graphViews:cancelSave") JSONObject().put("outcome", outcome).put("updatedAt", 9) else JSONObject()
        }
    }

    @Test
    fun aBrokenSaveIsCancelledUnderItsOwnRevisionUnlessItWentLive() {
        val cancelled = Remote("cancelled")
        assertThrows(IOException::class.java) { GraphViewsRepository(cancelled).save("v1", "Week", JSONObject(), positions) }
        // All four calls carry the same revision, so the cancel targets the save that began it.
        val revisions = cancelled.calls.map { it.second.getString("revision") }.toSet()
        assertEquals(1, revisions.size)
        // After the failed second chunk no third chunk is sent, and the cancel comes next.
        assertEquals(listOf("graphViews:beginSave", "graphViews:saveLayoutChunk", "graphViews:saveLayoutChunk", "graphViews:cancelSave"), cancelled.calls.map { it.first })
        assertEquals(3, cancelled.calls[0].second.getInt("chunkCount"))

        // When the cancel reports the view as active, save returns it instead of throwing. The
        // name is trimmed to Week and updatedAt 9 is taken from the cancel answer.
        val live = GraphViewsRepository(Remote("active")).save("v1", " Week ", JSONObject(), positions)
        assertEquals(listOf("Week", "3", "600", "9"), listOf(live.name, "${live.chunkCount}", "${live.nodeCount}", "${live.updatedAt}"))
    }

    @Test
    fun aLayoutWithAMissingChunkIsRefused() {
        val view = SavedGraphView("v1", "Week", JSONObject(), "r1", 0, 1, 1, 1)
        // The missing chunk 0 makes load throw IllegalStateException with this message.
        val failure = assertThrows(IllegalStateException::class.java) { GraphViewsRepository(Remote("")).load(view) }
        assertEquals("The saved graph layout is incomplete.", failure.message)
    }

    @Test
    fun aFiftyFirstViewIsNotSent() {
        val model = GraphViewModel(ApplicationProvider.getApplicationContext())
        val view = SavedGraphView("v", "V", JSONObject(), "r", 0, 0, 1, 1)
        // 50 stored views fill the list before the next save is attempted.
        model.state.views = model.state.views.copy(rows = List(50) { view.copy(id = "v$it") })
        model.saveView("Another", null)
        // The error and the cleared busy flag are read right after the call, so the refusal
        // happens without waiting for any background work.
        assertNotNull(model.state.views.error)
        assertTrue(!model.state.views.busy)
    }
}
