/*
 * An in-person meeting started as the notice's "start-meeting" starts it records the microphone
 * through the capture service, streams it to the live transcription service, shows the live text,
 * its live turns become the meeting note, and the summary asked for it goes into that note.
 */
package com.alrerix.android.capture

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.meeting.LiveTranslations
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.TimeUnit
import com.alrerix.android.ui.AppViewModel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MeetingJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    /**
     * The live service: ready at once, a partial while audio comes, the final turn when asked to
     * stop, translated into Spanish when the connection asked for it.
     */
    private class Live(private val spanish: Boolean) : WebSocketListener() {
        // Counts 16-bit samples: each binary frame of n bytes adds n / 2.
        private var samples = 0L
        // A JSON fragment appended to the ready and final messages; when Spanish was not asked for
        // it is empty, so the message ends right after its last field.
        private val served = if (spanish) ""","translation_language":"es"""" else ""
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"type":"ready"$served}""") }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // The partial is sent only while no samples have been counted, so in practice once, on
            // the first audio frame.
            if (samples == 0L) webSocket.send("""{"type":"transcript","is_final":false,"start":0,"text":"we agree"}""")
            samples += bytes.size / 2
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text frames that do not contain "stop" are ignored.
            if (!text.contains("stop")) return
            // The final turn's end is samples / 16 + 1,000; for example 32,000 samples give 2,000
            // + 1,000 = 3,000.
            webSocket.send("""{"type":"transcript","is_final":true,"start":0,"end":${samples / 16 + 1_000},"text":"we agree to ship on friday","segment_id":"s1","source_language":"en","translated_text":"acordamos enviar el viernes"$served}""")
            // The acknowledgement reports 16,000 more samples than were actually received.
            webSocket.send("""{"type":"samples_ack","received_samples":${samples + 16_000}}""")
            webSocket.send("""{"type":"stopped"}""")
        }
    }

    /**
     * Runs the block on a new thread and joins it; runCatching carries a failure back so
     * getOrThrow rethrows it on the test thread.
     */
    private fun <T> io(block: () -> T): T { var result: Result<T>? = null; Thread { result = runCatching(block) }.apply { start(); join() }; return result!!.getOrThrow() }

    @After
    fun tearDown() {
        // Clears the audio source set for the recording so it does not carry into later tests.
        ShadowAudioRecord.clearSource()
        server.shutdown()
    }

    @Test
    fun anInPersonMeetingShowsLiveTextAndIsSavedAsANote() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/v1/live/stream")) MockResponse().withWebSocketUpgrade(Live(request.path!!.contains("translate_to=es")))
                // The model behind the meeting summary.
                else if (request.path == "/v1/assistant/chat") MockResponse().setBody(JSONObject().put("finish_reason", "stop")
                    .put("text", JSONObject().put("summary", "Shipping is set for friday.").toString()).toString())
                // The capture lease answers late and refuses: the live text is still tried.
                else MockResponse().setResponseCode(404).setHeadersDelay(1, TimeUnit.SECONDS)
        }
        server.start()
        // The live stream base keeps its trailing slash, while the two clients below get it
        // trimmed.
        LiveMeetingStream.BASE_URL = server.url("/").toString()
        ConvexClient.CONVEX_URL = server.url("/").toString().trimEnd('/')
        ApiClient.BASE_URL = server.url("/").toString().trimEnd('/')
        signIn(app, "meeting-job")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the record permission granted and Voice set as the AudioRecord source, the capture
        // service reads audio from Voice.
        ShadowAudioRecord.setSource(Voice())

        val vm = AppViewModel(app)
        vm.initializeCaptures()
        until("initialised captures") { vm.captureInitialized }
        vm.startCapture(
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get(),
            kind = CaptureKind.MEETING, destination = CaptureDestination(null, "android-note"), options = CaptureOptions("en"),
        )
        // Builds the service from the intent that startCapture sent; start id 1 here and 2 for the
        // stop below.
        val service = Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        until("started") { vm.captureService.sessionId != null }
        val id = vm.captureService.sessionId!!
        // The live translation the meeting asks for, as the room's language choice sets it.
        LiveMeetingStream.translateInto(id, "es")
        until("showed the live text") { LiveMeetingStream.display.value?.text == "we agree" }
        assertEquals(id, LiveMeetingStream.display.value!!.sessionId)

        vm.captureCommand(CaptureService.ACTION_STOP)
        // The stop command only runs once the intent it sent is delivered to the same service
        // instance.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val store = CaptureRuntime.get(app).store
        until("kept the live turns") {
            // Done only when the session id has been cleared and the stored session has at least
            // one chunk and every chunk is COMPLETED.
            vm.captureService.sessionId == null && store.get(id).chunks.let { c -> c.isNotEmpty() && c.all { it.state == ChunkState.COMPLETED } }
        }
        assertEquals(CaptureKind.MEETING, store.get(id).kind)
        assertEquals("en", store.get(id).options.language)
        assertEquals(
            listOf(LiveTranslations.Piece("we agree to ship on friday", "acordamos enviar el viernes", "1:s1")),
            LiveTranslations.read(store.directory(id), "es"),
        )

        // Finishing queued the meeting into its note; online, the queue writes it there.
        val repository = io { CaptureUiRepository.open(app) }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marks the constraints met on each ENQUEUED capture worker, ignoring any driver failure.
        // It is called on every poll because the summary queues new work after the note is
        // written.
        val online = { WorkManager.getInstance(app).getWorkInfosByTag(CaptureUiWorker::class.java.name).get().filter { it.state == WorkInfo.State.ENQUEUED }.forEach { runCatching { driver.setAllConstraintsMet(it.id) } } }
        var note = ""
        // Polls until the row's metadata names the note it was delivered to; that id is then used
        // to read the note.
        until("wrote the meeting note") { online(); note = io { JSONObject(repository.local.dao.row(id)!!.metadata).optString("deliveredNote") }; note.isNotEmpty() }
        // The summary asked on the finish page goes into that same note.
        io { repository.summarize(id, true) }
        var content = ""
        // Rereads the note until the summary appears; the next line checks that the live turn is
        // still in it.
        until("summarized into the meeting note") { online(); content = io { NotesRepository.getNote(app, note).content }; content.contains("Shipping is set for friday.") }
        assertTrue(content, content.contains("we agree to ship on friday"))
    }
}
