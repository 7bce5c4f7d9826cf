/*
 * A dictation started the way the capture surface starts it records the microphone through the
 * capture service, its chunks are transcribed by the speech backend, and "Insert" saves the text as
 * a note.
 */
package com.alrerix.android.capture

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.DictateCaptureTransport
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.ui.AppViewModel
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The whole dictation path runs under Robolectric against a MockWebServer, and the main looper is
 * driven by until.
 */
@RunWith(RobolectricTestRunner::class)
class DictationJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @After
    fun tearDown() {
        // The Voice source would otherwise stay installed for later tests.
        ShadowAudioRecord.clearSource()
        server.shutdown()
    }

    @Test
    fun aDictationIsRecordedTranscribedAndInsertedAsANote() {
        // SynchronousExecutor runs enqueued work right away on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Only /v1/dictate answers; any other path gets a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/v1/dictate") MockResponse().setBody("""{"text":"buy milk and bread"}""")
                else MockResponse().setResponseCode(404)
        }
        server.start()
        // server.url("/") ends with a slash, so it is trimmed off the base URL.
        TranscribeRepository.BASE_URL = server.url("/").toString().trimEnd('/')
        signIn(app, "dictation-job")
        // Without RECORD_AUDIO the capture could not open the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Voice())

        val vm = AppViewModel(app)
        vm.initializeCaptures()
        until("initialised captures") { vm.captureInitialized }
        // The surface's "start-dictation" action: the capture service is started for a new note.
        vm.startCapture(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // startCapture only sends a start intent, so the test builds the service from it and
        // delivers it as start id 1.
        val service = Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Voice delivers 16,000 samples each second, so this waits for about one second of audio.
        until("heard a second of voice") { (vm.captureService.level?.samples ?: 0L) >= 16_000L }
        // The id is taken now because sessionId becomes null once the stop finishes.
        val id = vm.captureService.sessionId!!

        // The surface's "finish" action stops the service, which seals and sends the audio.
        vm.captureCommand(CaptureService.ACTION_STOP)
        // The stop intent reaches the same service as start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val store = CaptureRuntime.get(app).store
        until("transcribed the take") {
            // The isNotEmpty check keeps an empty chunk list from passing the all check.
            vm.captureService.sessionId == null && store.get(id).chunks.let { c -> c.isNotEmpty() && c.all { it.state == ChunkState.COMPLETED } }
        }
        assertEquals(CaptureKind.DICTATION, store.get(id).kind)
        assertTrue(store.orderedResults(id, store.get(id).owner).any { it.second == "buy milk and bread" })

        // "Insert" on the finish card saves the text as a note.
        var done = false
        // The callback sets done when the save has finished.
        vm.viewModelSaveDictation(null) { done = true }
        until("saved the note") { done && vm.notes.any { it.source == NotesRepository.sourceFor(CaptureKind.DICTATION) } }
        val note = vm.notes.single { it.source == NotesRepository.sourceFor(CaptureKind.DICTATION) }
        var content = ""
        // The note is fetched on its own thread and joined, so content is set before the
        // assertion.
        Thread { content = NotesRepository.getNote(app, note.id).content }.apply { start(); join() }
        // The content is the failure message, so a mismatch shows what the note holds.
        assertTrue(content, content.contains("buy milk and bread"))
    }

    @Test
    fun onlyTheLastPartOfAFinalChunkEndsTheSession() {
        // Each request's is_final value is recorded in arrival order. The list is guarded because
        // the dispatcher runs on the server's threads.
        val flags = mutableListOf<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val form = request.body.readUtf8()
                // The regex finds the is_final form part, skips its headers up to the blank line,
                // and captures the word that follows.
                synchronized(flags) { flags += Regex("name=\"is_final\"[\\s\\S]*?\r\n\r\n(\\w+)").find(form)!!.groupValues[1] }
                // Replies are numbered by requests seen, so the first gets "part 1" and the second
                // "part 2".
                return MockResponse().setBody("""{"text":"part ${flags.size}"}""")
            }
        }
        server.start()
        signIn(app, "dictation-parts")
        // The session and its final chunk are built directly, but CaptureRuntime.owner still needs
        // the sign-in above.
        val session = CaptureSession("s1", CaptureRuntime.owner(app)!!, CaptureKind.DICTATION, createdAt = 0L)
        val chunk = CaptureChunk("c1", 0, "c1.wav", "audio/wav", pcm = true, isFinal = true)
        // A long final chunk prepared as two parts, sent in order.
        val parts = listOf(File(app.cacheDir, "p0.wav"), File(app.cacheDir, "p1.wav")).onEach { it.writeBytes(ByteArray(64)) }
        val transport = DictateCaptureTransport(OkHttpClient(), server.url("/").toString().trimEnd('/'), { AuthStore.token(app) }, { it })
        val text = transport.transcribe(session, chunk, AudioPreparation.Prepared(parts, AudioLevel(32, 0.0, 0), 1.0)) { _, _ -> }
        // The part texts are joined with a space in sending order.
        assertEquals("part 1 part 2", text)
        // Although the chunk is final, only the last part is sent with is_final true.
        assertEquals(listOf("false", "true"), flags)
    }
}
