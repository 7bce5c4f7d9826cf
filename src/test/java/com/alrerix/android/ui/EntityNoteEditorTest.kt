package com.alrerix.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodySession
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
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
 * The entity note editor: leaving or finishing waits for the page's answer to its save
 * ("flushed") before it goes on, a failed save keeps the editor open with the failure shown, page
 * events mark the body changed and fill the outline, and the title is committed only when a
 * different, non-blank name was typed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class EntityNoteEditorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val saveFailed = "Could not save. What was already saved is kept. Tap again to continue."
    // A scope that never runs anything: the spell checker's dictionary read stays off the network.
    private val idle = CoroutineScope(Job()).apply { cancel() }
    private val state = EditorUiState()
    private val changed = mutableStateOf(false)
    private val controller = EditorController()
    private val host = TranscriptAudioHost(
        context, idle, state, { _, _ -> }, { JSONArray() }, { null }, { "Lead" }, {},
    )
    private val session = EntityBodySession(
        "lead:1", "Lead", File(Files.createTempDirectory("journal").toFile(), "lead-1.json"), "body",
        { _, _, done -> done() },
    )
    private val spelling = NoteSpelling(context, idle) { _, _, _ -> }

    private fun page(event: JSONObject) = handleEditorEvent(
        controller, notesPalette(), state, spelling, "Lead", context, context, host, idle, session,
        changed, { _, _, _ -> }, { _, _, _ -> }, saveFailed, "en", event,
    )

    @Test
    fun leavingWaitsForTheSaveAnswerAndAFailedSaveStaysOpen() {
        var sent = 0
        var closed = 0
        // Ready page: the save is sent and closing waits for its answer.
        state.flushThen(true, { sent++ }) { closed++ }
        assertEquals(1, sent)
        assertEquals(0, closed)
        // A second action while the first waits is turned away.
        state.flushThen(true, { sent++ }) { closed += 10 }
        assertEquals(1, sent)
        page(JSONObject().put("type", "flushed").put("error", ""))
        assertEquals(1, closed)

        // A failed save drops the action and shows the failure.
        state.flushThen(true, { sent++ }) { closed++ }
        page(JSONObject().put("type", "flushed").put("error", "disk_full"))
        assertEquals(1, closed)
        assertEquals(saveFailed, state.notice)
        assertTrue(state.noticeError)
        assertTrue(state.flushFailed)
        assertFalse(state.saved)
        // Tapping again resends the save and goes on at once; the next good answer clears the
        // failure.
        state.flushThen(true, { sent++ }) { closed++ }
        assertEquals(3, sent)
        assertEquals(2, closed)
        page(JSONObject().put("type", "flushed"))
        assertFalse(state.flushFailed)
        assertEquals("", state.notice)

        // A page that is not ready has nothing to save: the action runs with no save sent.
        state.flushThen(false, { sent++ }) { closed++ }
        assertEquals(3, sent)
        assertEquals(3, closed)
    }

    @Test
    fun pageEventsMarkChangesAndFillTheOutline() {
        page(JSONObject().put("type", "saved"))
        assertTrue(state.saved)
        page(JSONObject().put("type", "changed"))
        assertFalse(state.saved)
        // The change is what makes leaving keep a version.
        assertTrue(changed.value)

        page(
            JSONObject().put("type", "outline").put(
                "items",
                JSONArray()
                    .put(JSONObject().put("title", "Plan").put("pos", 1))
                    .put(JSONObject().put("title", "Deep").put("pos", 40).put("level", 9)),
            ),
        )
        assertTrue(state.outlineRead)
        assertEquals(listOf(OutlineHeading("Plan", 1, 1), OutlineHeading("Deep", 40, 6)), state.outline)

        // A durability error marks the note unsaved again; a selection error only explains itself.
        page(JSONObject().put("type", "saved"))
        page(JSONObject().put("type", "error").put("message", "write_failed"))
        assertFalse(state.saved)
        page(JSONObject().put("type", "saved"))
        page(JSONObject().put("type", "error").put("durability", false).put("message", "selection_crosses_transcript"))
        assertTrue(state.saved)
        assertEquals("Selection spans turns. Pick one turn or paragraph.", state.notice)
        assertFalse(state.noticeError)
    }

    @Test
    fun titleIsCommittedOnlyWhenANewNameWasTyped() {
        val renamed = mutableListOf<String>()
        state.draftTitle = "  Plan B "
        state.commitTitle("Plan", renamed::add)
        state.draftTitle = "Plan B"
        state.commitTitle("Plan B", renamed::add)
        state.draftTitle = "   "
        state.commitTitle("Plan B", renamed::add)
        state.draftTitle = null
        state.commitTitle("Plan B", renamed::add)
        assertEquals(listOf("Plan B"), renamed)
    }
}
