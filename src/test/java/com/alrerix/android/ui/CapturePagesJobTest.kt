/*
 * From the capture pages themselves: a zip added on the Batch page is opened as an
 * archive, a link typed on the Link page and sent with Transcribe becomes a server link job, and
 * text typed on the Read page is sent to be read aloud.
 * The online meeting page without a meeting link: Ask the organizer puts the request for the link on the clipboard.
 * There too: a recording trashed from its sheet on the Recordings page goes to the trash
 * (and a transcribed one's Open shows it on its page on a phone),
 * and a speaker renamed on a meeting's finish page gets the name beside the others' names.
 * A batch's failed file: its Retry on the Batch page puts its transcription back in the queue.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.ClipboardManager
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.PickedDocuments
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.FilesTestAccount
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.SpeechPlayer
import com.alrerix.android.net.TranscribeRepository
import java.io.File
import com.alrerix.android.waitForTag
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CapturePagesJobTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.start()
        ApiClient.BASE_URL = server.url("/").toString().trimEnd('/')
        FilesTestAccount.signIn(app)
    }

    @After
    fun tearDown() {
        SpeechPlayer.stop()
        server.shutdown()
    }

    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(block).get() } finally { pool.shutdown() }
    }

    /** The capture host over [page] with [selected] chosen and [batch] listed; the server edition, where links are read by the server. */
    private fun show(page: CapturePage, selected: String? = null, batch: List<String> = emptyList()) = rule.setContent {
        AlrerixTheme {
            CompositionLocalProvider(LocalPlayEdition provides true) {
                CaptureHost(AppViewModel(app), CaptureViewState(page).apply { selectedId = selected; this.batch = batch }, true, {}, {}, {}, {}, 0)
            }
        }
    }

    @Test
    fun linkTypedOnTheLinkPageIsQueuedForTheServer() {
        show(CapturePage.Link)
        rule.onNodeWithTag("link-field").performTextInput("https://youtu.be/abc123")
        rule.onNodeWithTag("capture-cta").performClick()
        val repository = io { CaptureUiRepository.open(app) }
        rule.waitUntil(60_000) { io { repository.local.dao.pending() }.any { it.command == "link" } }
        val job = JSONObject(io { repository.local.dao.pending() }.single { it.command == "link" }.payload)
        assertEquals("https://youtu.be/abc123" to true, job.getString("url") to job.getBoolean("deliver"))
    }

    @Test
    fun aRecordingTrashedFromItsSheetGoesToTheTrash() {
        val repository = io { CaptureUiRepository.open(app) }
        val id = io { repository.import(listOf(FilesTestAccount.shared(app, "memo.mp3", ByteArray(4096) { it.toByte() }))) }.single()
        show(CapturePage.Recordings)
        rule.waitForTag("recording-$id")
        rule.onNode(hasContentDescription(app.getString(R.string.cui_options)) and hasAnyAncestor(hasTestTag("recording-$id"))).performClick()
        rule.onNodeWithText(app.getString(R.string.cui_trash)).performClick()
        rule.waitUntil(60_000) { io { repository.local.dao.row(id) }!!.trashed }
        // A transcribed dictation's Open shows it on the dictation page of this narrow screen.
        io { repository.local.dao.put(CaptureRow("d1", repository.owner, "DICTATION", "Memo", System.currentTimeMillis(), "COMPLETED")) }
        rule.waitForTag("recording-d1")
        rule.onNode(hasContentDescription(app.getString(R.string.cui_open)) and hasAnyAncestor(hasTestTag("recording-d1"))).performClick()
        rule.waitForTag("capture-dictation")
    }

    @Test
    fun aRenamedSpeakerIsNamedBesideTheOthers() {
        val repository = io { CaptureUiRepository.open(app) }
        io {
            repository.local.dao.put(CaptureRow("m1", repository.owner, "MEETING", "Standup", System.currentTimeMillis(), "COMPLETED",
                metadata = """{"speakerNames":{"0":"Ana"}}""", segments = """[{"speaker":"0","text":"hi"},{"speaker":"1","text":"yes"}]"""))
        }
        show(CapturePage.Finished, "m1")
        rule.waitUntil(60_000) { rule.onAllNodesWithText(app.getString(R.string.cui_rename)).fetchSemanticsNodes().size == 2 }
        // The second speaker's Rename: the sheet takes the name and saves it.
        rule.onAllNodesWithText(app.getString(R.string.cui_rename))[1].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Luis")
        rule.onNodeWithTag("capture-cta").performClick()
        rule.waitUntil(60_000) { JSONObject(io { repository.local.dao.row("m1") }!!.metadata).optJSONObject("speakerNames")?.optString("1") == "Luis" }
        assertEquals("Ana", JSONObject(io { repository.local.dao.row("m1") }!!.metadata).getJSONObject("speakerNames").getString("0"))
    }

    @Test
    fun textTypedOnTheReadPageIsReadAloud() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val audio = "data:audio/mpeg;base64," + Base64.encodeToString(ByteArray(64) { 1 }, Base64.NO_WRAP)
        server.enqueue(MockResponse().setBody(JSONObject().put("audio_url", audio).toString()))
        show(CapturePage.Read)
        rule.onNodeWithTag("reading-text").performTextInput("Read this out.")
        rule.onNodeWithTag("capture-cta").performClick()
        val request = server.takeRequest(20, TimeUnit.SECONDS)!!
        assertEquals("/v1/tts" to "Read this out.", request.path to JSONObject(request.body.readUtf8()).getString("text"))
    }

    @Test
    fun askTheOrganizerCopiesTheRequestForTheLink() {
        show(CapturePage.MeetingNoLink)
        rule.onNodeWithTag("meeting-ask-link").performClick()
        rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("meeting-ask-link") and hasText("Copied")).fetchSemanticsNodes().isNotEmpty() }
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("could you send me the link to today's meeting?"))
    }

    @Test
    fun zipAddedOnTheBatchPageIsOpenedAsAnArchive() {
        val zip = File(app.cacheDir, "pair.zip").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("two.wav")); it.write(ByteArray(64)) }
        }
        // The document picker answers with the zip, as a document of its provider (name, size, type).
        Robolectric.buildContentProvider(PickedDocuments::class.java).create(PickedDocuments.AUTHORITY)
        val picked = PickedDocuments.uri(zip)
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { zip.inputStream() }
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, listOf(picked))
                }
            }
        }
        val vm = AppViewModel(app)
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                AlrerixTheme { CaptureHost(vm, CaptureViewState(CapturePage.Batch), true, {}, {}, {}, {}, 0) }
            }
        }
        rule.onNodeWithText("Cui add").performClick()
        rule.onNodeWithTag("media-other").performClick()
        // ArchiveImport lists it (here its blank name patterns take it for a .tar.gz), so it is not copied in as a file.
        rule.waitUntil(60_000) { vm.error != null }
        assertTrue(vm.error, vm.error!!.startsWith("Could not open the archive."))
        assertTrue(io { CaptureUiRepository.open(app).local.dao.rows() }.none { it.title == "pair.zip" })
    }

    @Test
    fun aFailedFileIsRetriedFromItsRow() {
        // The transcription server refuses the file's job (400): the queue keeps the transcription as failed.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(400)
        }
        TranscribeRepository.BASE_URL = ApiClient.BASE_URL
        val repository = io { CaptureUiRepository.open(app) }
        val id = io { repository.import(listOf(FilesTestAccount.shared(app, "memo.mp3", ByteArray(4096) { it.toByte() }))) }.single()
        val op = io { repository.continueTranscription(id) }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("capture-ui-${NotesRepository.account(app)!!.key()}").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
        rule.waitUntil(60_000) { io { repository.local.dao.operation(op) }!!.state == "failed" }
        show(CapturePage.Batch, batch = listOf(id))
        rule.waitForTag("batch-$id")
        rule.onNode(hasText(app.getString(R.string.cui_retry)) and hasAnyAncestor(hasTestTag("batch-$id"))).performClick()
        rule.waitUntil(60_000) { io { repository.local.dao.operation(op) }!!.state == "pending" }
    }
}
