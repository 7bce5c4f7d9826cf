/*
 * Text is translated through the translation endpoint with the signed-in session; a rejected
 * session is renewed once, and a renewed session that is still refused signs the user out.
 */
package com.alrerix.android.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslateJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server.start()
        TranslateClient.BASE_URL = server.url("/").toString().trimEnd('/')
        FilesTestAccount.signIn(context)
        // Token renewal goes to the same mock server, so its /api/action requests take their turn
        // in the queue of replies.
        AuthClient.actionUrl = TranslateClient.BASE_URL
    }

    @After
    fun tearDown() = server.shutdown()

    private fun reply(body: JSONObject) = MockResponse().setBody(body.toString())

    @Test
    fun textIsTranslated() {
        // The spaces around the reply's text are expected to be trimmed, and its source_language
        // comes back as the detected language.
        server.enqueue(reply(JSONObject().put("text", " Hello world ").put("source_language", "es")))
        assertEquals(TranslateClient.Result.Success("Hello world", "es"), TranslateClient.translate(context, "Hola mundo", "en"))
        val request = server.takeRequest()
        assertEquals("/v1/translate", request.path)
        assertEquals("Bearer ${FilesTestAccount.token}", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("Hola mundo" to "en", body.getString("text") to body.getString("target_language"))
    }

    @Test
    fun rejectedSessionIsRenewedOnceThenSignedOut() {
        // Swapping .sig for .sig2 gives a token distinct from the signed-in one, so the
        // Authorization header shows which token a request carried.
        val renewed = FilesTestAccount.token.replace(".sig", ".sig2")
        val refresh = JSONObject().put("status", "success")
            .put("value", JSONObject().put("tokens", JSONObject().put("token", renewed).put("refreshToken", "r2")))
        // Replies are served in queue order: the 401 answers the first translate, the refresh
        // answer goes to the renewal, and the translation answers the retry.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(reply(refresh))
        server.enqueue(reply(JSONObject().put("text", "Hi")))
        // With no source_language in the reply, the detected language is null.
        assertEquals(TranslateClient.Result.Success("Hi", null), TranslateClient.translate(context, "Hola", "en"))
        // The first, rejected request is taken off the queue without being checked.
        server.takeRequest()
        assertEquals("/api/action", server.takeRequest().path)
        assertEquals("Bearer $renewed", server.takeRequest().getHeader("Authorization"))

        server.enqueue(MockResponse().setResponseCode(403))
        // put changes refresh in place, so its value now holds a token ending in .3 and no
        // refreshToken.
        server.enqueue(reply(refresh.put("value", JSONObject().put("tokens", JSONObject().put("token", "$renewed.3")))))
        // The retry with the renewed token is refused too, so the call ends in a failure that is
        // not retryable and the stored token is cleared, which signs the user out.
        server.enqueue(MockResponse().setResponseCode(403))
        val refused = TranslateClient.translate(context, "Hola", "en")
        assertEquals(false, (refused as TranslateClient.Result.Failure).retryable)
        assertNull(AuthStore.token(context))
    }
}
