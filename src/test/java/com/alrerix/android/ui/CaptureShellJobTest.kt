/*
 * Capture from the shell, driven from the launcher: the capture button's menu reaches its pages,
 * an in-person meeting in Spanish shows its live text, pauses, resumes and
 * finishes into a translated note with a summary asked for, Cancel meeting stops a meeting and
 * keeps it cancelled, a silent take shows the voice check, a required update keeps capture
 * closed, and a dictation from the shortcut on a first start is not drawn under the welcome guide.
 */
package com.alrerix.android.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.R
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiWorker
import com.alrerix.android.capture.cancelledDeletesAt
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.capture.Voice
import com.alrerix.android.launchApp
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.net.TranslateClient
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.system.UpdateGate
import com.alrerix.android.waitForTag
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CaptureShellJobTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()
    private val live = MockWebServer()
    private var service: ServiceController<CaptureService>? = null
    private var commands = 1

    @After
    fun stop() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
        backend.close()
        live.shutdown()
    }

    /**
     * The live service: ready at once, a partial while audio comes, the final turn when asked to stop, translated into
     * Spanish when the connection asked for it.
     */
    private class Live(spanish: Boolean) : WebSocketListener() {
        private var samples = 0L
        private val served = if (spanish) ""","translation_language":"es"""" else ""
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"type":"ready"$served}""") }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (samples == 0L) webSocket.send("""{"type":"transcript","is_final":false,"start":0,"text":"we agree"}""")
            samples += bytes.size / 2
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!text.contains("stop")) return
            webSocket.send("""{"type":"transcript","is_final":true,"start":0,"end":${samples / 16 + 1_000},"text":"we agree to ship on friday","segment_id":"s1","source_language":"en","translated_text":"acordamos enviar el viernes"$served}""")
            webSocket.send("""{"type":"samples_ack","received_samples":${samples + 16_000}}""")
            webSocket.send("""{"type":"stopped"}""")
        }
    }

    private fun signedIn() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Every client whose base address is a setting goes to the local backend.
        val base = backend.server.url("/").toString().trimEnd('/')
        ApiClient.BASE_URL = base
        TranslateClient.BASE_URL = base
        TranscribeRepository.BASE_URL = base
        backend.signIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Hands the capture service each command the app sends it, as Android would. */
    private fun serve() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != CaptureService::class.java.name) continue
            service = (service?.withIntent(intent) ?: Robolectric.buildService(CaptureService::class.java, intent).create())
                .startCommand(0, commands++)
        }
    }

    private fun waitServing(what: () -> Boolean) = try {
        // What the app posts to the main thread runs only when the test idles Robolectric's paused looper.
        rule.waitUntil(60_000) { serve(); shadowOf(Looper.getMainLooper()).idle(); what() }
    } catch (e: Throwable) {
        println("capture service: ${CaptureService.state.value} served=${service != null}")
        rule.waitForTag("never-shown", 0)
        throw e
    }

    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(block).get() } finally { pool.shutdown() }
    }

    /** Holds the capture button of the Notes tab: the capture menu opens. */
    private fun openMenu() {
        rule.waitForTag("alrerix-button")
        rule.onNodeWithTag("alrerix-button").performTouchInput { longClick() }
        rule.waitForTag("capture-menu")
    }

    /** An in-person meeting from the capture menu: its page shows once the recording is asked for. */
    private fun startMeeting(target: String? = null) {
        openMenu()
        rule.onNode(hasText(app.getString(R.string.capture_menu_meeting)) and hasAnyAncestor(hasTestTag("capture-menu")), useUnmergedTree = true).performScrollTo().performClick()
        rule.waitForTag("meeting-in-person")
        rule.onNodeWithTag("meeting-in-person").performClick()
        rule.waitForTag("capture-cta")
        target?.let {
            rule.onNodeWithContentDescription(app.getString(R.string.cui_options)).performClick()
            rule.onNode(hasText(app.getString(R.string.cui_target)), useUnmergedTree = true).performClick()
            rule.onNodeWithTag("capture-target-$it").performClick()
        }
        rule.onNodeWithTag("capture-cta").performClick()
        rule.waitForTag("meeting-surface")
    }

    private fun skipGuide() {
        rule.waitForTag("library")
        if (rule.onAllNodes(hasTestTag("guide-skip")).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithTag("guide-skip").performClick()
    }

    @Test
    fun theCaptureMenuOpensFromTheNotesTabAndReachesItsPages() {
        signedIn()
        launchApp(app).use { scenario ->
            skipGuide()
            listOf(
                R.string.capture_menu_link to "capture-link",
                R.string.capture_menu_read to "capture-read",
                R.string.capture_menu_translate to "capture-translate",
                R.string.capture_menu_media to "capture-file",
            ).forEach { (tile, page) ->
                openMenu()
                rule.onNode(hasText(app.getString(tile)) and hasAnyAncestor(hasTestTag("capture-menu")), useUnmergedTree = true).performScrollTo().performClick()
                rule.waitForTag(page)
                // The back key goes to the topmost window: the page's sheet (and the Files page's chooser) first.
                repeat(3) {
                    if (rule.onAllNodes(hasTestTag("capture-host")).fetchSemanticsNodes().isEmpty()) return@repeat
                    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.onBackPressed() ?: scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    rule.waitForIdle()
                }
                rule.onAllNodes(hasTestTag("capture-host")).assertCountEquals(0)
                rule.waitForTag("library")
            }
        }
    }

    @Test
    fun anInPersonMeetingShowsLiveTextPausesResumesAndFinishesIntoANote() {
        live.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/v1/live/stream")) MockResponse().withWebSocketUpgrade(Live(request.path!!.contains("translate_to=es")))
                else MockResponse().setResponseCode(404)
        }
        live.start()
        signedIn()
        // The meeting's live stream is this test's own server, not the stand-in's that signing in points it at.
        LiveMeetingStream.BASE_URL = live.url("/").toString()
        ShadowAudioRecord.setSource(Voice())
        launchApp(app).use {
            skipGuide()
            // The meeting is translated into Spanish, chosen before it starts.
            startMeeting("es")
            // The live text from the stream shows on the meeting page.
            waitServing { rule.onAllNodes(hasText("we agree", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            // While it records, the page's timer counts the service's elapsed time.
            waitServing { CaptureService.state.value.elapsed.let { it >= 1_000 && rule.onAllNodes(hasText(captureTime(it))).fetchSemanticsNodes().isNotEmpty() } }

            rule.onNodeWithContentDescription(app.getString(R.string.cui_pause)).performClick()
            waitServing { CaptureService.state.value.paused }
            rule.onNodeWithContentDescription(app.getString(R.string.cui_resume)).performClick()
            waitServing { !CaptureService.state.value.paused && CaptureService.state.value.sessionId != null }
            // The turn heard before the pause, translated, still shows after the resume, once.
            val shown = { rule.onAllNodes(hasAnyAncestor(hasTestTag("meeting-live")), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString() }
            waitServing { shown().split("acordamos enviar el viernes").size == 2 }
            rule.onNodeWithContentDescription(app.getString(R.string.cui_finish)).performClick()

            // The finish page writes the note and asks for the summary.
            rule.waitForTag("capture-finished")
            val summarize = app.getString(R.string.cui_summarize_meeting)
            waitServing { rule.onAllNodes(hasText(summarize), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText(summarize), useUnmergedTree = true).performClick()
            val repository = io { CaptureUiRepository.open(app) }
            rule.waitUntil(60_000) { io { repository.local.dao.allOperations() }.any { it.command == "summary" } }
            // Online, the queue asks the stand-in and the summary shows on the finish page.
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
            val online = { WorkManager.getInstance(app).getWorkInfosByTag(CaptureUiWorker::class.java.name).get().filter { it.state == WorkInfo.State.ENQUEUED }.forEach { runCatching { driver.setAllConstraintsMet(it.id) } } }
            waitServing { online(); rule.onAllNodes(hasTestTag("summary-report"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            // Asked before the meeting's note was written, the summary is inserted by hand: into that note, not a new one.
            rule.onNode(hasText(app.getString(R.string.cui_insert)) and hasAnyAncestor(hasTestTag("meeting-summary")), useUnmergedTree = true).performClick()
            val notes = { io { NotesRepository.listNotes(app).map { NotesRepository.getNote(app, it.id).content } } }
            // The note holds the meeting's Spanish text, as its live turns were translated.
            waitServing { online(); notes().any { it.contains("acordamos enviar el viernes") && it.contains("The meeting text has") } }
            assertTrue(notes().toString(), notes().count { it.contains("acordamos") || it.contains("The meeting text has") } == 1)
        }
    }

    @Test
    fun cancelMeetingStopsTheRecordingAndKeepsItCancelled() {
        signedIn()
        ShadowAudioRecord.setSource(Voice())
        launchApp(app).use {
            skipGuide()
            startMeeting()
            rule.onNodeWithContentDescription(app.getString(R.string.cui_options)).performClick()
            val cancel = hasText(app.getString(R.string.cui_cancel_meeting)) and hasClickAction()
            waitServing { rule.onAllNodes(cancel).fetchSemanticsNodes().isNotEmpty() }
            val meeting = CaptureService.state.value.sessionId!!
            rule.onNode(cancel).performScrollTo().performClick()
            waitServing { rule.onAllNodes(hasTestTag("capture-cancel-meeting-confirm")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("capture-cancel-meeting-confirm").performScrollTo().performClick()
            // The recording stops untranscribed; Recordings keeps it, cancelled, until its retention ends.
            val repository = io { CaptureUiRepository.open(app) }
            waitServing { io { repository.local.dao.row(meeting) }?.let { cancelledDeletesAt(it) } != null }
            assertTrue(CaptureService.state.value.sessionId == null && io { repository.local.dao.allOperations() }.none { it.captureId == meeting })
        }
    }

    @Test
    fun aSilentTakeShowsTheVoiceCheckUntilItIsAnswered() {
        signedIn()
        ShadowAudioRecord.setSource(Voice(0))
        val repository = io { CaptureUiRepository.open(app) }
        launchApp(app).use { scenario ->
            skipGuide()
            listOf("voice-issue-transcribe", "voice-issue-dismiss").forEach { answer ->
                openMenu()
                rule.onNodeWithTag("capture-dictate").performClick()
                rule.waitForTag("capture-dictation")
                waitServing { (CaptureService.state.value.level?.samples ?: 0L) >= 16_000L }
                val take = CaptureService.state.value.sessionId!!
                rule.onNode(hasText(app.getString(R.string.cui_finish)), useUnmergedTree = true).performClick()
                // The take heard no voice: the voice check shows until it is answered.
                waitServing { rule.onAllNodes(hasTestTag("voice-issue"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithTag(answer).performClick()
                rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("voice-issue"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
                // Transcribing anyway keeps the take's transcription asked for.
                if (answer == "voice-issue-transcribe") rule.waitUntil(60_000) {
                    io { repository.local.dao.allOperations() }.any { it.captureId == take && it.command == "transcribe" && it.state == "pending" }
                }
                // Back to the notes list: the capture page closes on the take's note, which closes in turn.
                rule.onNode(hasContentDescription(app.getString(R.string.cui_back)) and hasAnyAncestor(hasTestTag("capture-dictation"))).performClick()
                rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("capture-host"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            }
        }
    }

    @Test
    fun aRequiredUpdateKeepsTheCaptureSurfaceClosed() {
        signedIn()
        try {
            launchApp(app).use {
                skipGuide()
                openMenu()
                // An update is required; the person looks around meanwhile.
                UpdateGate.required = true
                UpdateGate.browsing = true
                rule.onNodeWithTag("capture-dictate").performClick()
                rule.waitForIdle()
                rule.onAllNodes(hasTestTag("capture-host"), useUnmergedTree = true).assertCountEquals(0)
            }
        } finally {
            // The update state is process-wide.
            UpdateGate.required = false
            UpdateGate.browsing = false
        }
    }

    @Test
    fun aShortcutDictationOnAFirstStartIsNotDrawnUnderTheGuide() {
        signedIn()
        // A first start: the welcome guide is up when the shortcut's dictation opens.
        launchApp(app, SystemEntry.intent(app, "dictate")).use {
            rule.waitForTag("capture-dictation")
            rule.waitForIdle()
            rule.onAllNodes(hasTestTag("guide-skip"), useUnmergedTree = true).assertCountEquals(0)
        }
    }
}
