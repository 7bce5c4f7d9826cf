/*
 * Tests AssistantViewModel.attach against real Room databases for one account scope, with a remote
 * whose every call fails, so only local reading of the picked file is exercised. Before each test,
 * open builds both databases, the repository and a chat thread, and hands the repository and
 * thread to the model; close shuts the databases afterwards. attach writes the bytes to a cache
 * file, passes its file Uri to the model, and polls until a chip appears, an error is set or a
 * minute passes. chips reads the thread's chip list straight from the store.
 */
package com.alrerix.android.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.assistant.AssistantDatabase
import com.alrerix.android.assistant.AssistantRemote
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.assistant.AssistantStore
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesDatabase
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the assistant chat accepts as an attached file before a message is sent. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AssistantAttachTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * One fixed account scope, so both databases open for the same account.
     */
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    /**
     * Built with the test instance; it gets its repository in open.
     */
    private val model = AssistantViewModel(context)
    private lateinit var notes: NotesDatabase
    private lateinit var chats: AssistantDatabase
    private lateinit var repository: AssistantRepository
    private lateinit var thread: String

    /** Attaching never reaches the server. */
    private val offline = object : AssistantRemote {
        override fun query(path: String, args: JSONObject): JSONObject = throw IOException("offline")
        override fun mutation(path: String, args: JSONObject): JSONObject = throw IOException("offline")
        override fun api(path: String, body: JSONObject?): JSONObject = throw IOException("offline")
    }

    /** Room refuses the main thread, where Robolectric runs the test body. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try {
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            // Unwraps the executor's wrapper, so the test sees the block's own exception.
            throw e.cause ?: e
        } finally {
            pool.shutdown()
        }
    }

    @Before
    fun open() {
        io {
            notes = NotesDatabase.open(context, scope)
            chats = AssistantDatabase.open(context, scope)
            repository = AssistantRepository(AssistantStore(chats), LocalNotesStore(notes, scope), offline)
            thread = repository.open(null, "Chat")
        }
        // The repository is set before select, so the model has a store to read the thread from.
        model.repository = repository
        model.select(thread)
    }

    @After
    fun close() = io {
        chats.close()
        notes.close()
    }

    private fun chips(): JSONArray = io {
        // The thread row has to exist, since open created it.
        val row = requireNotNull(repository.store.dao.thread(thread))
        // The chips are read from the separate text when the row has a reference to it, otherwise
        // from the row itself.
        JSONArray(row.chipsRef?.let { repository.store.text(it) } ?: row.chips)
    }

    /** Attaches [bytes] as a picked file and waits until the chat took it or reported why not. */
    private fun attach(bytes: ByteArray) {
        val before = chips().length()
        // The nanosecond time gives each call its own file name.
        val file = File(context.cacheDir, "picked-${System.nanoTime()}").apply { writeBytes(bytes) }
        model.attach(Uri.fromFile(file))
        val end = System.currentTimeMillis() + 60_000
        // Lets the model's main-looper work run, stopping on a new chip, an error or the
        // one-minute limit.
        while (model.error == null && chips().length() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aTextFileJoinsTheNextMessageAndTextThatIsNotUtf8IsReadAsWindows1252() {
        attach("Acta de la reunión".toByteArray(Charsets.UTF_8))
        // A byte sequence that is not valid UTF-8, used to check the fallback reading.
        attach(byteArrayOf(0x63, 0x61, 0x66, 0xE9.toByte()))

        assertNull(model.error)
        val attached = chips()
        // Both files become chips, in the order they were attached.
        assertEquals(2, attached.length())
        assertEquals("attachment", attached.getJSONObject(0).getString("type"))
        assertEquals("Acta de la reunión", attached.getJSONObject(0).getString("text"))
        assertEquals("café", attached.getJSONObject(1).getString("text"))
    }

    @Test
    fun binaryAndOversizedFilesAreRefusedWithoutAChip() {
        // Bytes that are not text are refused.
        attach(byteArrayOf(0x50, 0x4B, 0x00, 0x03))
        assertEquals("text_attachment_required", model.error)

        // Clearing the error is needed, because the wait in attach ends as soon as an error is
        // set.
        model.clearError()
        // 8,000,001 bytes of plain text, refused for size although the content is text.
        attach(ByteArray(8_000_001) { 'a'.code.toByte() })
        assertEquals("attachment_too_large", model.error)
        // Neither refused file left a chip.
        assertEquals(0, chips().length())
    }
}
