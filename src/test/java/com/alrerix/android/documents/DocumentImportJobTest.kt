package com.alrerix.android.documents

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.TestBackend
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.NotesRepository
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Importing documents (J12): a DOCX shared to the app is offered in the choice sheet, converted by
 * the service and written as a new note that the app opens; Drive stays off unless connected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class DocumentImportJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()
    private val api = MockWebServer()

    @After
    fun stop() {
        api.shutdown()
        backend.close()
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun sharedDocxIsConvertedIntoANewNote() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        backend.signIn(context)
        ApiClient.BASE_URL = api.url("/").toString().trimEnd('/')
        api.enqueue(MockResponse().setBody(JSONObject().put("kind", "docx").put("pages", 1)
            .put("text", "# Quarterly plan\n\nShip the report.").toString()))
        val docx = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p/></w:body></w:document>".toByteArray())
            }
        }.toByteArray()
        val uri = Uri.parse("content://com.other.files/shared/Plan.docx")
        shadowOf(context.contentResolver).registerInputStream(uri, docx.inputStream())

        val docs = DocumentsViewModel(context)
        assertFalse(DocumentRequests.driveConnected)
        var opened: String? = null
        docs.openNote = { opened = it }
        docs.receive(listOf(uri), DocOrigin.SHARE)
        until { docs.sheet == DocSheet.Choose }
        assertEquals(listOf("Plan.docx"), docs.pending.map { it.name })
        // The sheet's convert choice, then its button.
        docs.choice = DocChoice.CONVERT
        docs.confirm()
        org.robolectric.shadows.ShadowLog.stream = System.out
        try { until { opened != null } } finally { println("DBG notice=${docs.notice} busy=${docs.busy} sheet=${docs.sheet} reqs=${api.requestCount}") }

        val request = api.takeRequest().body.readUtf8()
        assertTrue("Plan.docx" in request && "estimate" in request)
        val store = runBlocking(Dispatchers.IO) { NotesRepository.session(context).store }
        val note = runBlocking(Dispatchers.IO) { requireNotNull(store.dao.note(opened!!)) }
        assertEquals("Plan", note.title)
        assertEquals("# Quarterly plan\n\nShip the report.", runBlocking(Dispatchers.IO) { store.body(requireNotNull(note.bodyRef)) })
    }
}
