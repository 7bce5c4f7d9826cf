/*
 * The live dictation socket (while a screen holds it): dictations share one socket one at a time,
 * a result ends one and lets the next start, and a server error falls the dictation back.
 */
package com.alrerix.android.net

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictationStreamTest {
    @Test
    fun dictationsTakeTheSocketInTurnAndAServerErrorFallsBack() {
        // Records every message the fake server receives as type and dictation id, in arrival
        // order, so the last check reads the socket's whole conversation.
        val said = LinkedBlockingQueue<String>()
        val server = MockWebServer()
        // The fake answers hello with ready, start with started, the commit of d1 with a result
        // and any other commit with a PROVIDER_DOWN error.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                val id = message.optString("dictation_id")
                // The hello carries no dictation id, so it is recorded with nothing after the
                // colon.
                said.add("${message.getString("type")}:$id")
                when (message.getString("type")) {
                    "hello" -> webSocket.send("""{"type":"ready"}""")
                    "start" -> webSocket.send("""{"type":"started","dictation_id":"$id"}""")
                    "commit" -> webSocket.send(
                        if (id == "d1") """{"type":"result","dictation_id":"d1","text":" buy milk ","credits":2.5}"""
                        else """{"type":"error","dictation_id":"$id","code":"PROVIDER_DOWN"}""",
                    )
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Audio frames are recorded by size and by the byte at index 3; 640 bytes of audio
                // arrive as 644 and 320 as 324, so each frame carries 4 bytes ahead of its audio,
                // and the byte checked matches the number given to frame, 7 and then 0.
                said.add("frame:${bytes.size}:${bytes[3]}")
            }
        }))
        server.use {
            val client = DictationStreamClient(
                OkHttpClient(), server.url("/v1/dictate/stream").toString(), { "t" }, { "t" }, { "owner" },
                { JSONObject() }, Executors.newSingleThreadScheduledExecutor(),
            )
            val heard = LinkedBlockingQueue<String>()
            val callback = object : DictationStreamClient.Callback {
                override fun text(text: String, credits: Double?) { heard.add("text:$text:$credits") }
                override fun fallback(reason: String) { heard.add("fallback:$reason") }
            }
            // Nothing streams while no screen holds the live connection.
            assertNull(client.begin("d0", "owner", DictationStreamClient.Options(), callback))
            // Marking a screen visible is what lets begin hand out dictations; the hello is the
            // first message the server then sees.
            client.visible(true)
            val first = client.begin("d1", "owner", DictationStreamClient.Options(language = "en"), callback)!!
            first.frame(7, ByteArray(640))
            first.commit(7)
            // Begun while the first waits for its text: it waits its turn.
            val second = client.begin("d2", "owner", DictationStreamClient.Options(), callback)!!
            second.frame(0, ByteArray(320))
            second.commit(0)
            // The result's text arrives trimmed, from " buy milk " to "buy milk", with its credits
            // of 2.5 passed through.
            assertEquals("text:buy milk:2.5", heard.poll(5, SECONDS))
            // The server's error code becomes the fallback reason for d2.
            assertEquals("fallback:PROVIDER_DOWN", heard.poll(5, SECONDS))
            // start:d2 comes only after commit:d1, and d2's frame and commit, sent right after
            // begin, still follow its own start.
            assertEquals(
                listOf("hello:", "start:d1", "frame:644:7", "commit:d1", "start:d2", "frame:324:0", "commit:d2"),
                List(7) { said.poll(5, SECONDS) },
            )
        }
    }
}
