/*
 * Transcribes one saved chunk of a capture and writes the outcome back into the capture store. run
 * serializes work per chunk and hands off to process. process checks the account, reuses a stored
 * result, and may finish PCM chunks from live text or as empty. Otherwise it claims the chunk as
 * TRANSCRIBING and sends it on one of three paths: a link, an uploaded original, or audio from
 * AudioPreparation. A failure becomes a CaptureIssue whose message, action and next chunk state
 * depend on the exception and on free space.
 */
package com.alrerix.android.net

import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.capture.AudioPreparation
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureIssue
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.JobLost
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.capture.LiveChunkResults
import com.alrerix.android.capture.TranscriptionProgress
import com.alrerix.android.capture.WavAudio
import com.alrerix.android.flows.tr
import com.alrerix.android.media.AudioTrackExtractor
import com.alrerix.android.media.UnusableMedia
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

/** Turns one saved capture chunk into text, either as a link, as an uploaded original or
 * as prepared audio, and records the result or the failure on the chunk. */
class DurableTranscriptionQueue(
    private val store: CaptureStore,
    private val preparation: AudioPreparation,
    private val transport: CaptureTransport,
    private val audioTrack: AudioTrackExtractor = AudioTrackExtractor.platform,
    private val onFailure: (CaptureSession, String, Exception) -> Unit = { _, _, _ -> },
    /** The signed-in account's owner key, compared against [CaptureSession.owner] on every run. */
    private val currentOwner: () -> String?,
) {
    /** Processes one chunk, serialized per chunk within this process and, through a file
     * lock, across processes. */
    fun run(sessionId: String, chunkId: String): String {
        // The key joins the store root's canonical path and the chunk id, so every queue instance
        // over the same store shares one monitor per chunk. File locks are held per JVM, so
        // without this monitor a second thread of this process locking the same file would get an
        // OverlappingFileLockException instead of waiting.
        val lock = locks.getOrPut(store.root.canonicalPath + "/" + chunkId) { Any() }
        synchronized(lock) {
            RandomAccessFile(
                File(store.directory(sessionId), "$chunkId.upload.lock"),
                "rw",
            ).use { guard ->
                guard.channel.lock().use {
                    // The return sits inside both use blocks, so the file lock and the file are
                    // released whether process returns or throws.
                    return process(sessionId, chunkId)
                }
            }
        }
    }

    // Everything before the try block can throw without any CaptureIssue being stored, so those
    // checks leave the chunk exactly as it was.
    private fun process(sessionId: String, chunkId: String): String {
        val session = store.get(sessionId)
        // Fail before any upload or write when another account is signed in.
        if (session.owner != currentOwner()) {
            throw IllegalArgumentException(tr(
                "Inicia sesión con la cuenta dueña de esta captura",
                "Sign in with the account that owns this capture",
            ))
        }
        // single throws if the chunk id is missing from the session or appears more than once.
        val chunk = session.chunks.single { it.id == chunkId }
        store.result(session, chunk)?.let { saved ->
            // A result already stored is completed again instead of being transcribed twice.
            store.complete(sessionId, chunkId, saved)
            return saved
        }
        // Only PENDING_UPLOAD chunks may proceed; a chunk already TRANSCRIBING, SAVED or in ERROR
        // is refused here without being touched.
        if (chunk.state != ChunkState.PENDING_UPLOAD) {
            throw IllegalStateException(tr(
                "El tramo no está en la cola de transcripción",
                "This part is not in the transcription queue",
            ))
        }
        val audio = store.original(session, chunk)
        // All three must hold: PCM, a recorded sample count of zero (or none), and an original
        // that is missing or shorter than 46 bytes.
        if (chunk.pcm && (chunk.level?.samples ?: 0L) == 0L && (!audio.exists() || audio.length() < 46L)) {
            // A PCM chunk with no recorded samples and no usable audio file has nothing to send.
            store.complete(sessionId, chunkId, "")
            return ""
        }
        // Live results count only for a PCM chunk whose live transcription did not finish; a
        // completed live result is left to store.result above.
        val salvage = LiveChunkResults.read(store, sessionId, chunkId)
            ?.takeIf { !it.complete && chunk.pcm }
        if (salvage != null) {
            // Example: 40,000 heard samples plus 16,000 is 56,000, more than a 50,000-sample
            // chunk, so the tail is too short. When the chunk has no level, the WAV file is
            // measured instead.
            val tooShort = salvage.heard + MIN_TAIL_SAMPLES >
                (chunk.level ?: WavAudio.measure(audio)).samples
            if (tooShort || silentAfter(audio, salvage.heard)) {
                // The tail live transcription never heard is too short or silent: keep the live text.
                store.complete(sessionId, chunkId, salvage.text)
                return salvage.text
            }
        }

        // Claiming the chunk happens inside store.update so the state check and the switch to
        // TRANSCRIBING apply to the same snapshot.
        store.update(sessionId) { live ->
            val currentChunk = live.chunks.single { it.id == chunkId }
            if (currentChunk.state != ChunkState.PENDING_UPLOAD) {
                // Re-read under the store's update: another worker may have claimed it.
                throw IllegalStateException(tr(
                    "El usuario cambió el estado de este tramo",
                    "The state of this part was changed",
                ))
            }
            val state = if (live.state == CaptureState.RECORDING || live.state == CaptureState.PAUSED) {
                // A capture still recording keeps its own state; only the chunk is marked.
                live.state
            } else {
                // Any capture not recording or paused moves to TRANSCRIBING and has its
                // session-level issue cleared.
                CaptureState.TRANSCRIBING
            }
            val chunks = live.chunks.map {
                if (it.id == chunkId) it.copy(state = ChunkState.TRANSCRIBING, issue = null) else it
            }
            live.copy(state = state, issue = null, chunks = chunks)
        }
        // stage names the step in progress for onFailure: prepare until audio is sent, then upload
        // or server, also updated by attach once a job id exists.
        var stage = "prepare"
        // Called once the provider has accepted the audio: the job id is stored right away.
        val attach: (String, Boolean) -> Unit = { jobId, onServer ->
            store.updateChunk(sessionId, chunkId) { it.copy(jobId = jobId, uploaded = onServer) }
            stage = if (onServer) "server" else "upload"
        }
        // From here on, every exception except TranscriptionCancelled is recorded on the chunk as
        // an issue before being rethrown.
        try {
            if (chunk.contentType == "text/uri-list") {
                // The stored file holds the link itself.
                if (session.owner != currentOwner()) {
                    throw IllegalArgumentException(tr(
                        "La cuenta cambió. Conservamos la captura sin enviarla",
                        "The account changed. The capture is kept without sending it",
                    ))
                }
                stage = "server"
                return transport.transcribeLink(
                    session, chunk, audio.readText().trim(), store.directory(sessionId), attach,
                ).also { store.complete(sessionId, chunkId, it) }
            }
            // An existing .prepared file skips this branch, so a chunk already prepared goes
            // through the prepared-audio path below.
            if (!chunk.pcm && transport.uploadsOriginal) {
                val prepared = File(store.directory(sessionId), "${chunk.id}.prepared")
                if (!prepared.exists()) {
                    if (session.owner != currentOwner()) {
                        throw IllegalArgumentException(tr(
                            "La cuenta cambió. Conservamos la captura sin enviarla",
                            "The account changed. The capture is kept without sending it",
                        ))
                    }
                    // Audio longer than 36000 seconds at 16 kHz is refused before uploading.
                    if (!chunk.uploaded) {
                        val samples = chunk.level?.samples ?: 0L
                        // Integer division: 576,000,000 samples gives 36000 and passes,
                        // 576,016,000 gives 36001 and is refused. A chunk with no level counts as
                        // 0 samples and is never refused here.
                        if (samples / 16000L > 36000L) {
                            throw UnusableMedia("too_long")
                        }
                    }
                    // Leftover preparation files for this chunk are cleared before a new upload
                    // file is written.
                    AudioPreparation.discardLeftovers(store.directory(sessionId), chunk.id)
                    val upload = File(store.directory(sessionId), "${chunk.id}.audio.m4a")
                    val uploadInput = if (chunk.uploaded) {
                        // Already uploaded: the original file is passed on as it is.
                        AudioTrackExtractor.Upload(
                            audio,
                            chunk.contentType,
                            chunk.originalName,
                        )
                    } else {
                        var lastPercent = -1
                        AudioTrackExtractor.uploadable(
                            audio,
                            chunk.contentType,
                            upload,
                            audioTrack,
                        ) { progress, totalDuration ->
                            val percent = (progress / 1_000_000).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                TranscriptionProgress.report(
                                    sessionId,
                                    TranscriptionProgress.Phase.PREPARING,
                                    lastPercent,
                                    (totalDuration / 1_000_000).toInt(),
                                    chunk.id,
                                )
                            }
                        }
                    }
                    // An original that was already uploaded goes straight to the server stage;
                    // otherwise it starts at upload.
                    stage = if (!chunk.uploaded) "upload" else "server"
                    val result = transport.transcribeOriginal(
                        session,
                        chunk.copy(
                            originalName = uploadInput.name,
                            contentType = uploadInput.contentType,
                        ),
                        uploadInput.file,
                        store.directory(sessionId),
                        attach,
                    )
                    // The extracted upload file is removed only after the transport returns a
                    // result.
                    upload.delete()
                    store.complete(sessionId, chunkId, result)
                    return result
                }
            }
            val heard = salvage?.heard ?: 0L
            // heard lets preparation start after the part live transcription already covered; it
            // is 0 when no live text is reused.
            val prepared = preparation.prepare(store, session, chunk, heard)
            if (session.owner != currentOwner()) {
                // The account may have changed while the audio was being prepared.
                throw IllegalArgumentException(tr(
                    "La cuenta cambió. Conservamos la captura sin enviarla",
                    "The account changed. The capture is kept without sending it",
                ))
            }
            stage = if (chunk.uploaded) "server" else "upload"
            val text = transport.transcribe(session, chunk, prepared, attach)
            // Live text and the transcribed tail are joined into one message.
            val result = if (salvage == null) text else listOf(salvage.text, text)
                .filter(String::isNotBlank).joinToString(" ")
            store.complete(sessionId, chunkId, result)
            return result
        } catch (transferred: TranscriptionCancelled) {
            // A cancellation puts the chunk back to saved instead of recording a failure.
            store.updateChunk(sessionId, chunkId) {
                it.copy(state = ChunkState.SAVED, issue = null)
            }
            throw transferred
        } catch (exception: Exception) {
            // session is the snapshot read at the start, so onFailure fires only when no chunk
            // carried an issue before this run.
            if (session.chunks.none { it.issue != null }) {
                onFailure(session, stage, exception)
            }
            // chunk.jobId is the value from the start of this run, so a job attached during this
            // run alone does not lead to the expiry branch.
            if (chunk.jobId != null && jobExpired(exception, session.createdAt)) {
                val issue = CaptureIssue(JOB_EXPIRED, CaptureAction.TRANSCRIBE)
                store.update(sessionId) { current ->
                    val state = if (
                        current.state == CaptureState.RECORDING ||
                        current.state == CaptureState.PAUSED
                    ) current.state else CaptureState.ERROR
                    val chunks = current.chunks.map {
                        if (it.id == chunkId) {
                            it.copy(state = ChunkState.ERROR, issue = issue, expired = true)
                        } else it
                    }
                    current.copy(state = state, issue = issue, chunks = chunks)
                }
                UsageEvents.inAppDictationFinished(session, "failed")
                throw TranscriptionJobExpired(exception)
            }
            // Running out of local storage is never treated as retryable.
            val noSpace = store.root.usableSpace < 2 * 1024 * 1024 ||
                exception.message?.contains("ENOSPC") == true
            // Only a retryable failure leaves the capture unfinished; every other failure reports
            // the dictation as failed.
            val retryable = !noSpace && transient(exception)
            if (!retryable) UsageEvents.inAppDictationFinished(session, "failed")
            val noCredits = exception is ApiClient.ApiException && exception.code == 402
            // Branches are tried in order: an unavailable link first, then 402, then a lost job
            // (the link version first), then generic link and audio messages.
            val message = when {
                exception is LinkSource.Unavailable ->
                    "link_${exception.reason}"

                noCredits ->
                    NO_CREDITS

                exception is JobLost && chunk.contentType == "text/uri-list" ->
                    LINK_JOB_LOST
                exception is JobLost -> JOB_LOST

                chunk.contentType == "text/uri-list" -> tr(
                    "El enlace se conserva. {0}",
                    "The link is kept. {0}",
                    exception.message ?: tr("No se pudo transcribir", "It could not be transcribed"),
                )

                else -> tr(
                    "El audio sigue guardado. {0}",
                    "The audio is still saved. {0}",
                    exception.message ?: tr("No se pudo transcribir", "It could not be transcribed"),
                )
            }
            // Out of space wins over no credits, which wins over sign-in; a different signed-in
            // owner or an expired session both ask to sign in again.
            val action = when {
                noSpace -> CaptureAction.FREE_SPACE

                noCredits -> CaptureAction.CREDITS

                session.owner != currentOwner() ||
                    exception is SessionManager.SessionExpiredException -> CaptureAction.SIGN_IN

                else -> CaptureAction.RETRY
            }
            val issue = CaptureIssue(message, action)
            store.update(sessionId) { current ->
                val state = if (
                    current.state == CaptureState.RECORDING ||
                    current.state == CaptureState.PAUSED
                ) {
                    // A capture still recording keeps its own state.
                    current.state
                } else CaptureState.ERROR
                val chunks = current.chunks.map {
                    // A lost job clears jobId and onServer and counts one more attempt, so the
                    // next run starts a new job instead of polling the old one.
                    if (it.id != chunkId) it
                    // The server no longer holds the job: drop its id and count the attempt.
                    else if (exception is JobLost) it.copy(
                        state = ChunkState.ERROR,
                        jobId = null,
                        uploaded = false,
                        issue = issue,
                        attempt = it.attempt + 1,
                    )
                    else it.copy(
                        // Retryable failures go back to the queue; the rest stop with an error.
                        state = if (retryable) ChunkState.PENDING_UPLOAD else ChunkState.ERROR,
                        issue = issue,
                    )
                }
                current.copy(state = state, issue = issue, chunks = chunks)
            }
            // The original exception is rethrown after the chunk is updated, so callers still see
            // the failure.
            throw exception
        }
    }

    // Shared by all instances in the process, which is what makes the per-chunk monitors in run
    // common to them.
    companion object {
        /** One second of 16 kHz audio: a shorter unheard tail is not transcribed. */
        const val MIN_TAIL_SAMPLES = 16000L
        /**
         * The errorCode that, with HTTP 409, marks a provider operation as still running and so
         * retryable.
         */
        const val OPERATION_PENDING = "PROVIDER_OPERATION_PENDING"
        /** 30 days. */
        const val SERVER_JOB_RETENTION_MS = 30L * 24 * 60 * 60 * 1_000
        /**
         * Holds one monitor per store-and-chunk key; entries are added with getOrPut and never
         * removed here.
         */
        private val locks = ConcurrentHashMap<String, Any>()

        /** Network errors, server errors, rate limits and provider operations still pending. */
        internal fun transient(e: Exception): Boolean {
            // Any IOException counts as transient, including failures of local file I/O.
            if (e is IOException) return true
            if (e is ApiClient.ApiException) {
                // Examples: 503 and 429 are transient, 202 too, 409 only with OPERATION_PENDING;
                // 400, 402 and 404 are not.
                if (e.code >= 500 || e.code == 429 || e.code == 202 ||
                    (e.code == 409 && e.errorCode == OPERATION_PENDING)
                ) return true
            }
            return false
        }

        val JOB_EXPIRED: String
            get() = tr(
                "Esta transcripción ya no está en el servidor y no se cobró nada. La grabación sigue en el teléfono. Transcríbela de nuevo para obtener el texto, eso consume créditos",
                "This transcription is no longer on the server and nothing was charged. The recording is still on the phone. Transcribe it again to get the text, it uses credits",
            )

        /** A 410, or a 404 once [SERVER_JOB_RETENTION_MS] has passed since the capture was created. */
        internal fun jobExpired(e: Exception, createdAt: Long, now: Long = System.currentTimeMillis()): Boolean {
            // Only API exceptions can mean an expired job; any other exception returns false.
            val api = e as? ApiClient.ApiException ?: return false
            // Example with createdAt 0: a 404 after 31 days is expired, after 29 days it is not; a
            // 410 is expired at any age.
            return api.code == 410 || (api.code == 404 && now - createdAt >= SERVER_JOB_RETENTION_MS)
        }

        /** Shown when the server no longer holds the text of a transcription. */
        val JOB_LOST: String
            get() = tr(
                "El texto de esta transcripción ya no está en el servidor. Tu audio sigue guardado en el teléfono. Toca Reintentar para transcribirlo de nuevo. Vuelve a usar créditos",
                "The text of this transcription is no longer on the server. Your audio is still saved on this phone. Tap Retry to transcribe it again. It uses credits again",
            )

        /** The counterpart of [JOB_LOST] for a `text/uri-list` chunk. */
        val LINK_JOB_LOST: String
            get() = tr(
                "El texto de esta transcripción ya no está en el servidor. El enlace se conserva. Toca Reintentar para transcribirlo de nuevo. Vuelve a usar créditos",
                "The text of this transcription is no longer on the server. The link is kept. Tap Retry to transcribe it again. It uses credits again",
            )

        val NO_CREDITS: String
            get() = tr(
                "Te quedaste sin créditos. El audio sigue guardado en el teléfono",
                "You ran out of credits. The audio is still saved on the phone",
            )
    }

    /** Whether everything after the first [skip] frames stays below the loudness threshold,
     * answered in one streaming pass over the file. */
    private fun silentAfter(file: File, skip: Long): Boolean {
        // Frames are converted to interleaved samples.
        var remaining =
            skip * WavAudio.format(file).channels.toLong()
        var silent = true
        // Blocks are read in order, and remaining shrinks as leading samples are skipped.
        WavAudio.forEachBlock(file) { block, count ->
            val keep = minOf(remaining, count.toLong()).toInt()
            remaining -= keep.toLong()
            // keep < count means part of this block lies after the skipped region; once anything
            // loud is found, later blocks are no longer measured.
            if (silent && keep < count) {
                val carry = block.copyOfRange(keep, count)
                // Only samples after the skipped ones are measured; a loudness of 0.15 or more
                // marks the tail as not silent.
                if (ChunkedDictationRecorder.loudness(carry, carry.size) >= 0.15f) silent = false
            }
        }
        // A file whose samples all fall within the skipped region counts as silent.
        return silent
    }
}
