/*
 * Scans a folder of Markdown files on disk into the notes store: new files become notes with
 * their text, unchanged files are not read again, changed files replace the note body, vanished
 * files drop their notes, and a file that is not UTF-8 text is kept as an attachment only.
 */
package com.alrerix.android.vault

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesDatabase
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VaultScannerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = AccountScope("user-1", "https://example.test|issuer")
    private val vaultId = "v1"
    private lateinit var db: NotesDatabase
    private lateinit var store: LocalNotesStore
    private lateinit var dir: File

    /** Room refuses the main thread, as the app does, so the store work runs on a worker thread. */
    private fun io(block: () -> Unit): Unit = Executors.newSingleThreadExecutor().let { pool ->
        try {
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } finally {
            pool.shutdown()
        }
    }

    @Before
    fun open() = io {
        db = NotesDatabase.open(context, scope)
        store = LocalNotesStore(db, scope)
        dir = Files.createTempDirectory("vault").toFile()
        store.addVault(vaultId, "Vault", "tree://v1", "tree://v1/root")
    }

    @After
    fun close() = io {
        db.close()
        dir.deleteRecursively()
    }

    private fun text(id: String) = store.body(requireNotNull(store.dao.note(id)?.bodyRef))

    @Test
    fun scanMirrorsMarkdownFilesAndFollowsTheirChanges() = io {
        File(dir, "Plan.md").writeText("# Plan\n\nShip it")
        File(dir, "work").mkdirs()
        File(dir, "work/Ideas.md").writeText("first idea")
        File(dir, "Broken.md").writeBytes(byteArrayOf(0x41, 0xC3.toByte(), 0x28, 0xFF.toByte()))
        val fs = FileVaultFs(dir)

        val first = VaultScanner(store, fs, vaultId).scan()
        assertEquals(2, first.added)
        assertEquals(3, first.read)
        val plan = VaultIds.note(vaultId, "Plan.md")
        val ideas = VaultIds.note(vaultId, "work/Ideas.md")
        assertEquals("# Plan\n\nShip it", text(plan))
        assertEquals("first idea", text(ideas))
        assertEquals(VaultIds.folder(vaultId, "work"), store.dao.note(ideas)?.folderId)
        assertTrue(store.dao.folder(VaultIds.folder(vaultId, "work")) != null)
        assertEquals(listOf(plan), store.search("ship").map { it.noteId })
        // The undecodable file is listed as an attachment, not as a note.
        assertNull(store.dao.note(VaultIds.note(vaultId, "Broken.md")))
        assertEquals(listOf("Broken.md"), store.vaultAttachments(vaultId).map { it.rel })

        // Nothing changed on disk: no file is read again.
        val second = VaultScanner(store, fs, vaultId).scan()
        assertEquals(VaultScanResult(0, 0, 0, 1), second)

        File(dir, "Plan.md").writeText("# Plan\n\nShip it today, with notes")
        File(dir, "work/Ideas.md").delete()
        val third = VaultScanner(store, fs, vaultId).scan()
        assertEquals(1, third.changed)
        assertEquals(1, third.removed)
        assertEquals("# Plan\n\nShip it today, with notes", text(plan))
        assertNull(store.dao.note(ideas))
    }
}
