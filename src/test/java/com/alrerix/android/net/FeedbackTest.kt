package com.alrerix.android.net

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.waitForTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback written in the sheet from the account menu reaches the backend and the sheet closes. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * Runs in the constructor, ahead of the rule's initializer below, so the guard is skipped
     * before any app is launched.
     */
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    @Test
    fun feedbackIsSentFromTheAccountMenu() {
        backend.signIn(context)
        launchApp(context).use {
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-feedback")
            // Scrolled into view first, since the feedback entry can sit below the visible part of
            // the account screen.
            rule.onNodeWithTag("account-feedback").performScrollTo().performClick()
            rule.waitForTag("feedback-text")
            // The text field is found by its set-text action among the nodes under the
            // feedback-text tag.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("feedback-text"))).performTextInput("The export button is hidden")
            rule.onNodeWithTag("feedback-send").performClick()
            // The recorded calls are copied with toList before searching, and the wait allows up
            // to a minute for the send.
            rule.waitUntil(60_000) { backend.calls.toList().any { it.optString("path") == "feedback:submit" } }
            // single fails if feedback:submit was called more than once, so a second submit of the
            // same draft would show here.
            val submit = backend.calls.toList().single { it.optString("path") == "feedback:submit" }.getJSONArray("args").getJSONObject(0)
            assertEquals("The export button is hidden", submit.getString("text"))
            assertEquals("user-menu", submit.getString("surface"))
            // The sheet counts as closed once no node tagged feedback-sheet remains.
            rule.waitUntil(60_000) { rule.onAllNodesWithTag("feedback-sheet").fetchSemanticsNodes().isEmpty() }
        }
    }
}
