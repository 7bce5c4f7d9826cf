package com.alrerix.android.editor

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.EditorPage
import com.alrerix.android.ui.entityEditorFunctions
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Editing a note (J11) over the bridge the note editor opens: the journal LocalEditorView builds
 * answers the page's GET /journal/recovery and takes its "compact" saves as the page
 * (assets/editor/index.html) sends them. The page first compacts the body it loaded, then what
 * was typed; the typed text becomes the note's body, also after the page is opened again.
 */
@RunWith(RobolectricTestRunner::class)
class NoteEditJobTest {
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
    fun editorFunctionsLoadOntoTheCoverPageOfEntitiesWithACover() {
        // Every listed id needs its label, or opening an entity editor throws.
        val cover = entityEditorFunctions(app, cover = true)
        assertTrue(cover.isNotEmpty() && cover.all { it.screen == EditorPage.Cover.slug && it.onPhone })
        assertEquals(emptyList<Any>(), entityEditorFunctions(app))
    }
}
