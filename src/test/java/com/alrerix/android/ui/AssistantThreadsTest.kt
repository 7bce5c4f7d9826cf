/*
 * Checks how AssistantViewModel tracks the open thread and how the top-level turnAppActions and
 * turnReceipts helpers read a turn's replies. The model tests feed AssistantSnapshot values
 * through applySnapshot and select, then read completedElsewhere, messages and operations. The
 * last test works on ConversationRow lists directly, without the model.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.assistant.AssistantAppActions
import com.alrerix.android.assistant.AssistantDisplayMessage
import com.alrerix.android.assistant.AssistantMessage
import com.alrerix.android.assistant.AssistantOperation
import com.alrerix.android.assistant.AssistantSnapshot
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How the assistant screens follow threads and rebuild a reply's app actions. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AssistantThreadsTest {
    /**
     * JUnit builds a new test instance per method, so each test starts with a model that has no
     * open thread and no earlier snapshot.
     */
    private val model = AssistantViewModel(ApplicationProvider.getApplicationContext())

    /**
     * payloadRef comes from the id, so turn("t1", "a", "done") carries "p-t1".
     */
    private fun turn(id: String, thread: String, state: String) =
        AssistantOperation(id = id, threadId = thread, kind = "turn", payloadRef = "p-$id", state = state)

    /**
     * The metadata object is serialized into the row as a string, and the displayed text is "text
     * " plus the id.
     */
    private fun message(id: String, thread: String, operation: String, deleted: Boolean = false, metadata: JSONObject = JSONObject()) =
        AssistantDisplayMessage(
            AssistantMessage(id, thread, "assistant", "t-$id", 1, operation, metadata.toString(), deleted),
            "text $id",
        )

    @Test
    fun aTurnThatFinishesInAnotherThreadIsReportedUntilThatThreadIsOpened() {
        // Thread b is opened before any snapshot, so its turn finishing later is not reported.
        model.select("b")
        // This first snapshot records t1 and t2 as in flight, in the states "sending" and
        // "waiting".
        model.applySnapshot(AssistantSnapshot(operations = listOf(turn("t1", "a", "sending"), turn("t2", "b", "waiting"))))
        // The turn of the open thread finishing is not news; a turn that was never in flight is not either.
        model.applySnapshot(AssistantSnapshot(operations = listOf(turn("t1", "a", "sending"), turn("t2", "b", "done"), turn("t3", "c", "done"))))
        // Here t2 finished in the open thread, t3 showed up already done without having been seen
        // in flight, and t1 is still sending, so nothing is reported.
        assertNull(model.completedElsewhere)

        model.applySnapshot(AssistantSnapshot(operations = listOf(turn("t1", "a", "done"), turn("t2", "b", "done"))))
        // t1 went from sending to done in thread a, which is not open, so a is reported.
        assertEquals("a", model.completedElsewhere)
        // Opening another thread keeps the report; opening the thread it names clears it.
        model.select("c")
        assertEquals("a", model.completedElsewhere)
        model.select("a")
        assertNull(model.completedElsewhere)
    }

    @Test
    fun theScreenShowsOnlyTheOpenThreadsLiveMessagesAndOperations() {
        // The snapshot arrives before any thread is selected, so filtering happens when the thread
        // is chosen, not when the snapshot is applied.
        model.applySnapshot(
            AssistantSnapshot(
                messages = listOf(message("m1", "a", "t1"), message("m2", "b", "t2"), message("m3", "a", "t3", deleted = true)),
                operations = listOf(turn("t1", "a", "done"), turn("t2", "b", "done")),
            ),
        )
        model.select("a")
        // m2 is in thread b and m3 is deleted, which leaves only m1.
        assertEquals(listOf("m1"), model.messages.map { it.row.id })
        assertEquals(listOf("t1"), model.operations.map { it.id })
    }

    @Test
    fun aReplyOffersTheButtonsOfItsTurnsLastAcceptedOffer() {
        // An accepted offer is a tool result with status "ok" whose items are each serialized by
        // AssistantAppActions.json.
        fun offer(vararg items: AssistantAppActions.Item) = JSONObject()
            .put("action", AssistantAppActions.TOOL)
            .put("result", JSONObject().put("status", "ok").put("items", JSONArray(items.map(AssistantAppActions::json))))
        // A rejected result has no items.
        val rejected = JSONObject().put("action", AssistantAppActions.TOOL).put("result", JSONObject().put("status", "rejected"))
        // m1 and m2 both belong to turn t1, and m3 belongs to t2.
        val rows = listOf(
            ConversationRow(message("m1", "a", "t1", metadata = JSONObject().put("results", JSONArray().put(offer(AssistantAppActions.Item.TranscribeFile))))),
            ConversationRow(message("m2", "a", "t1", metadata = JSONObject().put("results", JSONArray().put(offer(AssistantAppActions.Item.Feedback("report", "It stops"))).put(rejected)))),
            ConversationRow(message("m3", "a", "t2", metadata = JSONObject().put("results", JSONArray().put(offer(AssistantAppActions.Item.TranscribeFile))))),
        )
        // m2 is t1's later reply, and its results are an ok offer followed by a rejection. The
        // expected Feedback item shows that the rejection does not replace the offer, and that
        // m1's TranscribeFile is superseded.
        assertEquals(listOf(AssistantAppActions.Item.Feedback("report", "It stops")), turnAppActions(rows, "t1"))
        // One result from m1 plus two from m2 gives 3, so every result is counted, rejected ones
        // included.
        assertEquals(3, turnReceipts(rows, "t1").size)
        // A turn with no replies gives an empty list, not null.
        assertEquals(emptyList<AssistantAppActions.Item>(), turnAppActions(rows, "t9"))
    }
}
