package com.alrerix.android.editor

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.R
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.properties.PropertiesRepository
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.skipGuide
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.ui.EditorPage
import com.alrerix.android.ui.entityEditorFunctions
import com.alrerix.android.waitForTag
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Editing a note over the bridge the note editor opens: the journal LocalEditorView builds
 * answers the page's GET /journal/recovery and takes its "compact" saves as the page
 * (assets/editor/index.html) sends them. The page first compacts the body it loaded, then what
 * was typed; the typed text becomes the note's body, also after the page is opened again. A note
 * opened from the library takes the title typed over its own and a property picked
 * under it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class NoteEditJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    /** Room refuses the main thread, as the host does, so the journal runs on a worker. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try {
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } finally {
            pool.shutdown()
        }
    }

    private fun compact(id: String, generation: String, revision: Long, body: String) = JSONObject()
        .put("version", 1).put("documentId", id).put("kind", "compact").put("requestId", 1).put("revision", revision)
        .put(
            "payload",
            JSONObject().put("generation", generation).put("throughSeq", 0).put("body", body).put("deliveries", JSONArray())
                .put("editorDocument", JSONObject().put("version", 1).put("document", JSONObject().put("type", "doc"))),
        )

    /** One page load: recovery, the page's first save of what it loaded, then the typed text. */
    private fun pageTypes(journal: EditorJournal, generation: String, typed: String): String {
        val recovery = journal.recovery()
        val loaded = journal.write(compact(journal.noteId, generation, recovery.getLong("revision"), recovery.getString("body")))
        assertTrue(loaded.getBoolean("ok"))
        assertTrue(journal.write(compact(journal.noteId, generation, loaded.getLong("revision"), typed)).getBoolean("ok"))
        return recovery.getString("body")
    }

    @Test
    fun textTypedInTheEditorIsSavedToTheNote() {
        backend.signIn(app)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        io { typeIntoANote() }
    }

    private fun typeIntoANote() {
        val note = NotesRepository.createNote(app, "Plan", "first line")
        val session = NotesRepository.session(app)
        val body = { NotesRepository.localNote(session, note.id)!!.content }

        assertEquals("first line", pageTypes(EditorJournal(session.store, note.id), "page-a", "first line\nsecond line"))
        assertEquals("first line\nsecond line", body())
        assertEquals("update", session.store.dao.pending().last { it.entityId == note.id }.command)

        // Opened again, the page starts from the saved text and its typing saves too.
        assertEquals("first line\nsecond line", pageTypes(EditorJournal(session.store, note.id), "page-b", "rewritten"))
        assertEquals("rewritten", body())
    }

    @Test
    fun aSaveWhoseEditorDocumentIsCutOffIsRefusedAndTheNoteStillOpens() {
        backend.signIn(app)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        io {
            val note = NotesRepository.createNote(app, "Plan", "first line")
            val journal = EditorJournal(NotesRepository.session(app).store, note.id)
            val cut = compact(note.id, "page-a", 0, "first line")
            cut.getJSONObject("payload").put("editorDocumentJson", "{\"version\":1,\"document\":{\"type\":\"doc\",\"content\":[")
            assertTrue(runCatching { journal.write(cut) }.isFailure)
            assertEquals("first line", journal.recovery().getString("body"))
        }
    }

    @Test
    fun editorFunctionsLoadOntoTheCoverPageOfEntitiesWithACover() {
        // Every listed id needs its label, or opening an entity editor throws.
        val cover = entityEditorFunctions(app, cover = true)
        assertTrue(cover.isNotEmpty() && cover.all { it.screen == EditorPage.Cover.slug && it.onPhone })
        assertEquals(emptyList<Any>(), entityEditorFunctions(app))
    }

    @Test
    fun aNoteOpenedFromTheLibraryTakesANewTitleAndAProperty() {
        skipModuleGuard()
        backend.store.space(backend.accounts.user).rows("propertyFields")["f1"] =
            JSONObject().put("_id", "f1").put("id", "f1").put("key", "status").put("label", "Status").put("kind", "text")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        backend.signIn(app)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val note = io { NotesRepository.createNote(app, "Plan", "first line") }
        val title = { io { NotesRepository.localNote(NotesRepository.session(app), note.id)!!.title } }

        launchApp(app).use {
            rule.waitForTag("library")
            rule.skipGuide()
            rule.waitForTag("note-row-${note.id}")
            rule.onAllNodesWithTag("note-row-${note.id}").onFirst().performClick()
            rule.waitForTag("note-title")
            // The title is written once typing pauses.
            rule.onNodeWithTag("note-title").performTextReplacement("Plan B")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitUntil(60_000) { title() == "Plan B" }

            // A property picked under the title and given a value is stored for the note.
            rule.onNodeWithText(app.getString(R.string.property_add)).performClick()
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Status")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Status").performClick()
            // The value field opens under the title's.
            rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Shipped")
            rule.onNodeWithText(app.getString(R.string.property_done)).performClick()
            // The value field goes once the write is stored, and the summary shows the value.
            rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Shipped", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            val row = io { PropertiesRepository(NotesRepository.session(app).store).snapshot(PropertyEntity("note", note.id)) }.rows.single()
            assertEquals("status" to "Shipped", row.field.key to row.value)
        }
    }
}
