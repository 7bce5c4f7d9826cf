/*
 * Entry points that turn a local audio file, a stored capture session or a link into text. Each
 * path resolves or creates a session in the capture store under the signed-in owner, queues its
 * chunks, and then runs them through a freshly built durable queue. transcribeUrl creates a link
 * session and then reuses transcribeSession.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.capture.AudioPreparation
import com.alrerix.android.capture.CaptureEngine
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.media.PcmDecoder
import java.io.File
import java.util.concurrent.TimeUnit

object TranscribeRepository {
    internal var BASE_URL = "https://api.voicenotes.example"

    /**
     * Builds a new queue on every call, routing chunks to either the job transport or the dictate
     * transport. The dictate transport has a 20-second read timeout. Both refresh tokens through
     * SessionManager, and the job transport treats a session paused as CANCELLED as a stop signal.
     */
    fun queue(context: Context, onProgress: (String) -> Unit = {}) = DurableTranscriptionQueue(
        CaptureRuntime.get(context).store,
        AudioPreparation(PcmDecoder::decode),
        RoutedCaptureTransport(
            JobCaptureTransport(ApiClient.http, BASE_URL, { AuthStore.token(context) },
                { old -> SessionManager.refreshOrExpire(context, old) }, onProgress,
                { CaptureRuntime.get(context).store.get(it).pauseReason == PauseReason.CANCELLED }),
            DictateCaptureTransport(ApiClient.http.newBuilder().readTimeout(DictateCaptureTransport.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS).build(),
                BASE_URL, { AuthStore.token(context) },
                { old -> SessionManager.refreshOrExpire(context, old) })),
        onFailure = { session, stage, error ->
            ClientFailure.track(context, ClientFailure.flow(session.kind.name), stage, ClientFailure.code(error))
        },
        currentOwner = { CaptureRuntime.owner(context) },
    )

    fun transcribeFile(context: Context, file: File, contentType: String, onProgress: (String) -> Unit = {}): String {
        val store = CaptureRuntime.get(context).store
        val owner = CaptureRuntime.requireOwner(context)
        // A file already owned by a session reuses that session and chunk; otherwise it is
        // imported or matched to an earlier import.
        val (session, chunk) = store.find(file) ?: run {
            // A file inside the capture store that no session claims cannot be attributed to an account.
            require(!file.canonicalFile.toPath().startsWith(store.root.canonicalFile.toPath())) {
                "No se pudo identificar la cuenta de este audio. Su original se conserva"
            }
            // The source key joins the canonical path with a SHA-256 of the content, so an edited
            // or moved file produces a new key.
            val source = "file:${file.canonicalPath}:${AudioPreparation(PcmDecoder::decode).sha256(file)}"
            // Reuses a session with the same owner and source unless its single chunk is still
            // WRITING, which avoids importing the same file twice.
            val reusable = store.sessions.value.firstOrNull { it.owner == owner && it.source == source && it.chunks.singleOrNull()?.state != ChunkState.WRITING }
            reusable?.let { it to it.chunks.single() }
                ?: CaptureEngine(store).import(owner, CaptureKind.FILE, file.name, contentType, { file.inputStream() },
                    source = source)
        }
        // Every branch, whether found, reused or imported, queues the chunk under the owner before
        // the queue runs it.
        store.queueChunk(session.id, chunk.id, owner)
        return queue(context, onProgress).run(session.id, chunk.id)
    }

    fun transcribeSession(context: Context, sessionId: String, onProgress: (String) -> Unit = {}): List<Pair<String, String>> {
        val store = CaptureRuntime.get(context).store
        val session = store.queue(sessionId, CaptureRuntime.requireOwner(context))
        val queue = queue(context, onProgress)
        // Chunks run one after another in index order, each call blocking until that chunk
        // finishes.
        session.chunks.sortedBy { it.index }.forEach { queue.run(sessionId, it.id) }
        return store.orderedResults(sessionId, CaptureRuntime.requireOwner(context))
    }

    fun transcribeUrl(context: Context, url: String, onProgress: (String) -> Unit = {}): String {
        val store = CaptureRuntime.get(context).store
        val session = LinkSource.create(store, CaptureRuntime.requireOwner(context), url)
        // Joins each result's text (the second element of the pair) with single spaces, in the
        // order given by orderedResults.
        return transcribeSession(context, session.id, onProgress).joinToString(" ") { it.second }
    }
}
