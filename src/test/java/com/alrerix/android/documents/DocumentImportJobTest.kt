package com.alrerix.android.documents

import android.app.Application
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Importing documents: a table shared to the app is offered in the choice sheet, read on
 * the phone, imported as a Markdown table into a new note that the app opens; Drive stays off
 * unless connected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class DocumentImportJobTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Closed after each test by stop.
     */
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    /**
     * Each pass checks the condition, idles the main looper and sleeps 20 ms; after 60 seconds the
     * check throws "timed out".
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun sharedTableIsImportedIntoANewNote() {
        // WorkManager has to be initialised for tests before the view model or sign-in can enqueue
        // work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        backend.signIn(context)
        val uri = Uri.parse("content://com.other.files/shared/Budget.csv")
        // The resolver serves this stream when the view model opens the Uri, so the CSV text is
        // what gets imported.
        shadowOf(context.contentResolver).registerInputStream(uri, "Item,Cost\nPaper,3\nInk,5\n".byteInputStream())

        val docs = DocumentsViewModel(context)
        assertFalse(DocumentRequests.driveConnected)
        var opened: String? = null
        // The callback records the id of the note the import opens; the wait below ends when it
        // fires.
        docs.openNote = { opened = it }
        docs.receive(listOf(uri), DocOrigin.SHARE)
        until { docs.sheet == DocSheet.Choose }
        assertEquals(listOf("Budget.csv"), docs.pending.map { it.name })
        // The choice sheet's convert option and button, then the table sheet's "as a table".
        docs.choice = DocChoice.CONVERT
        docs.confirm()
        until { docs.sheet is DocSheet.Table }
        docs.importTable(docs.sheet as DocSheet.Table, null, true)
        until { opened != null }

        // The store and its reads run on Dispatchers.IO rather than the test thread.
        val store = runBlocking(Dispatchers.IO) { NotesRepository.session(context).store }
        val note = runBlocking(Dispatchers.IO) { requireNotNull(store.dao.note(opened!!)) }
        assertEquals("Budget", note.title)
        // Three CSV lines become a header row, a separator and two body rows; the CSV's trailing
        // newline adds no empty row.
        assertEquals(
            "| Item | Cost |\n| --- | --- |\n| Paper | 3 |\n| Ink | 5 |",
            runBlocking(Dispatchers.IO) { store.body(requireNotNull(note.bodyRef)) },
        )
    }

    @Test
    fun theTableSheetImportsIntoTheTargetCardPicked() {
        val doc = IncomingDoc("d1", Uri.parse("content://com.other.files/shared/Budget.csv"), "Budget.csv", "text/csv", 30)
        val table = DocSheet.Table(doc, listOf(TableSheet("Budget", listOf(listOf("Item", "Cost"), listOf("Paper", "3")))))
        var atEnd: Boolean? = null
        // Only the callback's third argument is kept; if the callback never runs, atEnd stays null
        // and the assertion fails.
        rule.setContent { TableSheetView(table, { _, _, end -> atEnd = end }, {}) }
        rule.onNode(hasContentDescription("New table at the end")).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("capture-cta").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        assertEquals(true, atEnd)
    }
}
