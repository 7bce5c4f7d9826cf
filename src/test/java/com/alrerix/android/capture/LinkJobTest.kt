/*
 * A shared video link is read on the phone (the Python runtime here is a stand-in that
 * answers "unavailable") and is transcribed by the server's link job through the capture queue.
 */
package com.alrerix.android.capture

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.R
import com.alrerix.android.net.FilesTestAccount
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.ui.linkFailure
import java.util.concurrent.Executors
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * The dispatcher reads this field on every request whose path ends in "url", so a test that
     * reassigns it before calling transcribe changes what the link job gets back; by default it is
     * a 200 with the job id and the title "A talk".
     */
    private var linkReply = MockResponse().setBody("""{"id":"job2","title":"A talk"}""")

    @Before
    fun setUp() {
        // A SynchronousExecutor runs queued work on the calling thread as soon as the test driver
        // marks its constraints met, and it has to be installed before CaptureUiRepository is
        // opened and enqueues anything.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server.dispatcher = object : Dispatcher() {
            // Routing looks only at the last path segment, so "/any/prefix/run" and "/run" get the
            // same answer, and every other ending gets a 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringAfterLast('/')) {
                "url" -> linkReply
                "run" -> MockResponse().setBody("""{"status":"completed","processed_chunks":2,"total_chunks":2}""")
                "result" -> MockResponse().setBody("""{"text":"words of the talk"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The trailing slash is trimmed, so the repository's paths are appended to the bare server
        // URL.
        TranscribeRepository.BASE_URL = server.url("/").toString().trimEnd('/')
        FilesTestAccount.signIn(context)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call runs the block on a new single-thread pool, waits for it, and shuts the pool down;
     * a failure inside the block comes back from get() wrapped in an ExecutionException.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(block).get() } finally { pool.shutdown() }
    }

    /** Queues the server link job the Link page's Transcribe needs and runs the worker. */
    private fun transcribe(url: String): Pair<CaptureUiRepository, String> {
        val repository = io { CaptureUiRepository.open(context) }
        val id = io { repository.enqueue("link-draft", "link", JSONObject().put("url", url)) }
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The unique work name is built from the signed-in account's key, and the !! throws if no
        // account is set. Only work that is still ENQUEUED has its constraints met.
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("capture-ui-${NotesRepository.account(context)!!.key()}").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
        val end = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 seconds until the operation leaves "pending" and
        // "sending". After a timeout it returns anyway, so the assertions then see whatever state
        // the operation has reached.
        while (io { repository.local.dao.operation(id)!!.state } in setOf("pending", "sending") && System.currentTimeMillis() < end) Thread.sleep(100)
        return repository to id
    }

    @Test
    fun sharedVideoLinkIsTranscribed() {
        // The trailing "." of the shared sentence is not part of the link, as the next assertion
        // checks.
        val url = LinkAudio.videoLink("Watch this: https://youtu.be/abc123.")!!
        assertEquals("https://youtu.be/abc123", url)
        // Reading the link on the phone reaches the stand-in runtime, which has no interpreter.
        LinkAudio.read(context, url)
        val end = System.currentTimeMillis() + 60_000
        // Idling the main looper on each pass lets results posted to it update LinkAudio.step; the
        // wait stops after 60 seconds.
        while (LinkAudio.step is LinkAudio.Step.Reading && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If the step is not Failed, for example still Reading after the timeout, the cast throws
        // instead of failing the assertion.
        assertEquals(R.string.link_failed_unavailable, linkFailure((LinkAudio.step as LinkAudio.Step.Failed).reason))

        val (repository, id) = transcribe(url)
        val capture = LinkSource.captureOf(io { repository.local.dao.operation(id)!! })!!
        val row = io { repository.local.dao.row(capture)!! }
        assertEquals("LINK" to "A talk", row.kind to row.title)
        assertEquals("words of the talk", io { repository.local.text(row.textRef) })
        // takeRequest returns the first request the server recorded, so this relies on the link
        // request being the first one the job sent.
        assertEquals(url, JSONObject(server.takeRequest().body.readUtf8()).getString("url"))
    }

    @Test
    fun refusedLinkKeepsTheServerReason() {
        // The refusal replaces the default reply before the job is queued. Its detail code has to
        // come out as the operation error "link_private".
        linkReply = MockResponse().setResponseCode(422).setBody("""{"detail":{"code":"LINK_VIDEO_PRIVATE"}}""")
        val (repository, id) = transcribe("https://youtu.be/private1")
        val operation = io { repository.local.dao.operation(id)!! }
        assertEquals("failed" to "link_private", operation.state to operation.error)
        assertEquals(R.string.cui_link_server_private, LinkSource.messageRes("private"))
    }
}
