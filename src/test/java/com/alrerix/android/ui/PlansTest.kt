/*
 * Tests a Free account's plan flow against a MockWebServer that answers for the API, Convex and
 * auth hosts at once. signIn starts the server, points all three clients at it and signs in
 * through the code exchange; stop puts the saved URLs back and shuts the server down. answer
 * routes each request by path, and any other path is treated as a Convex call chosen by the "path"
 * field of its body. It records trial claims and marketing mutations in two lists. The first test
 * checks those lists, and the view model's state, after driving SettingsScreen.
 */
package com.alrerix.android.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertIsOn
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.ConvexClient
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A Free account reads its credits, claims its trial, gets the trial notice and sees its unpaid billing. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Captured before signIn redirects the clients, so stop can restore them for later tests.
     */
    private val urls = listOf(ApiClient.BASE_URL, ConvexClient.CONVEX_URL, AuthClient.siteUrl)
    /**
     * Bodies of trial claims. Once one exists, usage reports an active trial, so reads before the
     * claim show no trial.
     */
    private val claims = mutableListOf<JSONObject>()
    /**
     * Bodies of users:setMarketing calls, checked for the optIn value the switch sent.
     */
    private val mutations = mutableListOf<JSONObject>()

    @After
    fun stop() {
        ApiClient.BASE_URL = urls[0]
        ConvexClient.CONVEX_URL = urls[1]
        AuthClient.siteUrl = urls[2]
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        // Read once here, because reading drains the request buffer and both the trial and Convex
        // branches need it.
        val body = request.body.readUtf8()
        // 100 used of a 900 limit gives the 800 remaining that the first test asserts.
        val usage = JSONObject().put("plan", "free").put("credits", JSONObject().put("used", 100).put("limit", 900))
        if (claims.isNotEmpty()) usage.put("trial", JSONObject().put("active", true).put("ends_at", 4_000_000_000_000L))
        val reply: Any = when (request.path) {
            "/desktop-exchange" -> {
                // The exchange replies with a token whose middle segment is this payload as
                // unpadded URL-safe base64, plus a refresh token.
                val payload = JSONObject().put("sub", "u1|s").put("iss", "https://issuer.example").put("exp", 4_000_000_000L)
                JSONObject().put("jwt", "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray()) + ".sig")
                    .put("refreshToken", "r1")
            }
            "/v1/usage" -> usage
            "/v1/usage/trial" -> JSONObject().put("started", true).also { claims += JSONObject(body) }
            // Billing answers for an account that never paid.
            "/v1/billing" -> JSONObject().put("state", "al-dia").put("plan", "free")
            else -> when (JSONObject(body.ifEmpty { "{}" }).optString("path")) {
                "trials:startNotice" -> JSONObject().put("ends_at", 4_000_000_000_000L).put("credits", 900)
                "users:current" -> JSONObject().put("id", "u1").put("marketingOptIn", false)
                "users:setMarketing" -> JSONObject.NULL.also { mutations += JSONObject(body) }
                else -> return MockResponse().setResponseCode(503)
            }.let { JSONObject().put("status", "success").put("value", it) }
        }
        // Convex replies arrive here already wrapped as status/value. Unknown Convex paths
        // returned 503 earlier and never reach this line.
        return MockResponse().setBody(reply.toString())
    }

    /** The view model finishes its reads on the main looper, which Robolectric runs only when idled. */
    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 60 seconds: check throws with "timed out" rather than hanging the test.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs queued main-looper work. The sleep gives background calls to the server time to
            // answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        // server.url("/") ends with a slash. Trimming it lets paths such as "/v1/usage" join
        // without a double slash.
        val base = server.url("/").toString().trimEnd('/')
        ApiClient.BASE_URL = base
        ConvexClient.CONVEX_URL = base
        AuthClient.siteUrl = base
        // Signs in through the "/desktop-exchange" branch of answer and must succeed before any
        // test reads the account.
        assertTrue(runBlocking { Access.exchange(app, "code-1") })
    }

    @Test
    fun aFreeAccountClaimsItsTrialAndSeesItsPlan() {
        signIn()
        val model = AppViewModel(app)
        // Held in state so the navigation callback can switch the page and recompose the screen.
        val page = mutableStateOf(SettingsPage.Account)
        rule.setContent {
            AlrerixTheme { SettingsScreen(model, page.value, SettingsPage.Home, { page.value = it }, {}, {}, {}, {}) }
        }
        // The shell reads usage as it opens; the claim is posted once for this installation.
        rule.runOnIdle { model.refreshUsage() }
        idleUntil { model.trialStart != null }
        assertEquals(1, claims.size)
        assertEquals(64, claims[0].getString("installation_hash").length)
        assertEquals(true, model.usage?.trial?.active)
        // The remaining count is derived from the usage reply: 900 minus 100.
        assertEquals(800L, model.usage?.remaining)
        // Taken from the trials:startNotice reply, not from usage.
        assertEquals(900L, model.trialStart?.credits)

        // The account page reads the email choices; turning offers on is sent to the account.
        val offers = isToggleable() and hasContentDescription(app.getString(com.alrerix.android.R.string.account_emails_offers))
        idleUntil { rule.onAllNodes(offers).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(offers).performScrollTo().performClick()
        // The switch is locked while the choice is saved, and comes back once the account took it.
        idleUntil { mutations.isNotEmpty() && rule.onAllNodes(offers).fetchSemanticsNodes().isNotEmpty() }
        // The toggle's call carries its choice as args[0].optIn.
        assertEquals(true, mutations[0].getJSONArray("args").getJSONObject(0).getBoolean("optIn"))
        rule.onNode(offers).assertIsOn()

        // The billing reply describes a free account that never paid, so the plan row leads to the
        // receipts hint.
        rule.onNodeWithText("Plan Free").performScrollTo().performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Your receipts are in the billing panel").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aTrialNoticeTheServerDoesNotAcknowledgeIsReportedNotThrown() {
        signIn()
        val model = AppViewModel(app)
        // The start sheet reports itself shown; the acknowledgement answers 503.
        model.trialStartShown()
        // No Convex path for the acknowledgement is mapped, so it gets 503. The view model sets
        // error instead of throwing.
        idleUntil { model.error != null }
        assertEquals(app.getString(com.alrerix.android.R.string.trial_notice_failed), model.error)
    }
}
