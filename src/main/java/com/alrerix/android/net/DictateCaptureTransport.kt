/*
 * Sends dictation audio to the dictate endpoint one prepared part at a time and joins the
 * recognised texts. transcribe runs each part through part in order, drops blank results and
 * separates the rest with spaces. Each part is posted through an OwnedCaptureHttp under a request
 * id that stays fixed across replays. A part is replayed once after a transport failure, and again
 * after each wait in pendingWaits while the server reports it as still pending.
 */
package com.alrerix.android.net

import com.alrerix.android.capture.AudioPreparation
import com.alrerix.android.capture.CaptureChunk
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureSession
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class DictateCaptureTransport(
    http: OkHttpClient,
    baseUrl: String,
    token: () -> String?,
    refresh: (String) -> String,
    private val pendingWaits: List<Long> = listOf(1000L, 2000L),
) : CaptureTransport {
    companion object {
        const val READ_TIMEOUT_SECONDS = 20L

        /**
         * True only for live dictation sessions whose chunk is raw PCM and has no job id yet.
         */
        fun handles(session: CaptureSession, chunk: CaptureChunk): Boolean =
            session.kind == CaptureKind.DICTATION && chunk.pcm && chunk.jobId == null
    }

    private val owned = OwnedCaptureHttp(http, baseUrl, token, refresh)

    override fun transcribe(
        session: CaptureSession,
        chunk: CaptureChunk,
        prepared: AudioPreparation.Prepared,
        checkpoint: (String, Boolean) -> Unit,
    ): String = prepared.parts.mapIndexed { index, part ->
        part(session, chunk, index, part, index == prepared.parts.lastIndex)
    }.filter { it.isNotBlank() }.joinToString(" ")

    private fun part(
        session: CaptureSession,
        chunk: CaptureChunk,
        index: Int,
        file: File,
        last: Boolean,
    ): String {
        // The id depends only on the chunk and the part index, so every replay of this part reuses
        // it; part 2 of request r is sent as r-2.
        val id = "${chunk.requestId}-$index"
        var waits = pendingWaits
        var timedOut = false
        while (true) {
            // The multipart form is rebuilt on every pass of the loop, so each replay sends a
            // fresh body. Only the last part of a final chunk is flagged is_final.
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("request_id", id)
                .addFormDataPart("session_id", session.id)
                .addFormDataPart("is_final", (chunk.isFinal && last).toString())
                .addFormDataPart("engine", "groq")
                .addFormDataPart("clean", "true")
            session.options.language?.let { form.addFormDataPart("language", it) }
            if (session.options.practice) form.addFormDataPart("practice", "true")
            form.addFormDataPart(
                "audio", "$id.wav",
                file.asRequestBody("audio/wav".toMediaType()),
            )
            return try {
                JSONObject(
                    owned.send(session.owner, id, "/v1/dictate", form.build()),
                ).optString("text").trim()
            } catch (error: IOException) {
                // A transport failure is replayed exactly once. A second failure, an interrupted
                // thread, or an interruption that is not a socket timeout is rethrown.
                if (timedOut || Thread.currentThread().isInterrupted ||
                    (error is InterruptedIOException && error !is SocketTimeoutException)
                ) throw error
                timedOut = true
                continue
            } catch (error: ApiClient.ApiException) {
                if (!error.pending()) throw error
                // Each pending 409 consumes the next wait. With the default list the first waits
                // 1000 ms, the second 2000 ms, and a third ends the part with a 503 that keeps the
                // original body and request id.
                val wait = waits.firstOrNull() ?: throw ApiClient.ApiException(
                    503,
                    "Este tramo se sigue transcribiendo. Lo retomamos sin cobrarlo otra vez",
                    error.body,
                    error.requestId,
                )
                waits = waits.drop(1)
                Thread.sleep(wait)
                continue
            }
        }
    }

    // A 409 that is not a provider conflict means the part is still being
    // processed: wait and replay it with the same part request id.
    private fun ApiClient.ApiException.pending(): Boolean =
        code == 409 && !body.contains("PROVIDER_OPERATION_CONFLICT")
}
