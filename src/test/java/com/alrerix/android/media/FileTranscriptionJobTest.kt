/*
 * An audio file shared into the app is copied in by MediaImport and offered for the File page;
 * its transcription is queued and run by the capture queue's worker against a transcription server,
 * and its transcript becomes a note in the folder chosen for it.
 */
package com.alrerix.android.media

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.net.FilesTestAccount
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.ui.AppViewModel
import java.util.concurrent.Executors
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileTranscriptionJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The transcription job server: create, resume point, upload, split, run, result.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                when (request.path!!.substringAfterLast('/')) {
                    "jobs" -> """{"id":"job1"}"""
                    "uploads" -> """{"original_parts":0}"""
                    "run" -> """{"status":"completed","processed_chunks":1,"total_chunks":1}"""
                    "result" -> """{"text":"hello from the file"}"""
                    else -> "{}"
                },
            )
        }
        server.start()
        TranscribeRepository.BASE_URL = server.url("/").toString().trimEnd('/')
        FilesTestAccount.signIn(context)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(block).get() } finally { pool.shutdown() }
    }

    @Test
    fun sharedAudioIsImportedAndTranscribed() {
        // What MainActivity.consumeShare hands the view model for a shared audio stream.
        val vm = AppViewModel(context)
        vm.shareMedia(listOf(FilesTestAccount.shared(context, "memo.mp3", ByteArray(4096) { it.toByte() })))
        val deadline = System.currentTimeMillis() + 60_000
        while (vm.sharedCaptureIds.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A file that was copied in is not reported as a storage failure.
        assertNotEquals(CaptureRuntime.get(context).store.issues.value.toString(), context.getString(R.string.capture_storage_error), vm.error)
        val repository = io { CaptureUiRepository.open(context) }
        val row = io { repository.local.dao.row(vm.sharedCaptureIds.single()) }!!
        assertEquals("FILE" to "memo.mp3", row.kind to row.title)

        // The repository call the File page's Transcribe makes (CaptureHost), saved in a new folder.
        val folder = io { NotesRepository.createFolder(context, "Tone tests", null) }
        io { repository.continueTranscription(row.id, JSONObject().put("deliver", true).put("folder", folder.id)) }
        val work = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        var text = ""
        var notes = emptyList<Note>()
        while (notes.isEmpty() && System.currentTimeMillis() < deadline + 60_000) {
            work.getWorkInfosForUniqueWork("capture-ui-${NotesRepository.account(context)!!.key()}").get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            Thread.sleep(100)
            text = io { repository.local.text(repository.local.dao.row(row.id)?.textRef) }
            notes = io { NotesRepository.listNotes(context, folder.id) }
        }
        assertEquals("hello from the file", text)
        assertEquals("/v1/transcribe/jobs", server.takeRequest().path)
        // The transcript is a note titled with the file's name, in the chosen folder.
        assertEquals(listOf("memo.mp3"), notes.map { it.title })
    }
}
