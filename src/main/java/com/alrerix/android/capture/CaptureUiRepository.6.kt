/*
 * Turns stored captures into new work and drains the queue of pending capture operations. replay
 * copies a finished capture's chunks into a fresh session, either one by one or joined into a
 * single WAV by joinParts, then projects it into the local store. If that fails, the new session
 * is removed again. drain first waits for live streams tied to queued transcriptions, then
 * drainQueue runs the operations through runOperation. runOperation marks each operation in the
 * process-wide sendingNow set while send handles it.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.local.LocalCaptureUiStore
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * liveOwns is only passed on to LiveDictation.awaitSettled, and freeBytes supplies the free-space
 * figure that replay checks.
 */
class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
    private val liveOwns: (String) -> Boolean,
    private var freeBytes: () -> Long,
) {
    /**
     * drainQueue clears this at the start of each pass, and any ids in it after the main loop get
     * one more runOperation call in that same pass.
     */
    private val waitedForText: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Throws(IOException::class)
    fun replay(id: String, whole: Boolean): String {
        checkOwner()
        val previous = runtime.store.get(id)
        // Fails with IllegalArgumentException for another owner's capture or one still recording.
        require(previous.owner == owner && previous.state != CaptureState.RECORDING)
        check(previous.chunks.none { it.state == ChunkState.WRITING })
        // Sorting by index keeps copies and the joined audio in chunk order.
        val parts = previous.chunks.sortedBy { it.index }.map { it to runtime.store.original(previous, it) }
        val required = parts.sumOf { it.second.length() }
        val free = freeBytes()
        // Keep 64 MiB of headroom beyond the copied audio.
        if (free < 67_108_864L + required) {
            // For example, 5,000,000 bytes of audio needs 72,108,864 free, so 70,000,000 free
            // throws.
            throw NoSpaceForCopy(required)
        }
        // The new session keeps the old owner, kind and destination, and is tagged with the source
        // id.
        val session = runtime.store.create(
            owner,
            previous.kind,
            previous.destination,
            "retranscription:$id",
        )
        try {
            if (whole) {
                joinParts(parts, session)
            } else {
                parts.forEach { (part, source) ->
                    val copy = runtime.store.reserve(
                        session.id,
                        File(part.originalName).extension,
                        part.contentType,
                        part.pcm,
                    )
                    source.inputStream().use {
                        DurableFiles.copy(it, runtime.store.original(session, copy))
                    }
                    runtime.store.updateChunk(session.id, copy.id) {
                        it.copy(
                            state = ChunkState.SAVED,
                            level = part.level,
                            isFinal = part.isFinal,
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // Any failure removes the half-built session from both stores, and a cleanup error is
            // attached as suppressed so the first error is the one thrown.
            try {
                runtime.store.delete(session.id, owner, true)
                local.db.durable { local.dao.remove(session.id) }
            } catch (cleanup: Exception) {
                error.addSuppressed(cleanup)
            }
            throw error
        }
        project(listOf(runtime.store.get(session.id)))
        metadata(session.id) { it.put("previous", id) }
        return session.id
    }

    @Throws(IOException::class)
    private fun joinParts(
        parts: List<Pair<CaptureChunk, File>>,
        session: CaptureSession,
    ) {
        // Skip parts too small to hold audio.
        val audible = parts.filter { it.second.length() >= 46L }
        // Throws IllegalStateException when every part is under the size limit.
        check(audible.isNotEmpty())
        // A stored level is reused, and only parts without one are measured from the file.
        val levels = audible.map { (part, file) ->
            part.level ?: WavAudio.measure(file)
        }
        // Levels merge by adding samples and squared sums and keeping the largest peak, so (1000,
        // 4.0, 0.5) and (500, 1.0, 0.8) give (1500, 5.0, 0.8).
        val audio = AudioLevel(
            samples = levels.sumOf { it.samples },
            sumSquares = levels.sumOf { it.sumSquares },
            peak = levels.maxOf { it.peak },
        )
        val output = runtime.store.reserve(session.id, "wav", "audio/wav", false)
        val level = WavAudio.join(audible.map { it.second }, runtime.store.original(session, output), audio)
        runtime.store.updateChunk(session.id, output.id) {
            it.copy(state = ChunkState.SAVED, level = level, isFinal = true)
        }
    }

    private fun translationTitle(createdAt: Long): String =
        context.getString(R.string.cui_note_translation, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(createdAt)))

    /**
     * Creates a local-only row under a random UUID; only kind "TRANSLATE" gets the translation
     * title.
     */
    fun textDraft(text: String, kind: String): String {
        checkOwner()
        val id = UUID.randomUUID().toString()
        local.project(
            CaptureRow(
                id = id,
                owner = owner,
                kind = kind,
                title = context.getString(
                    if (kind == "TRANSLATE") {
                        R.string.tt_result_translate
                    } else {
                        R.string.cui_read
                    },
                ),
                createdAt = System.currentTimeMillis(),
            ),
            text,
        )
        return id
    }

    fun original(id: String): File {
        checkOwner()
        val session = runtime.store.get(id)
        require(session.owner == owner)
        // Takes the first finished chunk in stored order rather than by index, and throws
        // NoSuchElementException if every chunk is still writing.
        return session.chunks.first { it.state != ChunkState.WRITING }.let { runtime.store.original(session, it) }
    }

    fun originals(id: String): List<File> {
        checkOwner()
        val session = runtime.store.get(id)
        require(session.owner == owner)
        val kept = session.chunks
            .sortedBy { it.index }
            .filter { it.state != ChunkState.WRITING }
            .map { runtime.store.original(session, it) }
        check(kept.isNotEmpty())
        return kept
    }

    fun drain(): Boolean {
        // Each queued transcription waits up to 20 s for the meeting stream and 19 s for dictation
        // before the queue runs.
        local.dao.pending()
            .filter { it.command == "transcribe" }
            .forEach { item ->
                LiveMeetingStream.awaitSettled(item.captureId, 20_000L)
                LiveDictation.awaitSettled(chunkIds(item.captureId), 19_000L, liveOwns)
            }
        return drainQueue()
    }

    private fun chunkIds(captureId: String): List<String> =
        runtime.store.sessions.value.find { it.id == captureId }?.chunks?.map { it.id }.orEmpty()

    /**
     * Synchronized, so one pass per instance runs at a time.
     */
    @Synchronized
    private fun drainQueue(): Boolean {
        if (!active()) return false
        waitedForText.clear()
        val all = local.dao.pending()
        // Queued file transcriptions run two at a time when more than one is waiting.
        val parallel = all.filter { item ->
            item.command == "transcribe" && item.state in RUNNABLE &&
                local.dao.row(item.captureId)?.kind == "FILE"
        }.map(CaptureOperation::id).toSet().takeIf { it.size > 1 }.orEmpty()
        var delivered = false
        if (parallel.isNotEmpty()) {
            val pool = Executors.newFixedThreadPool(2) { Thread(it, "alrerix-files") }
            var error: Throwable? = null
            try {
                // Each task checks active() again, because the pass may have stopped while it
                // waited for a thread.
                parallel.map { id -> pool.submit(Callable { active() && runOperation(id) }) }
                    .forEach { future ->
                        try {
                            if (future.get()) delivered = true
                        } catch (execution: ExecutionException) {
                            // Only the first failure is kept, and it is rethrown after every
                            // future has been awaited and the pool shut down.
                            if (error == null) error = execution.cause ?: execution
                        }
                    }
            } finally {
                pool.shutdown()
            }
            error?.let { throw it }
        }
        // Runs the remaining operations in queue order, skipping those already run in parallel.
        for (item in all) {
            if (!active()) break
            if (item.id !in parallel && runOperation(item.id)) delivered = true
        }
        waitedForText.toList().forEach { id ->
            if (active() && runOperation(id)) delivered = true
        }
        // Deliver anything ready regardless of whether a transcription happened in this pass.
        return deliverLocal() || delivered
    }

    @Throws(IOException::class, JSONException::class)
    private fun runOperation(operationId: String): Boolean {
        // The id stays in sendingNow only while send runs, and finally removes it even when send
        // throws.
        sendingNow += operationId
        return try {
            send(operationId)
        } finally {
            sendingNow -= operationId
        }
    }

    companion object {
        /**
         * Lives in the companion, so every instance shares it.
         */
        private val sendingNow: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
