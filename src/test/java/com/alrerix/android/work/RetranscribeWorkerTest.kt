/*
 * Retranscribing a kept file (the Recordings page's retranscribe goes through
 * RetranscribeWorker.enqueueSession): a server that is down keeps the part queued and asks for a
 * retry; the next run finishes it.
 */
package com.alrerix.android.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.media.MediaImport
import com.alrerix.android.net.FilesTestAccount
import com.alrerix.android.net.TranscribeRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetranscribeWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * The test flips this flag: while it is true every request gets a 503, and afterwards each
     * path is answered by its last segment.
     */
    private var down = true

    @Before
    fun setUp() {
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so the
        // enqueue below has finished before any worker is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server.dispatcher = object : Dispatcher() {
            // Paths are matched by their last segment only: jobs gives a job id, run a completed
            // status with one of one chunk, and result the text.
            override fun dispatch(request: RecordedRequest): MockResponse = if (down) MockResponse().setResponseCode(503)
            else MockResponse().setBody(
                when (request.path!!.substringAfterLast('/')) {
                    "jobs" -> """{"id":"job3"}"""
                    "run" -> """{"status":"completed","processed_chunks":1,"total_chunks":1}"""
                    "result" -> """{"text":"said again"}"""
                    else -> "{}"
                },
            )
        }
        server.start()
        // The repository's base URL points at the mock server, with the trailing slash removed.
        TranscribeRepository.BASE_URL = server.url("/").toString().trimEnd('/')
        FilesTestAccount.signIn(context)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun unreachableServerKeepsThePartQueuedUntilTheNextRun() {
        // 2048 bytes, each 7, are imported as talk.m4a; the store then finds the stored file
        // together with its session.
        val imported = MediaImport.copyToStorage(context, FilesTestAccount.shared(context, "talk.m4a", ByteArray(2048) { 7 }))!!
        val store = CaptureRuntime.get(context).store
        val session = store.find(imported.file)!!.first
        RetranscribeWorker.enqueueSession(context, session.id)
        // Each call builds a fresh worker and runs doWork to completion, so the two runs below are
        // separate workers over the same store.
        val worker = { runBlocking { TestListenableWorkerBuilder<RetranscribeWorker>(context).build().doWork() } }

        assertEquals(ListenableWorker.Result.retry(), worker())
        val waiting = store.get(session.id).chunks.single()
        // With the server down, the part's single chunk stays pending upload and carries an issue
        // whose action is retry.
        assertEquals(ChunkState.PENDING_UPLOAD to CaptureAction.RETRY, waiting.state to waiting.issue?.action)

        down = false
        // Once the server answers, the same queued part completes through jobs, run and result.
        assertEquals(ListenableWorker.Result.success(), worker())
        // Results are read for the signed-in owner, and the one chunk holds the text from the
        // result answer.
        assertEquals(listOf("said again"), store.orderedResults(session.id, CaptureRuntime.owner(context)!!).map { it.second })
    }
}
