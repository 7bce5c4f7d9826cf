package com.alrerix.android.documents

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.alrerix.android.R
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.ui.AppViewModel
import com.alrerix.android.waitForTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Documents from the shell: files shared while the app is open, a shared table, and the phone's file picker. */
@RunWith(RobolectricTestRunner::class)
class DocumentSourcesTest {
    /**
     * Called once when each test instance is constructed, before any test body runs.
     */
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    /**
     * Each Uri gets its own registered stream, read when the app opens it.
     */
    private fun file(name: String, text: String): Uri = Uri.parse("content://com.other.files/shared/$name").also {
        shadowOf(context.contentResolver).registerInputStream(it, text.byteInputStream())
    }

    /** The shell's effects run on the test clock and the models finish on the main looper; both are moved on here. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves the compose clock 100 ms, idles the main looper and sleeps 20 ms;
            // after 60 seconds of real time the check fails.
            rule.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Searches the unmerged tree, so text inside merged nodes is found too.
     */
    private fun waitForText(text: String) = until { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun textFilesSharedWhileTheAppIsOpenBecomeNotes() {
        backend.signIn(context)
        val files = arrayListOf(file("One.md", "One's text\n"), file("Two.md", "Two's text\n"))
        launchApp(context).use { scenario ->
            rule.waitForTag("library")
            // The guide is skipped before the share is sent.
            rule.onNodeWithTag("guide-skip").performClick()
            // ACTION_SEND_MULTIPLE carries both Uris as an EXTRA_STREAM list.
            val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/markdown").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
            scenario.onActivity {
                // The share reaches the running activity; ActivityScenario finds its activity by the launch intent.
                val launched = it.intent
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share)
                // The launch intent is put back after the share has been delivered.
                it.intent = launched
            }
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // The note titles are the file names without the .md extension.
            until { vm.notes.map { it.title }.containsAll(listOf("One", "Two")) }
        }
    }

    @Test
    fun aSharedTableBecomesATableNote() {
        backend.signIn(context)
        val share = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, file("Budget.csv", "Item,Cost\nPaper,3\nInk,5\n"))
        launchApp(context, share).use { scenario ->
            // The choice sheet's "convert", then the table sheet's "as a table", which is chosen to begin with.
            // The sheet opens once the shared file has been read.
            until { rule.onAllNodes(hasContentDescription("Convert into a note")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Convert into a note").performClick()
            rule.onNodeWithTag("capture-cta").performClick()
            waitForText("As a table")
            rule.onNodeWithText("Create the note").performClick()
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // Set once the created note is opened; its id is then looked up in the store.
            until { vm.openNoteId != null }
            val store = runBlocking(Dispatchers.IO) { NotesRepository.session(context).store }
            val note = runBlocking(Dispatchers.IO) { requireNotNull(store.dao.note(vm.openNoteId!!)) }
            assertEquals(
                "| Item | Cost |\n| --- | --- |\n| Paper | 3 |\n| Ink | 5 |",
                runBlocking(Dispatchers.IO) { store.body(requireNotNull(note.bodyRef)) },
            )
        }
    }

    @Test
    fun theDrawerOpensThePhonesFilePicker() {
        backend.signIn(context)
        val picked = file("Plan.md", "# Plan\n")
        launchApp(context).use { scenario ->
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            rule.onNodeWithTag("shell-menu").performClick()
            rule.onNodeWithContentDescription(context.getString(R.string.library_openfile)).performClick()
            rule.waitForIdle()
            scenario.onActivity {
                // The file picker request was started for a result; answering it with RESULT_OK
                // and the picked Uri stands in for the user's choice.
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            // After the picked file comes back, the screen shows "Open a file" with the "from the
            // phone" option.
            waitForText("Open a file")
            rule.onNodeWithText("from the phone").assertExists()
        }
    }
}
