/*
 * Drives the bubble's Correct and Translate tools end to end against a text field in another app.
 * focus() builds an editable accessibility node and stores it in FocusedField.node, which the
 * shadowed findFocus hands to the service. connect() signs in, grants bubble consent, clears the
 * runtime singleton, connects FieldFocusAccessibilityService by reflection, and points the
 * runtime's text client at the mock server. Each test enqueues one server reply, starts a tool
 * with begin and waits through until() for the stage it expects. It then calls insert and checks
 * either the field's text or the clipboard.
 */
package com.alrerix.android.overlay

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import android.text.InputType
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.net.FilesTestAccount
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

/**
 * The bubble's Correct on the focused field of another app sends the field's text through
 * CompanionTextClient and writes the answer back into that field through the accessibility service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BubbleJobTest.FocusedField::class])
class BubbleJobTest {
    /** The system's answer to "which field has input focus". */
    @Implements(AccessibilityService::class)
    class FocusedField : ShadowAccessibilityService() {
        /**
         * Replaces the real lookup: whatever focus type is asked for, the node the test stored is
         * returned.
         */
        @Implementation
        protected fun findFocus(focus: Int): AccessibilityNodeInfo? = node

        /**
         * The node is kept static so the test can set it without a handle on the shadow instance
         * that Robolectric creates.
         */
        companion object { var node: AccessibilityNodeInfo? = null }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The server is started when the test instance is made and shut down in stop, so each test
     * gets its own server.
     */
    private val server = MockWebServer().apply { start() }
    private val service = Robolectric.buildService(FieldFocusAccessibilityService::class.java)

    @After
    fun stop() {
        service.destroy()
        server.shutdown()
    }

    /**
     * Polls up to 3000 times. Each round advances the main looper's clock by 10 ms and then sleeps
     * 10 ms, so posted main-thread work is counted before ready is checked. If ready never holds,
     * the test fails, naming what was awaited.
     */
    private fun until(what: String, ready: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (ready()) return
            Thread.sleep(10)
        }
        fail("never $what")
    }

    /** A chat app's message field holding [text], cursor at the end, focused. */
    private fun focus(text: String): AccessibilityNodeInfo {
        val field = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.chat"
            isEditable = true
            isEnabled = true
            inputType = InputType.TYPE_CLASS_TEXT
            this.text = text
            setTextSelection(text.length, text.length)
            addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT)
        }
        shadowOf(field).setRefreshReturnValue(true)
        // Imitates the field: a set-text action copies its text argument into the node, and every
        // action reports success.
        shadowOf(field).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                field.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            }
            true
        }
        FocusedField.node = field
        return field
    }

    /** Signed in, bubble consented, the service connected as the system does once it is turned on. */
    private fun connect(): CompanionRuntime {
        FilesTestAccount.signIn(app)
        OverlayPrefs.consent(app, true)
        // One runtime per process: one an earlier test made belongs to another application.
        CompanionRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // onServiceConnected is protected, so it is called by reflection on the created service.
        FieldFocusAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service.create().get())
        return CompanionRuntime.get(app).apply { textClient.baseUrl = server.url("/").toString().trimEnd('/') }
    }

    @Test
    fun correctRewritesTheFocusedFieldOfAnotherApp() {
        val field = focus("I has a apple")
        val runtime = connect()
        server.enqueue(MockResponse().setBody(JSONObject().put("text", "I have an apple").toString()))
        // What the bubble's Correct slice starts while a field can be written into.
        runtime.begin(CompanionTool.CORRECT)
        until("got the correction") { runtime.state.value.current?.stage == CompanionStage.RESULT_READY }
        val request = server.takeRequest()
        assertEquals("/v1/assistant/chat", request.path)
        assertEquals("Bearer ${FilesTestAccount.token}", request.getHeader("Authorization"))
        // The first chat message's content is itself a JSON string, so it is parsed a second time
        // to read the text that was sent.
        val asked = JSONObject(JSONObject(request.body.readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content"))
        assertEquals("I has a apple", asked.getString("text"))

        // The result panel's Replace.
        runtime.insert(runtime.state.value.current!!.id)
        until("inserted it") { runtime.state.value.current?.stage == CompanionStage.INSERTED }
        assertEquals("I have an apple", field.text.toString())
    }

    @Test
    fun aFieldEditedMeanwhileIsLeftAloneAndTheResultWaitsOnTheClipboard() {
        val field = focus("Hola mundo")
        val runtime = connect()
        server.enqueue(MockResponse().setBody(JSONObject().put("text", "Hello world").toString()))
        runtime.begin(CompanionTool.TRANSLATE, "en")
        until("got the translation") { runtime.state.value.current?.stage == CompanionStage.RESULT_READY }
        assertEquals("/v1/translate", server.takeRequest().path)
        // The field changes after the result is ready, so it no longer matches what was read, and
        // the insert leaves it alone.
        field.text = "Hola mundo!"
        runtime.insert(runtime.state.value.current!!.id)
        until("gave up on the field") { runtime.state.value.current?.stage == CompanionStage.UNSUPPORTED }
        assertEquals("Hola mundo!", field.text.toString())
        // Instead of inserting, the process offers to copy, and the result is already on the
        // clipboard.
        assertEquals(CompanionAction.COPY, runtime.state.value.current?.action)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Hello world", clip.getItemAt(0).text.toString())
    }
}
