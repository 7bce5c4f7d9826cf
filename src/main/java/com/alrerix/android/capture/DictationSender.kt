/*
 * Runs uploads of stored chunks on the given executor and logs how long each stage took for its
 * session. A chunk id that is already waiting on the executor is not queued again. Before each
 * upload, the store is read again and the chunk is skipped unless it is still pending. began and
 * released record per-session timestamps, and since() turns them into elapsed-time suffixes on
 * every log line. After a failed upload the store is read once more, and fallback runs only if the
 * chunk is still pending.
 */
package com.alrerix.android.capture

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * Sends sealed dictation chunks on the given executor and logs timing for each session.
 * When a send fails and the chunk is still pending upload, [fallback] is invoked.
 */
class DictationSender(
    private val store: CaptureStore,
    private val run: (sessionId: String, chunkId: String) -> String,
    private val fallback: () -> Unit,
    private val executor: Executor,
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    // Chunks for which this returns true are skipped by the sender.
    private val live: (String) -> Boolean = { false },
) {
    // Chunk ids submitted to the executor whose task has not started yet; while an id is here,
    // send for it does nothing.
    private val queued = ConcurrentHashMap.newKeySet<String>()
    // Tap and release times per session id, taken from clock; this class only ever adds to these
    // maps.
    private val tapped = ConcurrentHashMap<String, Long>()
    private val released = ConcurrentHashMap<String, Long>()

    fun began(sessionId: String, tappedAt: Long, path: String) {
        tapped[sessionId] = tappedAt
        log("session=$sessionId microfono camino=$path ${since(sessionId)}")
    }

    fun send(sessionId: String, chunkId: String) {
        if (!queued.add(chunkId)) return
        // The seal time is taken on the calling thread, so espera measures the queue wait: sealed
        // at 1000 and started at 1250 logs espera=250ms.
        val sealedAt = clock()
        executor.execute {
            // The id is removed before delivery starts, so a send arriving during a slow upload
            // queues again; deliver's pending check then skips that chunk if the first upload
            // settled it.
            queued.remove(chunkId)
            deliver(sessionId, chunkId, sealedAt)
        }
    }

    /** Recovery pass: anything still unsent goes out in order. */
    fun sendPending(sessionId: String) {
        // Chunks are submitted in index order; they run in that order only if the executor keeps
        // submission order.
        store.get(sessionId).chunks
            .sortedBy { it.index }
            .filter { it.state == ChunkState.PENDING_UPLOAD }
            .forEach { send(sessionId, it.id) }
    }

    fun released(sessionId: String) {
        released[sessionId] = clock()
        log("session=$sessionId soltar")
    }

    /** Logs a named stage with the time elapsed since tap and release. */
    fun mark(sessionId: String, stage: String) {
        log("session=$sessionId $stage ${since(sessionId)}")
    }

    // Builds the elapsed-time suffix, or an empty string when neither time is known. Tapped at
    // 1000, released at 1800, now 2000 gives "tras_toque=1000ms tras_soltar=200ms".
    private fun since(sessionId: String): String {
        val now = clock()
        return listOfNotNull(
            tapped[sessionId]?.let { "tras_toque=${now - it}ms" },
            released[sessionId]?.let { "tras_soltar=${now - it}ms" },
        ).joinToString(" ")
    }

    private fun deliver(sessionId: String, chunkId: String, sealedAt: Long) {
        val current = try {
            store.get(sessionId)
        } catch (error: Exception) {
            // A session that cannot be loaded is logged and dropped without calling fallback.
            log("session=$sessionId chunk=$chunkId missing ${error.message}")
            return
        }
        // An absent id, or an id that matches more than one chunk, ends delivery silently.
        val chunk = current.chunks.singleOrNull { it.id == chunkId } ?: return
        if (chunk.state != ChunkState.PENDING_UPLOAD) return
        if (live(chunkId)) return
        // Nothing is sent while any chunk of the session reports missing credits.
        if (current.chunks.any { it.issue?.action == CaptureAction.CREDITS }) return
        val began = clock()
        log("session=$sessionId tramo=${chunk.index} final=${chunk.isFinal} enviado espera=${began - sealedAt}ms ${since(sessionId)}")
        try {
            run(sessionId, chunkId)
            log("session=$sessionId tramo=${chunk.index} final=${chunk.isFinal} respuesta=${clock() - began}ms ${since(sessionId)}")
        } catch (error: Exception) {
            log("session=$sessionId tramo=${chunk.index} fallo=${clock() - began}ms ${error.javaClass.simpleName}: ${error.message}")
            // Fall back only if the chunk is still pending after the failed send.
            val remaining = try {
                // State is read again because the failed run may already have changed it; if the
                // lookup throws, remaining is null and fallback is not called.
                store.get(sessionId).chunks.single { it.id == chunkId }.state
            } catch (lookupError: Exception) {
                null
            }
            if (remaining == ChunkState.PENDING_UPLOAD) fallback()
        }
    }
}
