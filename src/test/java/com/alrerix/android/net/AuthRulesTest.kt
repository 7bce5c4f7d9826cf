/*
 * Tests point AuthClient's site and action addresses at a local MockWebServer and queue one canned
 * reply per expected request, so the server's request count shows how many exchanges or refreshes
 * really went out. Tokens are read back from AuthStore, and Access keeps the last failure and any
 * pending code between calls.
 */
package com.alrerix.android.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.net.AuthClient.Handoff
import com.alrerix.android.net.AuthClient.HandoffFailure
import com.alrerix.android.ui.Access
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The sign-in rules: which code-exchange failures are retried and which code is kept for a
 * retry, and when a refused or unreachable token refresh ends the session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AuthRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started in the field initializer so AuthClient points at this server before any test body
     * runs; trimEnd drops the slash that url("/") ends with.
     */
    private val server = MockWebServer().apply {
        start()
        AuthClient.siteUrl = url("/").toString().trimEnd('/')
        AuthClient.actionUrl = AuthClient.siteUrl
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Each queued reply answers exactly one request, in the order queued.
     */
    private fun reply(code: Int, body: JSONObject = JSONObject()) = server.enqueue(MockResponse().setResponseCode(code).setBody(body.toString()))

    @Test
    fun onlyTransportFailuresAreRetriedAndOnlyAnOfflineCodeIsKept() {
        assertEquals(Handoff.Failed(HandoffFailure.INVALID), AuthClient.exchange("  "))
        // A blank code is refused before any request is made.
        assertEquals(0, server.requestCount)
        reply(400)
        assertEquals(Handoff.Failed(HandoffFailure.INVALID), AuthClient.exchange("c1", listOf(0, 0)))
        reply(503)
        assertEquals(Handoff.Failed(HandoffFailure.SERVER), AuthClient.exchange("c1", listOf(0, 0)))
        // A session needs both tokens.
        reply(200, JSONObject().put("jwt", "a.b.c"))
        assertEquals(Handoff.Failed(HandoffFailure.SERVER), AuthClient.exchange("c1", listOf(0, 0)))
        // Three replies and three requests: neither the 400, the 503 nor the half-filled 200 was
        // sent again despite the retry argument.
        assertEquals(3, server.requestCount)

        // Through the app: an offline exchange keeps the code for the Sign in button, a refused one drops it.
        AuthClient.siteUrl = MockWebServer().run { start(); shutdown(); url("/").toString().trimEnd('/') }
        assertFalse(runBlocking { Access.exchange(context, "code-9") })
        assertEquals(HandoffFailure.OFFLINE, Access.failure)
        assertEquals("code-9", Access.pendingCode)
        // Back on the live server a refusal clears the kept code and saves no token.
        AuthClient.siteUrl = server.url("/").toString().trimEnd('/')
        reply(400)
        assertFalse(runBlocking { Access.exchange(context, "code-9") })
        assertNull(Access.pendingCode)
        assertNull(AuthStore.token(context))
    }

    @Test
    fun anUnreachableRefreshKeepsTheSessionAndARefusedOneEndsIt() {
        AuthStore.saveSession(context, "old", "r1")
        reply(503)
        // A 503 on refresh throws SessionUnreachableException and leaves the stored token as it
        // was.
        runCatching { SessionManager.refreshOrExpire(context, "old") }.also {
            assertEquals(SessionManager.SessionUnreachableException::class, it.exceptionOrNull()!!::class)
        }
        assertEquals("old", AuthStore.token(context))
        // A refresh without a new refresh token keeps the old one.
        reply(200, JSONObject().put("status", "success").put("value", JSONObject().put("tokens", JSONObject().put("token", "new"))))
        assertEquals("new", SessionManager.refreshOrExpire(context, "old"))
        assertEquals("r1", AuthStore.refreshToken(context))
        // Another caller already replaced the rejected token: no second refresh.
        assertEquals("new", SessionManager.refreshOrExpire(context, "old"))
        assertEquals(2, server.requestCount)
        // An error status on refresh throws SessionExpiredException and clears both stored tokens.
        reply(200, JSONObject().put("status", "error").put("errorMessage", "InvalidSecret"))
        runCatching { SessionManager.refreshOrExpire(context, "new") }.also {
            assertEquals(SessionManager.SessionExpiredException::class, it.exceptionOrNull()!!::class)
        }
        assertNull(AuthStore.token(context))
        assertNull(AuthStore.refreshToken(context))
    }
}
