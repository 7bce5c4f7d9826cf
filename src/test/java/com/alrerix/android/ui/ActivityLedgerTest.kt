package com.alrerix.android.ui

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.TestBackend
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.launchApp
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.waitForTag
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22: a failure the app meets is kept as a notice and in the technical log, both opened from the activity ledger. */
@RunWith(RobolectricTestRunner::class)
class ActivityLedgerTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()

    @After
    fun stop() = backend.close()

    private fun more() {
        try { rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("More actions", substring = true)).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { println(rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).printToString(maxDepth = 80)); throw e }
        rule.onNode(hasContentDescription("More actions", substring = true)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Technical log")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFailureIsKeptInTheNoticesAndTheTechnicalLog() {
        backend.failures["accountDeletion:status"] = "status store down"
        backend.signIn(context)
        launchApp(context).use { scenario ->
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            val message = context.getString(R.string.account_status_failed)
            rule.waitUntil(10_000) { Notices.items.value.any { it.title == message } }
            // The snackbar that showed it goes away through its action.
            rule.onNodeWithText(context.getString(R.string.activity_notices)).performClick()
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-activity")
            rule.onNodeWithTag("account-activity").performScrollTo().performClick()
            rule.waitForTag("activity")
            more()
            rule.onNodeWithText("Notices").performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Errors · 1")).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            more()
            rule.onNodeWithText("Technical log").performClick()
            rule.waitForTag("tech-log")
            rule.onNode(hasText("deletion status unavailable", substring = true)).assertExists()
        }
    }
}
