/*
 * Stores a capture session's silence stretches as a JSON array under the "stretches" key of a
 * properties file in the session's directory, read and rewritten through DurableFiles. add rereads
 * the whole list and writes it back with one stretch appended, while ranges turns any list into
 * sorted, merged intervals.
 */
package com.alrerix.android.audio

import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.DurableFiles
import java.io.File
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the silence stretches of a capture session next to its audio,
 * so they outlive the process that recorded them.
 */
object MicSilenceLog {
    private fun file(store: CaptureStore, sessionId: String) =
        File(store.directory(sessionId), "mic-silence.properties")

    fun read(store: CaptureStore, sessionId: String): List<MicSilenceWatch.Stretch> {
        val target = file(store, sessionId)
        // A session that never recorded silence has no file, which reads as an empty list.
        if (!target.exists()) return emptyList()
        val props = DurableFiles.read(target)
        val array = JSONArray(props.getProperty("stretches", "[]"))
        return (0 until array.length()).mapNotNull { index ->
            val entry = array.optJSONObject(index) ?: return@mapNotNull null
            MicSilenceWatch.Stretch(
                startMs = entry.optLong("start"),
                endMs = if (entry.has("end")) entry.optLong("end") else null,
            )
        }
    }

    /**
     * add and write lock the same object, so two concurrent adds cannot both start from the old
     * list and drop one another's stretch.
     */
    @Synchronized
    fun add(store: CaptureStore, sessionId: String, stretch: MicSilenceWatch.Stretch) {
        write(store, sessionId, read(store, sessionId) + stretch)
    }

    @Synchronized
    fun write(
        store: CaptureStore,
        sessionId: String,
        stretches: List<MicSilenceWatch.Stretch>,
    ) {
        val array = JSONArray()
        stretches.forEach { stretch ->
            array.put(
                JSONObject().put("start", stretch.startMs).apply {
                    // An open stretch is written without "end", which read turns back into null.
                    stretch.endMs?.let { put("end", it) }
                },
            )
        }
        DurableFiles.write(
            file(store, sessionId),
            Properties().apply { setProperty("stretches", array.toString()) },
        )
    }

    /** Sorted, merged millisecond ranges; a stretch still open ends at [endMs]. */
    fun ranges(stretches: List<MicSilenceWatch.Stretch>, endMs: Long): List<LongRange> =
        stretches
            .map { LongRange(it.startMs, (it.endMs ?: endMs).coerceAtLeast(it.startMs)) }
            .sortedBy { it.first }
            .fold(mutableListOf<LongRange>()) { merged, next ->
                val last = merged.lastOrNull()
                // Overlapping ranges and ranges that share an endpoint merge: with endMs 10, an
                // open stretch from 0 and one from 5 to 8 become 0..10 and 5..8, then a single
                // 0..10, while 0..5 and 6..9 stay apart.
                if (last != null && next.first <= last.last) {
                    merged[merged.lastIndex] = LongRange(last.first, maxOf(last.last, next.last))
                } else {
                    merged += next
                }
                merged
            }
}
