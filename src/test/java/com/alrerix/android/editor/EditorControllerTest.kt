package com.alrerix.android.editor

import android.app.Application
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The native half of the editor bridge: commands go to the page as one JSON object, and an
 * insert into the open note completes only through the page's "inserted" answer, or fails when
 * the page cannot take it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditorControllerTest {
    private val insertion = NoteInsertion(deliveryId = "d1", noteId = "n1", text = "hola", markdown = true)

    private fun readyController(): Pair<EditorController, WebView> {
        val view = WebView(ApplicationProvider.getApplicationContext())
        val controller = EditorController()
        controller.view = view
        controller.ready = true
        return controller to view
    }

    @Test
    fun commandsReachThePageAsOneJsonObject() {
        val (controller, view) = readyController()
        controller.command("theme", true, JSONObject().put("id", "ignored").put("extra", 1))
        val script = shadowOf(view).lastEvaluatedJavascript
        assertTrue(script.startsWith("window.__whisperEditor?.command("))
        val payload = JSONObject(script.substringAfter("command(").removeSuffix(")"))
        assertEquals("theme", payload.getString("id"))
        assertEquals(true, payload.getBoolean("value"))
        assertEquals(1, payload.getInt("extra"))

        // Once the renderer is gone, commands are dropped.
        controller.rendererGone = "crash"
        controller.command("flush")
        assertEquals(script, shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun anInsertWaitsForThePagesAnswer() {
        // Without a ready page the insert fails at once.
        var early: String? = "unset"
        EditorController().insert(insertion) { early = it }
        assertEquals("editor_not_ready", early)

        val (controller, view) = readyController()
        val results = mutableListOf<String?>()
        controller.insert(insertion) { results += "first:$it" }
        val sent = JSONObject(shadowOf(view).lastEvaluatedJavascript.substringAfter("command(").removeSuffix(")"))
        assertEquals("insert", sent.getString("id"))
        assertEquals("d1", sent.getString("deliveryId"))
        assertEquals("hola", sent.getString("text"))
        assertTrue(sent.getBoolean("markdown"))

        // A second insert of the same delivery replaces the first.
        controller.insert(insertion) { results += "second:$it" }
        assertEquals(listOf<String?>("first:insert_superseded"), results)

        // A blank error from the page means success; the callback runs once.
        controller.inserted(JSONObject().put("type", "inserted").put("deliveryId", "d1").put("error", ""))
        controller.inserted(JSONObject().put("type", "inserted").put("deliveryId", "d1").put("error", "late"))
        assertEquals(listOf<String?>("first:insert_superseded", "second:null"), results)
    }

    @Test
    fun pendingInsertsFailWhenThePageGoes() {
        val (controller, _) = readyController()
        var reason: String? = null
        controller.insert(insertion.copy(deliveryId = "d2")) { reason = it }
        controller.abandonInserts("renderer_gone")
        assertEquals("renderer_gone", reason)
        assertTrue(controller.inserts.isEmpty())
    }
}
