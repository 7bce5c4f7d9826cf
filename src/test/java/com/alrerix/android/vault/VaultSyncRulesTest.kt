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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Writing vault notes back: a file someone else changed on disk while a local edit waited is
 * not overwritten but held as a conflict; keeping the phone's text then writes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VaultSyncRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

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

    @Test
    fun aFileChangedOnDiskIsHeldAsAConflictUntilChosen() = io {
        val scope = AccountScope("user-2", "https://example.test|issuer")
        val db = NotesDatabase.open(context, scope)
        val store = LocalNotesStore(db, scope)
        val dir = Files.createTempDirectory("vault").toFile()
        val file = File(dir, "Plan.md").apply { writeText("base") }
        val fs = FileVaultFs(dir)
        store.addVault("v1", "Vault", "tree://v1", "tree://v1/root")
        VaultScanner(store, fs, "v1").scan()
        val id = VaultIds.note("v1", "Plan.md")

        store.edit(id, "Plan", "mine")
        file.writeText("theirs")
        assertEquals(0, VaultSync(store, fs, "v1").flush())
        assertEquals("theirs", file.readText())
        assertNotNull(store.dao.conflict(id))

        // Keeping the phone's text writes it to the note's file (its name follows the title).
        store.resolve(id, "mine", "(phone version)")
        VaultSync(store, fs, "v1").flush()
        assertEquals(listOf("mine"), dir.listFiles().orEmpty().filter { it.isFile && !it.name.startsWith(".") }.map { it.readText() })
        db.close()
        dir.deleteRecursively()
    }
}
