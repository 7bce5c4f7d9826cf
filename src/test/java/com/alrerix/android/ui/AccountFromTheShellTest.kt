/*
 * Runs the whole app against StandInBackend to check two shell flows: the account's Password row
 * starting a browser intent, and the trial start sheet staying open after it has acknowledged
 * itself. Each test signs in on the backend before launching. The trial test swaps in its own
 * dispatcher and passes every other request to the backend's original one. stop puts back the
 * ApiClient base URL taken when the test class was built, then closes the backend.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.net.ApiClient
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.waitForTag
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account and plans from the shell: an account row opens its web page; the trial start sheet stays until it is closed. */
@RunWith(RobolectricTestRunner::class)
class AccountFromTheShellTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()
    /**
     * Read before the test body runs, so stop can restore whatever the sign-in or the app changed.
     */
    private val api = ApiClient.BASE_URL

    @After
    fun stop() {
        ApiClient.BASE_URL = api
        backend.close()
    }

    /**
     * The guide has to be skipped before the shell's menu can be reached.
     */
    private fun openShell() {
        rule.waitForTag("library")
        rule.onNodeWithTag("guide-skip").performClick()
    }

    @Test
    fun thePasswordRowOpensTheResetPageInTheBrowser() {
        backend.signIn(context)
        launchApp(context).use {
            openShell()
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.onNodeWithText(context.getString(R.string.library_settings)).performClick()
            rule.onNodeWithText("Account").performClick()
            val started = shadowOf(context)
            // Drains every activity started so far, so the next read returns only what the
            // Password row started.
            while (started.nextStartedActivity != null) Unit
            rule.onNodeWithText("Password").performScrollTo().performClick()
            val opened = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://alrerix.com/reset", opened.dataString)
        }
    }

    @Test
    fun theTrialStartSheetStaysUntilItIsClosed() {
        // An account on its trial: the shell reads the usage, asks for the start notice and shows it.
        val usage = JSONObject().put("plan", "free").put("credits", JSONObject().put("used", 100).put("limit", 900))
            .put("trial", JSONObject().put("active", true).put("ends_at", 4_000_000_000_000L))
        // A success envelope for the start notice, with the trial's end and its credits.
        val notice = JSONObject().put("status", "success").put("value", JSONObject().put("ends_at", 4_000_000_000_000L).put("credits", 900))
        // The backend's own dispatcher is kept, so every request not matched below still gets its
        // normal answer.
        val convex = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            // The notice request is matched by its body. The body is cloned first, so reading it
            // does not use up the buffer the fallback dispatcher may read again.
            override fun dispatch(request: RecordedRequest) = when {
                request.path == "/v1/usage" -> MockResponse().setBody(usage.toString())
                "trials:startNotice" in request.body.clone().readUtf8() -> MockResponse().setBody(notice.toString())
                else -> convex.dispatch(request)
            }
        }
        backend.signIn(context)
        launchApp(context).use {
            openShell()
            rule.waitForTag("trial-start-sheet")
            // The sheet acknowledges itself as shown, and is still there once the answer is in.
            rule.waitUntil(60_000) { backend.calls.toList().any { it.optString("path") == "trials:acknowledgeStart" } }
            // Gives the main looper about a second to handle the acknowledgement's answer, so a
            // sheet that would close on that answer is gone before the check.
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            rule.onNodeWithTag("trial-start-sheet").assertExists()
            rule.onNodeWithContentDescription(context.getString(R.string.trial_close)).performClick()
            // Waits on the unmerged tree until no node carries the sheet's tag, so a merged parent
            // cannot hide it.
            rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("trial-start-sheet"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
