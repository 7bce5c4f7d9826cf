package com.alrerix.android.vault

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.ui.AppViewModel
import com.alrerix.android.ui.connectVault
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A phone folder as the system's document picker hands it out: a document tree over [base],
 * answering the queries and calls that DocumentsContract makes. Each document it names gets its
 * streams registered with the resolver (Robolectric's file descriptors do not close on Java 17).
 */
class FolderDocuments : ContentProvider() {
    companion object {
        lateinit var base: File
    }

    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri).removePrefix("root").removePrefix("/"))
    private fun id(file: File) = ("root/" + file.relativeTo(base).path).trimEnd('/')
    private fun expose(tree: Uri, file: File): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, id(file)).also {
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val target = file(uri)
        val files = if (uri.lastPathSegment == "children") target.listFiles().orEmpty().toList() else listOf(target).filter { it.exists() }
        return MatrixCursor(projection).apply {
            files.forEach { f ->
                expose(uri, f)
                newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.name)
                    .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "text/markdown")
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_RENAME)
            }
        }
    }
    @Suppress("DEPRECATION")
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = requireNotNull(extras?.getParcelable<Uri>("uri"))
        val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME).orEmpty()
        val result = when (method) {
            "android:createDocument" -> File(file(uri), name).also {
                check(if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) it.mkdir() else it.createNewFile())
            }
            "android:renameDocument" -> File(file(uri).parentFile, name).also { check(file(uri).renameTo(it)) }
            else -> file(uri).also { check(it.delete()) }
        }
        return Bundle().apply { putParcelable("uri", expose(uri, result)) }
    }
}

/**
 * The vault (J18): a phone folder with a Markdown file, connected as the vault screen does, comes
 * in as a note; a change to that note is written back to the file by the vault's background pass.
 */
@RunWith(RobolectricTestRunner::class)
class VaultJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()
    private val folder = Files.createTempDirectory("vault").toFile()

    @After
    fun stop() {
        backend.close()
        folder.deleteRecursively()
    }

    private fun until(what: String, ready: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (ready()) return
            Thread.sleep(10)
        }
        fail("never $what")
    }

    @Test
    fun folderFileBecomesANoteAndItsChangeGoesBackToTheFile() {
        backend.signIn(app)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        FolderDocuments.base = folder
        Robolectric.buildContentProvider(FolderDocuments::class.java).create("com.test.folders")
        File(folder, "Plan.md").writeText("# Plan\n\nShip it")

        val vm = AppViewModel(app)
        vm.connectVault(DocumentsContract.buildTreeDocumentUri("com.test.folders", "root"))
        until("read the folder") { vm.notes.any { VaultIds.isNote(it.id) } }
        val note = vm.notes.single { VaultIds.isNote(it.id) }
        assertEquals("Plan", note.title)

        vm.saveNote(note.id, "Plan", "# Plan\n\nShip it today", {})
        until("wrote the file") { File(folder, "Plan.md").readText() == "# Plan\n\nShip it today" }
        assertEquals(listOf("Plan.md"), folder.list().orEmpty().filterNot { it.startsWith(".") })
    }
}
