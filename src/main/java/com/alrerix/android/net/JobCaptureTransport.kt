/*
 * Turns a capture chunk into transcript text by driving a server-side transcription job through
 * its whole life. Each of the three entry points (prepared parts, the original recording, or a
 * link) either reuses the job id already stored on the chunk or creates a job and reports it
 * through the checkpoint callback. They skip uploading when the chunk is marked uploaded, then
 * hand over to await, which repeatedly asks the server to run the job until it completes. Every
 * call goes through one of two OwnedCaptureHttp instances, and keepingJob wraps each entry point
 * so API errors pass through JobLost.of.
 */
package com.alrerix.android.net

import com.alrerix.android.capture.AudioPreparation
import com.alrerix.android.capture.CaptureChunk
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.DurableFiles
import com.alrerix.android.capture.JobLost
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.capture.TranscriptionProgress
import com.alrerix.android.flows.tr
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.Properties
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Transcribes captures through durable server jobs: chunk upload,
 * requester-driven run, then the result and speaker segments.
 */
class JobCaptureTransport(
    private val http: OkHttpClient,
    private val baseUrl: String,
    private val token: () -> String?,
    private val refresh: (String) -> String,
    private val onProgress: (String) -> Unit = {},
    /** Whether the session with the given id was canceled; checked before
     *  uploads and before each run round. */
    private val canceled: (String) -> Boolean = { false },
) : CaptureTransport {

    // Default client behind send and json, used for every request except starting a link job.
    private val owned = OwnedCaptureHttp(
        http = http,
        baseUrl = baseUrl,
        token = token,
        refresh = refresh,
    )

    /** Client for link jobs: a long read timeout while the server fetches the
     *  source, no retries on connection failure and no pooled connections. */
    private val linkOwned = OwnedCaptureHttp(
        http.newBuilder()
            .readTimeout(30, TimeUnit.MINUTES)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build(),
        baseUrl = baseUrl,
        token = token,
        refresh = refresh,
    )

    /** Throws [TranscriptionCancelled] once the session has been canceled. */
    private fun stopIfCanceled(session: CaptureSession) {
        // Called before each upload part, before splitting and before every run round, so a cancel
        // takes effect between requests but not in the middle of one.
        if (canceled(session.id)) throw TranscriptionCancelled()
    }

    override fun transcribe(
        session: CaptureSession,
        chunk: CaptureChunk,
        prepared: AudioPreparation.Prepared,
        checkpoint: (String, Boolean) -> Unit,
    ): String = keepingJob {
        // A notice from the preparation level takes priority over the generic preparing message.
        onProgress(prepared.level.notice
            ?: tr("Preparando transcripción", "Preparing transcription"))
        TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.PREPARING, part = chunk.id)
        // A stored job id resumes that job; otherwise a new job is created and checkpointed with
        // false, meaning its parts are not yet uploaded. The request id doubles as client_job_key,
        // and language and expected speakers are sent only when set.
        val jobId = chunk.jobId ?: json(
            session, chunk.requestId, "/v1/transcribe/jobs", JSONObject()
                .put("total_chunks", prepared.parts.size)
                .put("client_job_key", chunk.requestId)
                .also { body -> session.options.language?.let { body.put("language", it) } }
                .put("enable_diarization", session.options.diarization)
                .also { body -> session.options.speakers?.let { body.put("expected_speakers", it) } },
        ).getString("id").also { checkpoint(it, false) }
        // The id is interpolated into every later path, so anything beyond letters, digits,
        // underscore and hyphen fails here with IllegalArgumentException before any path is built.
        require(jobId.matches(Regex("[A-Za-z0-9_-]+")))
        val base = "/v1/transcribe/jobs/$jobId"
        if (!chunk.uploaded) {
            // Each part gets a request id made from the chunk's request id and its index. A
            // repeated upload of the same part therefore carries the same id.
            prepared.parts.forEachIndexed { index, file ->
                stopIfCanceled(session)
                onProgress("Subiendo tramo ${index + 1} de ${prepared.parts.size}")
                TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.UPLOADING, index, prepared.parts.size, chunk.id)
                send(
                    session.owner,
                    "${chunk.requestId}-$index",
                    "$base/chunks/upload",
                    MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("index", index.toString())
                        .addFormDataPart("request_id", "${chunk.requestId}-$index")
                        .addFormDataPart(
                            "audio", "part-$index.wav",
                            file.asRequestBody("audio/wav".toMediaType()),
                        ).build(),
                )
            }
            // A final report at count equals total marks the upload phase complete before the
            // checkpoint.
            TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.UPLOADING, prepared.parts.size, prepared.parts.size, chunk.id)
            // Marking the chunk uploaded lets a resumed run go straight to await.
            checkpoint(jobId, true)
        }
        // Speaker segments are written beside the prepared parts; first() requires at least one
        // part.
        await(session, chunk, jobId, prepared.parts.first().parentFile!!)
    }

    /** Uploads the original recording in fixed-size parts and lets the
     *  server split it into chunks. */
    override fun transcribeOriginal(
        session: CaptureSession,
        chunk: CaptureChunk,
        original: File,
        directory: File,
        checkpoint: (String, Boolean) -> Unit,
    ): String = keepingJob {
        // Unlike transcribe, the job starts with zero chunks and chunks_from_original, because the
        // server derives chunks itself.
        onProgress(tr("Preparando transcripción", "Preparing transcription"))
        TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.PREPARING, part = chunk.id)
        val jobId = chunk.jobId ?: json(
            session, chunk.requestId, "/v1/transcribe/jobs", JSONObject()
                .put("total_chunks", 0)
                .put("chunks_from_original", true)
                .put("client_job_key", chunk.requestId)
                .also { body -> session.options.language?.let { body.put("language", it) } }
                .put("enable_diarization", session.options.diarization)
                .also { body -> session.options.speakers?.let { body.put("expected_speakers", it) } },
        ).getString("id").also { checkpoint(it, false) }
        require(jobId.matches(Regex("[A-Za-z0-9_-]+")))
        val base = "/v1/transcribe/jobs/$jobId"
        if (!chunk.uploaded) {
            val limit = ORIGINAL_PART_BYTES.toLong()
            // Ceiling division with a floor of one. For a 12 MiB file and 5 MiB parts, (12 + 5 -
            // 1) / 5 gives 3 parts of 5, 5 and 2 MiB. An empty file still yields one empty part.
            val total = maxOf(1L, (original.length() + limit - 1) / limit).toInt()
            // Progress is reported in KiB of the whole recording.
            val totalKb = kib(original.length())
            // Resume after the parts the server already has.
            val uploads = send(session.owner, "${chunk.requestId}-state", "$base/uploads", null)
            // optInt yields 0 when the field is absent, so the loop then starts from the first
            // part.
            var sent = JSONObject(uploads).optInt("original_parts")
            RandomAccessFile(original, "r").use { stream ->
                while (sent < total) {
                    stopIfCanceled(session)
                    onProgress("Subiendo tramo ${sent + 1} de $total")
                    // Part n always starts at n times the part size, so resuming from the server's
                    // count reads the right bytes without local state.
                    val offset = sent.toLong() * limit
                    // Progress for this part is measured from its start offset.
                    val bytesSent = offset
                    TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.UPLOADING, kib(bytesSent), totalKb, chunk.id)
                    // Only the last part can be shorter. In the 12 MiB example, part 2 starts at
                    // 10 MiB and reads 2 MiB.
                    val buffer = ByteArray(minOf(limit, original.length() - offset).toInt())
                    stream.seek(offset)
                    stream.readFully(buffer)
                    // The counted body adds bytes written within this part to the part's offset,
                    // giving whole-file progress while the part streams.
                    val body = countedBody(buffer,
                        (chunk.contentType.toMediaTypeOrNull()
                            ?: "application/octet-stream".toMediaType()),
                    ) { written -> reportUploaded(session, bytesSent + written, totalKb, chunk) }
                    // The content type falls back to application/octet-stream when the chunk's
                    // type does not parse.
                    send(
                        session.owner,
                        "${chunk.requestId}-original-$sent",
                        "$base/audio/original",
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("part_index", sent.toString())
                            .addFormDataPart("total_parts", total.toString())
                            .addFormDataPart("audio", chunk.originalName, body)
                            .build(),
                    )
                    // Advancing only after send returns means a failed part is retried from the
                    // same offset.
                    sent += 1
                }
            }
            // Reports the full length so progress ends at the total regardless of callback
            // granularity.
            reportUploaded(session, original.length(), totalKb, chunk)
            stopIfCanceled(session)
            // Splitting is requested only after all parts are sent and a last cancel check. The
            // checkpoint follows it, so a resume after a failed split repeats the part-state query
            // and the split.
            json(session, "${chunk.requestId}-split", "$base/split-original", JSONObject())
            checkpoint(jobId, true)
        }
        await(session, chunk, jobId, directory, partial = true)
    }

    /** Reports upload progress in KiB. */
    private fun reportUploaded(
        session: CaptureSession,
        sentBytes: Long,
        totalKb: Int,
        chunk: CaptureChunk,
    ) {
        // Both counts are in KiB, matching the total computed once from the recording's length.
        TranscriptionProgress.report(
            session.id, TranscriptionProgress.Phase.UPLOADING,
            kib(sentBytes), totalKb, chunk.id,
        )
    }

    /** Hands the server the link and lets it fetch the source itself, on the
     *  client with the long read timeout. */
    override fun transcribeLink(
        session: CaptureSession,
        chunk: CaptureChunk,
        url: String,
        directory: File,
        checkpoint: (String, Boolean) -> Unit,
    ): String = keepingJob {
        // Link jobs are created at a different endpoint, and the body carries the normalized URL
        // instead of a chunk count.
        onProgress("Preparando el enlace")
        TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.PREPARING, part = chunk.id)
        // As in the other paths, a stored job id skips starting the job entirely.
        val jobId = chunk.jobId ?: run {
            val body = JSONObject()
                .put("url", LinkSource.normalize(url))
                .put("enable_diarization", session.options.diarization)
                .also { json -> session.options.language?.let { json.put("language", it) } }
                .also { json -> session.options.speakers?.let { json.put("expected_speakers", it) } }
            // Sent on linkOwned, whose long read timeout covers the server fetching the source
            // before it answers.
            val started = try {
                JSONObject(
                    linkOwned.send(
                        session.owner,
                        chunk.requestId,
                        "/v1/transcribe/url",
                        body.toString().toRequestBody(ApiClient.JSON),
                        true,
                    ),
                )
            } catch (error: ApiClient.ApiException) {
                // A known refusal becomes a LinkSource.Unavailable reason. Any other API error is
                // rethrown so keepingJob can map it.
                throw linkRefusal(error) ?: error
            } catch (error: IOException) {
                // Only a failure that provably never reached the server is
                // rethrown as is; any other one reports the link as cut.
                throw if (neverSent(error)) error else LinkSource.Unavailable("cut")
            }
            // Checkpointed as uploaded right away, since a link job has nothing further to upload.
            started.getString("id")
                .also { checkpoint(it, true) }
                .also { _ ->
                    // Keeps the title the server found for the link.
                    val title = started.optString("title").takeIf(String::isNotBlank)
                    // A blank or missing title writes no file.
                    if (title != null) {
                        DurableFiles.write(
                            File(directory, "${chunk.id}.title"),
                            Properties().apply { setProperty("title", title) },
                        )
                    }
                }
        }
        // Also guards a job id that came back from an earlier checkpoint.
        require(jobId.matches(Regex("[A-Za-z0-9_-]+")))
        await(session, chunk, jobId, directory, partial = true)
    }

    /** Maps an API error through [JobLost.of], rethrowing it unchanged when
     *  that gives nothing. */
    private inline fun keepingJob(block: () -> String): String = try {
        // Only ApiClient.ApiException is mapped; IOExceptions and other failures pass through
        // unchanged.
        block()
    } catch (error: ApiClient.ApiException) {
        throw JobLost.of(error) ?: error
    }

    /** Maps a refused link request to its reason, from the error code in the
     *  body or else from the HTTP status. */
    private fun linkRefusal(error: ApiClient.ApiException): LinkSource.Unavailable? {
        // A body that is not JSON leaves body null, so the decision falls back to the HTTP status.
        val body = runCatching { JSONObject(error.body) }.getOrNull()
        // Looks up the code in error.code, then detail.code, then a top-level code, taking the
        // first non-blank one.
        val code = (body?.optJSONObject("error")?.optString("code")?.takeIf(String::isNotBlank)
            ?: body?.optJSONObject("detail")?.optString("code")?.takeIf(String::isNotBlank)
            ?: body?.optString("code").orEmpty())
        // Codes win over statuses. For example, {"detail":{"code":"TRANSCRIBE_URL_BOT_WALL"}}
        // gives blocked, a 413 without a known code gives not_media, a 503 gives blocked, and a
        // 401 gives null.
        return when {
            code == "TRANSCRIBE_URL_SERVER_DISABLED" -> LinkSource.Unavailable("disabled")
            code == "TRANSCRIBE_URL_BOT_WALL" -> LinkSource.Unavailable("blocked")
            code in LinkSource.SERVER_REASONS ->
                LinkSource.Unavailable(LinkSource.SERVER_REASONS.getValue(code))
            error.code in listOf(400, 404, 413, 422) -> LinkSource.Unavailable("not_media")
            error.code >= 500 -> LinkSource.Unavailable("blocked")
            else -> null
        }
    }

    /** Whether the failure shows that the request never reached the server. */
    private fun neverSent(error: IOException): Boolean =
        error is UnknownHostException || error is ConnectException || error is NoRouteToHostException

    // Drives the job by calling run in rounds. It returns the text on completion, throws on
    // failure or an unknown status, and stops with TranscriptionStillPending after too many rounds
    // without progress.
    private fun await(
        session: CaptureSession,
        chunk: CaptureChunk,
        jobId: String,
        directory: File,
        /** Whether partial text may be shown while the job runs. */
        partial: Boolean = false,
    ): String = keepingJob {
        val base = "/v1/transcribe/jobs/$jobId"
        // The link flag is passed to each request so link jobs are sent with it set.
        val link = LinkSource.isLink(chunk)
        onProgress("Transcribiendo")
        TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.PROCESSING, part = chunk.id)
        // Partial text is only read for jobs without diarization.
        var usePartial = partial && !session.options.diarization
        // Highest chunk count already shown as partial text; it keeps repeated partial reads from
        // re-showing older text.
        var shownChunks = 0
        var stagnant = 0
        // Starting at -1 makes the first round count as progress even when the server reports 0
        // processed chunks.
        var lastProcessed = -1
        // Gives up after 60 rounds in a row without progress.
        while (stagnant < 60) {
            // An interrupted thread stops the loop with an IOException subtype whose message says
            // the audio and job are kept.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedIOException(tr(
                    "Transcripción interrumpida. El audio y el trabajo se conservan",
                    "Transcription interrupted. The audio and the job are kept",
                ))
            }
            stopIfCanceled(session)
            // Each round asks the server to process at most 3 chunks, so a round returns after
            // bounded work.
            val run = json(
                session, chunk.requestId, "$base/run", JSONObject().put("max_chunks", 3),
                link,
            )
            // Progress means a higher processed count than last round. An unchanged or lower count
            // adds to the stagnant streak, and progress resets it to zero.
            val progressed = run.optInt("processed_chunks") > lastProcessed
            lastProcessed = run.optInt("processed_chunks")
            stagnant = if (progressed) 0 else stagnant + 1
            // Partial text is fetched only after a round that advanced past zero chunks and did
            // not finish the job.
            if (progressed && lastProcessed > 0 && run.optString("status") != "completed") {
                if (usePartial) {
                    try {
                        val partial = JSONObject(send(
                            session.owner,
                            "${chunk.requestId}-partial",
                            "$base/partial",
                            null,
                            link,
                        ))
                        val text = partial.optString("text").trim()
                        val chunks = partial.optInt("chunks")
                        // Shows text only when it covers more chunks than last shown and is
                        // non-empty, so an equal or smaller count is ignored.
                        if (chunks > shownChunks && text.isNotEmpty()) {
                            shownChunks = chunks
                            TranscriptionProgress.partial(session.id, text)
                        }
                    } catch (error: ApiClient.ApiException) {
                        // A 404 stops further partial reads for this job.
                        if (error.code == 404) usePartial = false
                    } catch (error: IOException) {
                        // A failed partial read never fails the transcription.
                    }
                }
            }
            // Reported every round, including stagnant ones, with the server's processed and total
            // counts.
            TranscriptionProgress.report(session.id, TranscriptionProgress.Phase.PROCESSING, run.optInt("processed_chunks"), run.optInt("total_chunks"), chunk.id)
            when (run.optString("status")) {
                "completed" -> {
                    // The result is fetched with the chunk's own request id, not a derived one.
                    val result = JSONObject(
                        send(session.owner, chunk.requestId, "$base/result", null, link),
                    )
                    // A missing or null text throws IllegalStateException instead of returning an
                    // empty transcript.
                    if (!result.has("text") || result.isNull("text")) {
                        error(tr("El servidor no devolvió el texto. Conservamos el trabajo para reintentarlo", "The server did not return the text. The job is kept to retry it"))
                    }
                    // Segments are kept as their JSON string under one property, in a file named
                    // after the chunk id.
                    result.optJSONArray("segments")?.let { segments ->
                        DurableFiles.write(
                            File(directory, "${chunk.id}.speakers"),
                            Properties().apply { setProperty("segments", segments.toString()) },
                        )
                    }
                    // Returning here exits both the loop and the keepingJob block.
                    return result.getString("text")
                }
                "failed" -> throw ApiClient.ApiException(500, tr("La transcripción falló. Reintenta el mismo trabajo", "The transcription failed. Retry the same job"))
                "pending", "processing" -> if (!progressed) Thread.sleep(1_500)
                else -> throw IOException(tr("El servidor devolvió un estado desconocido", "The server returned an unknown state"))
            }
        }
        // Reached after 60 rounds without progress. Sleeping 1.5 s only on stagnant pending
        // rounds, that is at least 90 s of waiting plus request time.
        throw TranscriptionStillPending(tr("La transcripción sigue pendiente. Se retomará el mismo trabajo", "The transcription is still pending. The same job will resume"))
    }

    // Serializes the object as a JSON request body and parses the response as a JSONObject,
    // throwing if the response is not a JSON object.
    private fun json(
        session: CaptureSession,
        id: String,
        path: String,
        data: JSONObject,
        link: Boolean = false,
    ): JSONObject = JSONObject(
        send(session.owner, id, path, data.toString().toRequestBody(ApiClient.JSON), link),
    )

    // A null body is passed through unchanged, as the part-state, partial and result requests use.
    private fun send(
        owner: String,
        id: String,
        path: String,
        body: RequestBody?,
        link: Boolean = false,
    ): String = owned.send(owner, id, path, body, link)

    // Always true for this transport.
    override val uploadsOriginal: Boolean get() = true

    // ORIGINAL_PART_BYTES is 5,242,880 bytes, so a part buffer never exceeds that size.
    companion object {
        /** Size of each uploaded part of the original recording. */
        private const val ORIGINAL_PART_BYTES = 5 * 1024 * 1024
    }
}
