/*
 * Launches the app against StandInBackend and walks from the shell into the activity ledger, each
 * time through the shell menu, the account and its account-activity row. One test makes a backend
 * call fail and follows the failure into the notices sheet and the technical log. One archives a
 * task through the view model and restores it from the ledger's trash. One seeds an assistant
 * turn, then checks that back closes the search and the notices, and that the job opens into its
 * chat. The backend is closed after each test.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.signIn
import com.alrerix.android.until
import standin.StandInBackend
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.launchApp
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.waitForTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A failure the app meets is kept as a notice and in the technical log, both opened from the
 * activity ledger; an assistant job opens into its chat; back steps out of the search and the notices.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityLedgerTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    /** Waits for the view model's own coroutines, which resume on the main looper. */
    private fun more() {
        // The button is found by a substring of its description. The second wait holds until its
        // menu is open.
        rule.waitUntil(60_000) { rule.onAllNodes(hasContentDescription("More actions", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("More actions", substring = true)).performClick()
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Technical log")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFailureIsKeptInTheNoticesAndTheTechnicalLog() {
        // Makes the backend answer the accountDeletion:status call with this error.
        backend.failures["accountDeletion:status"] = "status store down"
        // The notices are process-wide: those an earlier test left are cleared, so the count is this failure's.
        Notices.clear()
        backend.signIn(context)
        launchApp(context).use {
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            // The user-facing title that the failure's notice and snackbar use.
            val message = context.getString(R.string.account_status_failed)
            // The snackbar that shows it opens the notices through its action.
            val noticesAction = context.getString(R.string.activity_notices)
            rule.waitUntil(60_000) { rule.onAllNodes(hasText(noticesAction)).fetchSemanticsNodes().isNotEmpty() }
            // The notice is recorded under the same title the snackbar shows.
            assertTrue(Notices.items.value.any { it.title == message })
            rule.onNodeWithText(noticesAction).performClick()
            // Exactly one error is counted, which relies on the clear above.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Errors · 1")).fetchSemanticsNodes().isNotEmpty() }
            // Limited to the close button inside the dialog, since the description alone may match
            // other nodes.
            rule.onNode(hasContentDescription("Library close") and hasAnyAncestor(isDialog())).performClick()
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Errors · 1")).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-activity")
            // The row may sit below the visible part of the account screen, so it is scrolled into
            // view first.
            rule.onNodeWithTag("account-activity").performScrollTo().performClick()
            rule.waitForTag("activity")
            more()
            rule.onNodeWithText("Notices").performClick()
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Errors · 1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasContentDescription("Close sheet")).performClick()
            more()
            rule.onNodeWithText("Technical log").performClick()
            rule.waitForTag("tech-log")
            // The log holds its own wording of the failure, matched as a substring.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("deletion status unavailable", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aTrashedTaskIsRestoredFromTheLedger() {
        backend.signIn(context)
        launchApp(context).use { scenario ->
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            lateinit var vm: AppViewModel
            // Taken from the activity's ViewModelProvider, so it is the same instance the UI
            // renders.
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // Task actions need the notes session that entering tasks opens.
            vm.enterTasks()
            until { vm.notesSession != null }
            vm.taskAction(TaskAction("create", data = JSONObject().put("title", "Call Ana").put("taskType", "task").put("projectId", JSONObject.NULL)
                .put("priority", "p4").put("status", "inbox").put("metadata", JSONObject())))
            until { vm.tasks.any { it.title == "Call Ana" } }
            val id = vm.tasks.single { it.title == "Call Ana" }.id
            // Archiving moves the task into the trash that the ledger lists.
            vm.taskAction(TaskAction("archive", setOf(id)))
            until { vm.tasks.single { it.id == id }.archived }
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-activity")
            rule.onNodeWithTag("account-activity").performScrollTo().performClick()
            // The trash label carries its count, so one entry is expected.
            rule.onNodeWithText("Trash · 1").performClick()
            rule.waitForTag("trash-TASK-$id")
            // Restore is picked inside this task's row, so any other Restore button on screen is
            // not clicked.
            rule.onNode(hasText("Restore") and hasAnyAncestor(hasTestTag("trash-TASK-$id"))).performClick()
            // Restoring clears the archived flag on the same task id.
            until { !vm.tasks.single { it.id == id }.archived }
        }
    }

    /**
     * Runs the block on a fresh single thread and waits for it, then shuts that thread down. A
     * failure in the block reaches the test wrapped in an ExecutionException.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(Callable(block)).get() } finally { pool.shutdown() }
    }

    /**
     * Waits up to a minute until no node shows the text.
     */
    private fun gone(text: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun anAssistantJobOpensIntoItsChatAndBackStepsOutOfSearchAndNotices() {
        backend.signIn(context)
        // A question asked in a note's chat: the ledger lists its turn.
        val repository = io { AssistantRepository.account(context) }
        val thread = io { repository.open("note-1", "Budget review", false) }
        io { repository.send(thread, "Sum up the budget", "Budget review", "", "", contextNoteId = null, visible = null, resume = null, meeting = null) }
        launchApp(context).use { scenario ->
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            // Calls the activity's back dispatcher, the path a system back press takes.
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-activity")
            rule.onNodeWithTag("account-activity").performScrollTo().performClick()
            rule.waitForTag("activity")
            // Back from the search closes the search and keeps the ledger.
            rule.onNode(hasContentDescription("Search the activity")).performClick()
            rule.waitForTag("activity-search")
            back()
            rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("activity-search")).fetchSemanticsNodes().isEmpty() }
            rule.waitForTag("activity")
            // Back from the notices closes them and keeps the ledger.
            more()
            rule.onNodeWithText("Notices").performClick()
            // Waits for the notices to show, so the back below closes them and not the ledger.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Notices")).fetchSemanticsNodes().isNotEmpty() }
            back()
            gone("Notices")
            rule.waitForTag("activity")
            // The job opens into its chat, which shows the question.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Assistant turn")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Open").performClick()
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Sum up the budget", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The chat shows the question, not the raw thread id.
            assertTrue(rule.onAllNodes(hasText(thread, substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }
}
