/*
 * Checks pure helpers of AssistantContext and AssistantDiff on fixed inputs: when tool results
 * count as changing nothing, how engine names fall back to what a model catalog offers, how
 * reviewed diff hunks rebuild text, and how shown text, chat titles and reference links are
 * formed.
 */
package com.alrerix.android.assistant

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a turn rests on: engine choice, the no-changes line and reviewed edits. */
class AssistantContextTest {
    /**
     * One tool-result entry: the action name plus result.status.
     */
    private fun record(action: String, status: String) =
        JSONObject().put("action", action).put("result", JSONObject().put("status", status))

    @Test
    fun noChangesOnlyWhenEveryAttemptedWriteFailed() {
        val writes = setOf("create_note", "propose_edit")
        // With no attempted write the answer is false, so an empty list never adds the no-changes
        // line.
        assertFalse(AssistantContext.changedNothing(JSONArray(), writes))
        // A failed read is not in writes, so it does not count as an attempted write.
        assertFalse(AssistantContext.changedNothing(JSONArray().put(record("read_note", "error")), writes))
        // Every write failed (rejected, read_only), so nothing changed.
        assertTrue(AssistantContext.changedNothing(JSONArray().put(record("propose_edit", "rejected")).put(record("create_note", "read_only")), writes))
        assertFalse(AssistantContext.changedNothing(JSONArray().put(record("propose_edit", "rejected")).put(record("create_note", "saved_on_device")), writes))
        assertEquals("Done.\n\nNo changes.", AssistantContext.withNoChangesLine("Done.", "No changes."))
        // The line is not appended a second time when the text already ends with it.
        assertEquals("Done.\n\nNo changes.", AssistantContext.withNoChangesLine("Done.\n\nNo changes.", "No changes."))
    }

    @Test
    fun enginesFallBackToWhatTheCatalogOffers() {
        // normal has a context window; deep is marked unavailable.
        val models = JSONObject()
            .put("normal", JSONObject().put("contextWindow", 64_000))
            .put("deep", JSONObject().put("available", false))
        assertEquals(listOf("normal"), AssistantContext.visibleEngines(models))
        // Asking for deep falls back to normal because deep is unavailable.
        assertEquals("normal", AssistantContext.usable("deep", models))
        assertEquals(64_000L, AssistantContext.window(models, "normal"))
        assertEquals(null, AssistantContext.window(models, "deep"))
        assertEquals("normal", AssistantContext.engine("unknown"))
        // tierMoved records the requested engine as from when it differs from the one used; the
        // same engine on both sides adds nothing.
        val moved = AssistantContext.moved(JSONObject(), "deep", "normal", models)
        assertEquals("deep", moved.getJSONObject("tierMoved").getString("from"))
        assertFalse(AssistantContext.moved(JSONObject(), "normal", "normal", models).has("tierMoved"))
    }

    @Test
    fun reviewedHunksRebuildTheAcceptedText() {
        val original = "The cat\nsat on\nthe mat.\n"
        // First and third lines differ while the middle line is shared, giving two hunks.
        val proposed = "The dog\nsat on\nthe rug.\n"
        val hunks = AssistantDiff.hunks(original, proposed)
        // Choosing every hunk's replacement gives the proposed text; choosing every old side gives
        // the original back.
        assertEquals(proposed, AssistantDiff.apply(original, hunks, hunks.indices.associateWith { hunks[it].replacement }))
        assertEquals(original, AssistantDiff.apply(original, hunks, hunks.indices.associateWith { hunks[it].old }))
        assertEquals(2, hunks.size)
        // Accepting only the first change keeps the rest of the original.
        val first = AssistantDiff.apply(original, hunks, hunks.indices.associateWith { if (it == 0) hunks[it].replacement else hunks[it].old })
        assertTrue(first.contains("dog") && first.contains("mat"))
    }

    @Test
    fun hiddenReasoningIsNotShown() {
        // The think block and the newline after it are removed from what is shown.
        assertEquals("Answer", AssistantContext.visible("<think>plan</think>\nAnswer"))
        // Surrounding spaces are trimmed and the inner newline and spaces collapse to single
        // spaces.
        assertEquals("Title here", AssistantContext.chatTitle("  Title\n here "))
        // Brackets in the label are escaped with a backslash and the space in the id becomes %20
        // in the ref link.
        assertEquals("[a\\[b\\]](alrerix://ref/v1/note/n%201)", AssistantContext.link("note", "n 1", "a[b]"))
    }
}
