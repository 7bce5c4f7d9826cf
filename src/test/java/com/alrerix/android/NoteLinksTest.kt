package com.alrerix.android

import standin.StandInBackend
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.AppViewModel
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Links between notes are alrerix://ref/v1/<kind>/<id>: a note's projection lists each
 * linked entity with its label (pictures are not links), a stored body is never split inside
 * one, and a link the library copied (it carries the synced note's remote id) opens that note.
 */
@RunWith(RobolectricTestRunner::class)
class NoteLinksTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()
    private val link = "alrerix://ref/v1/note/remote-7"

    @After
    fun stop() = backend.close()

    @Test
    fun linksAreListedAndNeverCutWhenTheBodyIsStoredInParts() {
        val refs = BodyCodec.projection("See [Plan \\[v2\\]]($link) and ![pic](alrerix://ref/v1/note/p)")
            .getJSONArray("internalReferences")
        assertEquals(1, refs.length())
        assertEquals(link, refs.getJSONObject(0).getString("href"))
        assertEquals("Plan [v2]", refs.getJSONObject(0).getString("label"))

        // The part limit falls inside the link, so the part ends where the link begins.
        val text = "x".repeat(BodyCodec.PART_BYTES - 10) + link + " tail"
        val parts = BodyCodec.split(text)
        assertEquals(text, parts.joinToString(""))
        assertTrue(parts[1].startsWith(link))
    }

    @Test
    fun aCopiedLinkOpensTheNoteItNames() {
        skipModuleGuard()
        backend.signIn(app)
        val synced = JSONObject().put("_id", "remote-7").put("title", "Linked plan").put("updatedAt", 1L)
        val local = Executors.newSingleThreadExecutor().submit(Callable {
            NotesRepository.session(app).store.acceptRemote(synced, "Linked body").id
        }).get()
        launchApp(app, Intent(Intent.ACTION_VIEW, Uri.parse(link))).use { scenario ->
            rule.waitForTag("note-editor")
            var opened: String? = null
            scenario.onActivity { opened = ViewModelProvider(it)[AppViewModel::class.java].openNoteId }
            assertEquals(local, opened)
        }
    }
}
