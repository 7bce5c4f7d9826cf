package com.alrerix.android.overlay

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.FilesTestAccount
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the bubble's text tools rest on: what the text client refuses before sending, how a
 * refused session and a cut-off answer are handled, how a teacher answer splits, and what the
 * process journal keeps on disk.
 */
@RunWith(RobolectricTestRunner::class)
class BubbleRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }
    private val base = server.url("/").toString().trimEnd('/')

    @After
    fun stop() = server.shutdown()

    private fun reply(body: JSONObject) = MockResponse().setBody(body.toString())

    @Test
    fun theTextClientRefusesBadInputBeforeSendingAndRenewsARefusedSessionOnce() {
        FilesTestAccount.signIn(app)
        AuthClient.actionUrl = base
        val owner = CaptureRuntime.owner(app)!!
        val client = CompanionTextClient(app, base)
        assertThrows(IllegalArgumentException::class.java) { client.run(owner, CompanionTool.CORRECT, "  ", "fix") }
        assertThrows(IllegalArgumentException::class.java) { client.run(owner, CompanionTool.TRANSLATE, "Hola", "english") }
        assertThrows(IllegalArgumentException::class.java) { client.run(owner, CompanionTool.READ, "Hola", "", partial = "Ho") }
        // A request made for an account that is no longer signed in never leaves.
        assertThrows(IllegalStateException::class.java) { client.run("other-owner", CompanionTool.CORRECT, "Hola", "fix") }
        assertEquals(0, server.requestCount)

        val renewed = FilesTestAccount.token.replace(".sig", ".sig2")
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(reply(JSONObject().put("status", "success")
            .put("value", JSONObject().put("tokens", JSONObject().put("token", renewed).put("refreshToken", "r2")))))
        server.enqueue(reply(JSONObject().put("text", "Hello wor").put("finish_reason", "length").put("source_language", "ES")))
        assertEquals(CompanionTextResult("Hello wor", truncated = true, detected = "es"), client.run(owner, CompanionTool.TRANSLATE, "Hola mundo", "en"))
        assertEquals("/v1/translate", server.takeRequest().path)
        assertEquals("/api/action", server.takeRequest().path)
        assertEquals("Bearer $renewed", server.takeRequest().getHeader("Authorization"))

        // The rest of a cut-off translation is asked for in a chat that carries the part so far.
        server.enqueue(reply(JSONObject().put("text", "ld")))
        assertEquals("ld", client.run(owner, CompanionTool.TRANSLATE, "Hola mundo", "en", partial = "Hello wor").text)
        val chat = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("messages")
        assertEquals("Translate the supplied text to en.", JSONObject(chat.getJSONObject(0).getString("content")).getString("instruction"))
        assertEquals(listOf("user", "assistant", "user"), (0 until chat.length()).map { chat.getJSONObject(it).getString("role") })
        assertEquals("Hello wor", chat.getJSONObject(1).getString("content"))
    }

    @Test
    fun aTeacherAnswerSplitsIntoTextAndExplanation() {
        assertEquals("I have an apple" to "has → have", CompanionRuntime.teacherParts("I have an apple\n --- \nhas → have"))
        assertEquals("No mark here" to null, CompanionRuntime.teacherParts("No mark here"))
        assertEquals("Fine" to null, CompanionRuntime.teacherParts("Fine\n---\n  "))
    }

    @Test
    fun theJournalKeepsNoReadAloudTextAndOnlyTheOwnersProcesses() = runBlocking {
        val dir = File(app.filesDir, "journal")
        var now = 0L
        val journal = CompanionJournal(dir, clock = { now })
        val read = CompanionProcess("r1", "a", CompanionTool.READ, 1, CompanionStage.RESULT_READY, result = "https://audio", action = CompanionAction.COPY)
        val fixed = CompanionProcess("c1", "a", CompanionTool.CORRECT, 2, CompanionStage.RESULT_READY, result = "Hi", action = CompanionAction.INSERT)
        journal.save(read)
        journal.save(fixed)
        journal.save(CompanionProcess("d1", "b", CompanionTool.DICTATE, 3, CompanionStage.ERROR, action = CompanionAction.RETRY))
        File(dir, "broken.properties").writeText("tool=NOPE")

        val errors = mutableListOf<Exception>()
        val loaded = journal.load("a") { errors += it }
        assertEquals(listOf("r1", "c1"), loaded.map { it.id })
        // Read-aloud audio is not kept: the process is finished, with nothing left to copy.
        assertEquals(Triple(CompanionStage.FINISHED, null, null), loaded[0].let { Triple(it.stage, it.result, it.action) })
        assertEquals(1, errors.size)
        // A result is never replaced by another one.
        assertThrows(IllegalStateException::class.java) { runBlocking { journal.save(fixed.copy(result = "Hello")) } }

        // A month later only a result still waiting to be used is kept.
        now = CompanionJournal.RETENTION_MS + 1
        assertEquals(listOf("c1"), journal.load("a") {}.map { it.id })
        assertEquals(emptyList<CompanionProcess>(), journal.load("b") {})
    }
}
