/*
 * Records one take through ChunkedDictationRecorder and returns the file of its single chunk from
 * the capture store, so the audio stays queued there until it is transcribed. start and stop must
 * alternate on one instance. Take.markTranscribed later looks up the stored result for that file
 * and raises an issue when none was kept. pendingTakes lists the current owner's chunks that still
 * wait for upload.
 */
package com.alrerix.android.audio

import android.content.Context
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureChunk
import com.alrerix.android.capture.CaptureIssue
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.flows.tr
import java.io.File
import java.io.IOException

/**
 * One take recorded through the chunked capture engine, so its audio
 * stays in the capture queue until it is transcribed.
 */
class NeverLoseRecorder(private val context: Context) {
    private var recorder: ChunkedDictationRecorder? = null

    fun start() {
        // Calling start a second time without stop throws IllegalStateException.
        check(recorder == null)
        val next = ChunkedDictationRecorder(context) { }
        next.start()
        recorder = next
    }

    fun stop(): Take {
        val active = requireNotNull(recorder)
        active.stop()
        // The recorder is cleared before the session is loaded, so start can run again even if a
        // step below fails.
        recorder = null
        val runtime = CaptureRuntime.get(context)
        val store = runtime.store
        val loaded = store.get(active.session)
        // Only a session with a single chunk maps to one take.
        if (loaded.chunks.size != 1) {
            // A session with several chunks throws IllegalStateException with a message built by
            // tr, instead of returning only part of the audio.
            error(
                tr(
                    "La captura tiene varios tramos. Recupéralos por sesión para conservar el orden",
                    "The capture has several parts. Recover them by session to keep their order",
                ),
            )
        }
        val chunk = loaded.chunks.single()
        return Take(store.original(loaded, chunk))
    }

    data class Take(val file: File) {
        /** Flags the take's chunk when its transcription result was not kept. */
        @Throws(IOException::class)
        fun markTranscribed() {
            // Only files inside a "captures" directory belong to a capture store.
            val sessionDirectory = file.parentFile?.parentFile ?: return
            if (sessionDirectory.name != "captures") return
            // An existing store for that directory is reused before a new CaptureStore is built on
            // it.
            val store = CaptureRuntime.storeFor(sessionDirectory) ?: CaptureStore(sessionDirectory)
            // A file the store does not know, or a chunk that already has a result, returns
            // without any change.
            val (session, chunk) = store.find(file) ?: return
            if (store.result(session, chunk) != null) return
            val issue = CaptureIssue(
                tr(
                    "El audio está guardado, pero este envío no conservó el texto. Usa la cola de captura para recuperarlo",
                    "The audio is saved, but this upload did not keep the text. Use the capture queue to recover it",
                ),
                CaptureAction.TRANSCRIBE,
            )
            // The issue is saved on the chunk first and then reported, pointing the user to the
            // capture queue with a TRANSCRIBE action.
            store.updateChunk(session.id, chunk.id) { it.copy(issue = issue) }
            store.report(issue)
        }
    }

    companion object {
        /** Takes still pending upload in the current owner's sessions. */
        fun pendingTakes(context: Context): List<Take> {
            val runtime = CaptureRuntime.get(context)
            val store = runtime.store
            // Without a current owner no session matches, so the list is empty.
            val owner = CaptureRuntime.owner(context) ?: return emptyList()
            return store.sessions.value
                .filter { it.owner == owner }
                .flatMap { session ->
                    session.chunks.filter { it.state == ChunkState.PENDING_UPLOAD }
                        .map { Take(store.original(session, it)) }
                }
        }
    }
}
