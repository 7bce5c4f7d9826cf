/*
 * Runs the vault connect flow end to end under Robolectric. FolderDocuments acts as a document
 * provider over a temp folder, StandInBackend supplies the signed-in account, and the test clicks
 * from the library to the system folder picker. The picker's result is fed back by hand as a tree
 * URI on the provider's authority. From then on the app reaches the folder only through
 * DocumentsContract, which lands in FolderDocuments' query and call. Reading the folder and
 * writing the note back both finish asynchronously, so the until helper advances the main looper
 * and polls.
 */
package com.alrerix.android.vault

import android.app.Activity
import android.app.Application
import android.content.Intent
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
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.R
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.skipGuide
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.ui.AppViewModel
import com.alrerix.android.waitForTag
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A phone folder as the system's document picker hands it out: a document tree over [base],
 * answering the queries and calls that DocumentsContract makes. Each document it names gets its
 * streams registered with the resolver (Robolectric's file descriptors do not close on Java 17).
 */
class FolderDocuments : ContentProvider() {
    companion object {
        /**
         * Shared by every provider instance; the test must set it before the provider is created,
         * since reading a lateinit earlier throws.
         */
        lateinit var base: File
    }

    /**
     * Maps a document id back to disk. root/work/a.md loses root and then the slash, giving
     * base/work/a.md, and the bare id root gives base itself.
     */
    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri).removePrefix("root").removePrefix("/"))
    /**
     * The inverse of file: base/work/a.md gives root/work/a.md, and base itself gives root/
     * trimmed to root.
     */
    private fun id(file: File) = ("root/" + file.relativeTo(base).path).trimEnd('/')
    /**
     * Builds the document URI under the caller's tree, then registers stream suppliers so that
     * opening the URI through the resolver reads or writes the real file. Each query row and each
     * call result is registered again.
     */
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
        // A children URI lists the target folder, and an unlistable folder lists nothing. Any
        // other URI describes that one document, or returns no row if the file is gone.
        val files = if (uri.lastPathSegment == "children") target.listFiles().orEmpty().toList() else listOf(target).filter { it.exists() }
        // Only the projection's columns are kept; MatrixCursor ignores any add by name for a
        // column outside the projection.
        return MatrixCursor(projection).apply {
            files.forEach { f ->
                expose(uri, f)
                // Every entry claims rename support, and every file is reported as Markdown
                // whatever its name.
                newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.name)
                    .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "text/markdown")
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_RENAME)
            }
        }
    }
    /**
     * The untyped getParcelable(String) is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // The target document arrives in the uri extra; without it, requireNotNull fails the call.
        val uri = requireNotNull(extras?.getParcelable<Uri>("uri"))
        // A delete carries no name, so it reads as empty and goes unused on that branch.
        val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME).orEmpty()
        // Any method other than create and rename is handled as a delete.
        val result = when (method) {
            "android:createDocument" -> File(file(uri), name).also {
                // A directory MIME type makes a folder and anything else an empty file. check
                // throws when the entry already exists or cannot be made.
                check(if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) it.mkdir() else it.createNewFile())
            }
            "android:renameDocument" -> File(file(uri).parentFile, name).also { check(file(uri).renameTo(it)) }
            else -> file(uri).also { check(it.delete()) }
        }
        // The answer names the created, renamed or deleted file, registered for streams like any
        // queried one.
        return Bundle().apply { putParcelable("uri", expose(uri, result)) }
    }
}

/**
 * The vault: a phone folder with a Markdown file, connected from the library (the drawer's
 * new folder, the vault's connect page, the system's folder picker), comes in as a note; a change
 * to that note is written back to the file by the vault's background pass.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class VaultJobTest {
    /**
     * The rule is empty because launchApp starts the activity, not the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()
    /**
     * Each test instance gets a new temp folder, which stop deletes.
     */
    private val folder = Files.createTempDirectory("vault").toFile()

    @After
    fun stop() {
        backend.close()
        folder.deleteRecursively()
    }

    /**
     * Tries up to 3000 rounds, each advancing the main looper by 10 ms and then sleeping 10 ms.
     * That gives a condition about 30 s of looper time and 30 s of real time before the test fails
     * with "never" and the description.
     */
    private fun until(what: String, ready: () -> Boolean) {
        repeat(3000) {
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
        // A test WorkManager lets the vault's background work be enqueued under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        FolderDocuments.base = folder
        // base is set just before this. The authority com.test.folders must match the tree URI
        // handed back as the picker result below.
        Robolectric.buildContentProvider(FolderDocuments::class.java).create("com.test.folders")
        File(folder, "Plan.md").writeText("# Plan\n\nShip it")

        skipModuleGuard()
        launchApp(app).use { scenario ->
            rule.waitForTag("library")
            rule.skipGuide()
            rule.onNodeWithTag("shell-menu").performClick()
            rule.onNode(hasContentDescription(app.getString(R.string.library_newfolder))).performClick()
            rule.waitForTag("library-connect-vault")
            rule.onNodeWithTag("library-connect-vault").performClick()
            rule.waitForTag("vault-connect-list")
            // This starts the folder picker, whose intent the shadow activity records instead of
            // opening it.
            rule.onNode(hasText("Choose the folder")).performClick()
            var vm: AppViewModel? = null
            scenario.onActivity { activity ->
                vm = ViewModelProvider(activity)[AppViewModel::class.java]
                // peek leaves the intent recorded, and receiveResult then answers it with
                // RESULT_OK as the picker would.
                val picker = shadowOf(activity).peekNextStartedActivityForResult()
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
                // The tree's document id root maps, through file, to the temp folder itself.
                val tree = DocumentsContract.buildTreeDocumentUri("com.test.folders", "root")
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
            }
            val model = requireNotNull(vm)
            until("read the folder") { model.notes.any { VaultIds.isNote(it.id) } }
            // single also asserts that the folder produced exactly one vault note.
            val note = model.notes.single { VaultIds.isNote(it.id) }
            assertEquals("Plan", note.title)
            // The connect page closes on the library, which lists the vault as a folder.
            rule.waitForTag("folder-row-${note.folderId}")

            // The edited body should reach Plan.md through the vault's background pass, not by any
            // direct write in the test.
            model.saveNote(note.id, "Plan", "# Plan\n\nShip it today", {})
            // The file is replaced while it is written, so a read may miss it for a moment.
            until("wrote the file") { runCatching { File(folder, "Plan.md").readText() }.getOrNull() == "# Plan\n\nShip it today" }
        }
        // Apart from dot files, only Plan.md remains, so the write replaced the file instead of
        // adding a second one.
        assertEquals(listOf("Plan.md"), folder.list().orEmpty().filterNot { it.startsWith(".") })
    }
}
