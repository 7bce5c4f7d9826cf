/*
 * Stores and reads each chunk's live transcription result as a properties file named after the
 * chunk in the session directory. `complete` records mode "live" and marks the chunk complete in
 * the store, while `fallback` records mode "partial" with its heard count and queues the sealed
 * chunk with an owner. `read` reports a chunk as complete only when the mode is "live".
 */
package com.alrerix.android.capture

import java.io.File
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

object LiveChunkResults {
    data class Live(val complete: Boolean, val heard: Long, val text: String, val segments: JSONArray)

    /**
     * Trims every chunk, drops the empty ones and joins the rest with single spaces, so [" a ",
     * "", "b"] gives "a b" and an empty list gives "".
     */
    fun text(chunks: List<String>): String =
        chunks.map(String::trim).filter(String::isNotEmpty).joinToString(" ")

    private fun file(store: CaptureStore, sessionId: String, chunkId: String) =
        File(store.directory(sessionId), "$chunkId.live")

    fun read(store: CaptureStore, sessionId: String, chunkId: String): Live? {
        val file = file(store, sessionId, chunkId)
        /**
         * No file means no live result was ever written for this chunk.
         */
        if (!file.exists()) return null
        val values = DurableFiles.read(file)
        return Live(
            complete = values.getProperty("mode") == "live",
            heard = values.getProperty("heard", "0").toLong(),
            text = values.getProperty("text", ""),
            segments = JSONArray(values.getProperty("segments", "[]")),
        )
    }

    fun complete(store: CaptureStore, sessionId: String, decision: LiveMeetingLedger.Decision.Complete) {
        // A complete result always stores heard as 0.
        write(store, sessionId, decision.chunkId, "live", 0, decision.text, decision.turns)
        store.complete(sessionId, decision.chunkId, decision.text)
    }

    fun fallback(store: CaptureStore, sessionId: String, owner: String, decision: LiveMeetingLedger.Decision.Fallback) {
        write(store, sessionId, decision.chunkId, "partial", decision.heard, decision.text, decision.turns)
        store.queueSealedChunk(sessionId, decision.chunkId, owner)
    }

    private fun write(
        store: CaptureStore,
        sessionId: String,
        chunkId: String,
        mode: String,
        heard: Long,
        text: String,
        turns: List<LiveMeetingLedger.Turn>,
    ) {
        val session = store.get(sessionId)
        // `single` throws if the chunk id is missing or appears more than once.
        val chunk = session.chunks.single { it.id == chunkId }
        // Start of this chunk in ms, from the samples of all earlier chunks (16 samples per ms).
        val offset = session.chunks
            .filter { it.index < chunk.index }
            .sumOf { it.level?.samples ?: 0L } / 16

        val segments = JSONArray()
        // Turn times are shifted to session time, so earlier chunks totalling 480000 samples give
        // an offset of 30000 and a start of 1200 becomes 31200; channel is written only when it is
        // not null.
        turns.forEach { turn ->
            segments.put(
                JSONObject()
                    .put("text", turn.text)
                    .put("start", turn.startMs + offset)
                    .put("end", turn.endMs + offset)
                    .apply { turn.channel?.let { put("channel", it) } },
            )
        }
        val file = file(store, sessionId, chunkId)
        // Segments are saved as JSON text, which `read` parses back with `JSONArray`.
        DurableFiles.write(
            file,
            Properties().apply {
                setProperty("mode", mode)
                setProperty("heard", heard.toString())
                setProperty("text", text)
                setProperty("segments", segments.toString())
            },
        )
    }
}
