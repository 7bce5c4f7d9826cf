/*
 * Opens a real FlowsDatabase for each test and seeds board f1 with stages a and b. It also seeds
 * cards c1 and c2 on f1 and card c3 on f2, with c3 sharing the stage name a. Each test then drives
 * FlowsStore.update or enqueue and reads the stored card JSON back through the dao, so it checks
 * both the local rows and the operation queued to send.
 */
package com.alrerix.android.flows

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cards change stage on a board: a removed stage hands its cards on, and a drop moves one. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class FlowStageMovesTest {
    private val scope = AccountScope("user-moves", "env")

    /** Room refuses the main thread, where Robolectric runs the test body. */
    private fun withStore(block: (FlowsStore) -> Unit) {
        // A single worker thread runs the whole body. get() waits for it and rethrows a failure
        // from block wrapped in ExecutionException, so a failed assertion still fails the test.
        val pool = Executors.newSingleThreadExecutor()
        try {
            pool.submit(Callable {
                val database = FlowsDatabase.open(ApplicationProvider.getApplicationContext(), scope)
                try {
                    val store = FlowsStore(database, scope)
                    // The seed rows are written before block runs, so each test starts from the
                    // same two stages and three cards.
                    database.durable {
                        store.dao.put(FlowEntity("flow", "f1", null, JSONObject().put("name", "Sales")
                            .put("stages", JSONArray().put(stage("a")).put(stage("b"))).toString()))
                        store.dao.put(FlowEntity("card", "c1", null, card("f1", "a", 1)))
                        store.dao.put(FlowEntity("card", "c2", null, card("f1", "b", 1)))
                        // No flow row exists for f2, so c3 is there only to show that stage moves
                        // are limited to the cards of the flow being updated.
                        store.dao.put(FlowEntity("card", "c3", null, card("f2", "a", 1)))
                    }
                    block(store)
                } finally {
                    // Closed in finally, so the database is released even when an assertion
                    // throws.
                    database.close()
                }
            }).get()
        } finally {
            pool.shutdown()
        }
    }

    private fun stage(id: String) = JSONObject().put("id", id).put("name", id.uppercase())

    private fun card(flowId: String, stage: String, order: Int) =
        JSONObject().put("flowId", flowId).put("stage", stage).put("name", "Card").put("orderIndex", order).toString()

    /**
     * Reads one key of a card's stored JSON. The !! throws if the card row is missing.
     */
    private fun FlowsStore.field(id: String, key: String) = JSONObject(dao.row("card", id)!!.json).opt(key)

    @Test
    fun aRemovedStageHandsItsCardsToTheChosenOne() = withStore { store ->
        store.update(
            "flow", "f1",
            JSONObject().put("stages", JSONArray().put(stage("b")))
                .put("stageMoves", JSONArray().put(JSONObject().put("from", "a").put("to", "b"))),
        )
        // The update keeps only stage b and asks for the cards in a to move to b, so c1 goes from
        // a to b.
        assertEquals("b", store.field("c1", "stage"))
        assertEquals("b", store.field("c2", "stage"))
        // A card of another flow in a stage of the same name stays where it is.
        assertEquals("a", store.field("c3", "stage"))
        // The flow keeps the new stages without the moves, which travel only in the one update sent.
        val flow = JSONObject(store.dao.row("flow", "f1")!!.json)
        assertFalse(flow.has("stageMoves"))
        assertEquals(1, flow.getJSONArray("stages").length())
        // single() also asserts that exactly one operation is waiting to be sent.
        val sent = store.dao.pending().single()
        assertEquals("crm:updateFlow", sent.command)
        assertEquals("b", JSONObject(sent.payload).getJSONArray("stageMoves").getJSONObject(0).getString("to"))
    }

    @Test
    fun aDroppedCardTakesItsNewStageAndTheLaneIsRenumbered() = withStore { store ->
        store.enqueue(
            "card", "c1", "crm:reorderLeads",
            JSONObject().put("orderedIds", JSONArray().put("c1").put("c2"))
                .put("move", JSONObject().put("leadId", "c1").put("flowId", "f1").put("stage", "b")),
        )
        // The move payload sets c1's stage, and orderedIds renumbers the lane from 1 in list
        // order: c1 gets 1 and c2 gets 2.
        assertEquals("b", store.field("c1", "stage"))
        assertEquals(1, store.field("c1", "orderIndex"))
        assertEquals(2, store.field("c2", "orderIndex"))
        assertEquals("b", store.field("c2", "stage"))
    }

    @Test
    fun completingAnActivityWithoutTaskIdLeavesCardsWithoutNextStepAlone() = withStore { store ->
        store.enqueue("activity", "a1", "crm:completeActivity", JSONObject())
        // An empty payload has no task id, so the card's tail column stays null.
        assertEquals(null, store.dao.row("card", "c1")!!.tail)
        assertFalse(JSONObject(store.dao.row("card", "c1")!!.json).has("nextStepTaskId"))
    }
}
