/*
 * Stand-in for the speech services' sockets (see Services.kt), in the order their callers listen:
 * - the dictation stream (net/DictationStreamClient): hello -> ready; start -> started; binary
 *   frames (a 4-byte index, then 16 kHz 16-bit PCM) -> a partial every half second of audio;
 *   commit -> result {text}; cancel -> cancelled; continue -> continued.
 * - the live meeting (capture/LiveMeetingStream): ready on open (with the translation language
 *   when one was asked for); binary PCM -> a partial transcript every second and a final one
 *   {is_final, text, segment_id, start, end, ...} with samples_ack every five seconds of audio;
 *   stop -> the last final, samples_ack, stopped.
 * Texts say what was heard (SpeechAudio), so they follow the audio sent.
 */
package standin

import java.io.ByteArrayOutputStream
import java.util.Locale
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class SpeechSockets(private val usage: UsageAccounts) {
    fun dictation(user: String): WebSocketListener = Dictation(user)

    fun meeting(user: String, query: Map<String, String>): WebSocketListener = Meeting(user, query)

    private inner class Dictation(private val user: String) : WebSocketListener() {
        private var id: String? = null
        private val audio = ByteArrayOutputStream()
        private var told = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            val dictation = message.optString("dictation_id")
            fun send(type: String) = JSONObject().put("type", type).put("dictation_id", dictation)
            when (message.optString("type")) {
                "hello" -> webSocket.send(JSONObject().put("type", "ready").put("limits", JSONObject()
                    .put("dictation_silence_seconds", 600).put("unconfirmed_audio_seconds", 1260)).toString())
                "start" -> {
                    id = dictation
                    audio.reset()
                    told = 0
                    val refused = runCatching { usage.ensure(user) }.isFailure
                    webSocket.send((if (refused) send("error").put("code", "CREDITS_EXHAUSTED") else send("started").put("provider", "ready")).toString())
                    if (refused) id = null
                }
                "commit" -> if (dictation == id) {
                    val heard = SpeechAudio.pcm(audio.toByteArray(), 16_000, 1)
                    val said = heard.sentence()
                    usage.spend(user, "dictation", usage.rate("dictate") * (heard.seconds ?: 0.0) / 3600, dictation)
                    synchronized(usage) { usage.account(user).dictatedWords += said.split(' ').size }
                    usage.remember(user, "dictate", "", said)
                    val left = usage.usage(user).getJSONObject("credits").getDouble("remaining")
                    webSocket.send(send("result").put("text", said).put("credits", left).put("reason", "commit")
                        .put("missing_frames", 0).toString())
                    id = null
                }
                "cancel" -> if (dictation == id) {
                    webSocket.send(send("cancelled").toString())
                    id = null
                }
                "continue" -> if (dictation == id) webSocket.send(send("continued").toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val current = id ?: return
            if (bytes.size <= 4) return
            audio.write(bytes.toByteArray(), 4, bytes.size - 4)
            // A partial for every further half second of audio (16,000 bytes).
            if (audio.size() / 16_000 > told) {
                told = audio.size() / 16_000
                val heard = SpeechAudio.pcm(audio.toByteArray(), 16_000, 1)
                webSocket.send(JSONObject().put("type", "partial").put("dictation_id", current)
                    .put("text", String.format(Locale.ROOT, "%.1f seconds heard so far", heard.seconds)).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    private inner class Meeting(private val user: String, query: Map<String, String>) : WebSocketListener() {
        private val channels = query["channels"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        private val language = query["language"]?.takeIf(String::isNotBlank)
        private val target = query["translate_to"]?.takeIf(String::isNotBlank)
        /** Samples per channel of one segment: five seconds at 16 kHz. */
        private val segmentFrames = 16_000L * 5
        private val segment = ByteArrayOutputStream()
        private var segmentStart = 0L
        private var received = 0L
        private var segments = 0
        private var refused = false

        private fun frames(bytes: Int) = bytes / 2L / channels

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (runCatching { usage.ensure(user) }.isFailure) {
                refused = true
                webSocket.send("""{"type":"error","code":"CREDITS_EXHAUSTED"}""")
                webSocket.close(1000, "credits")
                return
            }
            webSocket.send(JSONObject().put("type", "ready").apply { target?.let { put("translation_language", it) } }.toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (refused) return
            val before = frames(segment.size())
            segment.write(bytes.toByteArray())
            received += frames(bytes.size)
            val now = frames(segment.size())
            if (now >= segmentFrames) final(webSocket)
            // A partial for every further second of the segment.
            else if (now / 16_000 > before / 16_000) webSocket.send(JSONObject().put("type", "transcript").put("is_final", false)
                .put("start", segmentStart / 16).put("text", String.format(Locale.ROOT, "%.1f seconds heard so far", now / 16_000.0)).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (refused || runCatching { JSONObject(text).optString("type") }.getOrNull() != "stop") return
            if (segment.size() > 0) final(webSocket)
            webSocket.send(JSONObject().put("type", "stopped").toString())
        }

        /** The segment heard so far becomes a final transcript turn, acknowledged with the samples received. */
        private fun final(webSocket: WebSocket) {
            val heard = SpeechAudio.pcm(segment.toByteArray(), 16_000, channels)
            val end = segmentStart + frames(segment.size())
            segments++
            val said = "Segment $segments: ${heard.sentence()}"
            val seconds = heard.seconds ?: 0.0
            runCatching {
                usage.spend(user, "live_meeting", usage.rate(if (target != null) "meetingsTranslate" else "meetings") * seconds / 3600)
            }.onFailure {
                webSocket.send("""{"type":"error","code":"CREDITS_EXHAUSTED"}""")
                refused = true
            }
            synchronized(usage) { usage.account(user).meetingSeconds += seconds }
            webSocket.send(JSONObject().put("type", "transcript").put("is_final", true).put("text", said)
                .put("segment_id", "s$segments").put("start", segmentStart / 16).put("end", end / 16)
                .put("source_language", language ?: "en")
                .apply { target?.let { put("translation_language", it).put("translated_text", "[$it] $said") } }
                .toString())
            webSocket.send(JSONObject().put("type", "samples_ack").put("received_samples", received).toString())
            segment.reset()
            segmentStart = end
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }
}
