/*
 * Transcribes a recorded take or one segment of a live dictation and turns the server reply into a
 * Result. Both entry points go through send, which reads the stored token and makes one attempt.
 * After an auth rejection it refreshes the session and makes exactly one more attempt. Every
 * outcome, including network errors, comes back as a Result rather than an exception, and
 * retryable tells the caller whether sending the same audio again can help.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.audio.NeverLoseRecorder
import com.alrerix.android.flows.tr
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException
import org.json.JSONObject

/// POST /v1/dictate: one multipart request, one refresh-and-replay after a
/// 401/403, and — for chunks of a live dictation — the `session_id`/`is_final`
/// fields.
object DictateClient {
    /**
     * Every call shares this client. A read may take up to 60 seconds before the call fails with
     * an IOException, which attempt reports as retryable.
     */
    private val http = OkHttpClient.Builder()
        .addInterceptor(ApiLocale)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    internal var BASE_URL = "https://api.dictation-service.example"

    sealed interface Result {
        data class Success(val text: String) : Result
        /**
         * retryable is true for network errors, 5xx, 429 and an unreachable refresh. It is false
         * for a missing or expired session and for other client errors.
         */
        data class Failure(val message: String, val retryable: Boolean) : Result
    }

    fun transcribe(context: Context, take: NeverLoseRecorder.Take): Result {
        // A whole take is sent without session fields, so the isFinal passed here never reaches
        // the form.
        return send(context, take.file, sessionId = null, isFinal = false)
    }

    // Sends one segment of a live dictation; segments share the caller's
    // session id and the last one is marked final.
    fun transcribeChunk(
        context: Context,
        file: File,
        sessionId: String,
        isFinal: Boolean,
    ): Result {
        return send(context, file, sessionId = sessionId, isFinal = isFinal)
    }

    private fun send(
        context: Context,
        file: File,
        sessionId: String?,
        isFinal: Boolean,
    ): Result {
        // With no stored token, the request is never sent.
        val token = AuthStore.token(context)
            ?: return Result.Failure(tr("Inicia sesión para dictar", "Sign in to dictate"), false)
        return when (val first = attempt(file, sessionId, isFinal, token)) {
            is Attempt.Done -> first.result
            Attempt.AuthExpired -> {
                val fresh = try {
                    SessionManager.refreshOrExpire(context, token)
                } catch (expired: SessionManager.SessionExpiredException) {
                    return Result.Failure(expired.message ?: SESSION_EXPIRED, retryable = false)
                } catch (unreachable: SessionManager.SessionUnreachableException) {
                    // Can't tell whether the session is good: never declare it
                    // dead, and let the caller retry.
                    return Result.Failure(unreachable.message ?: "", retryable = true)
                }
                // The replay uses the refreshed token; if it is rejected too, the stored
                // credentials are cleared so the user has to sign in again.
                when (val second = attempt(file, sessionId, isFinal, fresh)) {
                    is Attempt.Done -> second.result
                    Attempt.AuthExpired -> {
                        AuthStore.clear(context)
                        Result.Failure(SESSION_EXPIRED, retryable = false)
                    }
                }
            }
        }
    }

    /**
     * Separates an auth rejection, which send answers with a refresh, from any finished outcome,
     * which send returns as is.
     */
    private sealed interface Attempt {
        data class Done(val result: Result) : Attempt
        object AuthExpired : Attempt
    }

    private fun attempt(
        file: File,
        sessionId: String?,
        isFinal: Boolean,
        token: String,
    ): Attempt {
        // Only a .wav extension, in any letter case, is sent as audio/wav; every other file is
        // labelled audio/mp4.
        val mime = if (file.extension.equals("wav", ignoreCase = true)) "audio/wav" else "audio/mp4"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audio", file.name, file.asRequestBody(mime.toMediaType()))
            .addFormDataPart("engine", "groq")
        if (sessionId != null) {
            body.addFormDataPart("session_id", sessionId)
            body.addFormDataPart("is_final", isFinal.toString())
        }

        val request = Request.Builder()
            .url("$BASE_URL/v1/dictate")
            .header("Authorization", "Bearer $token")
            .post(body.build())
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    // 401 and 403 are both treated as an expired token; any other status ends the
                    // attempt.
                    response.code == 401 || response.code == 403 -> Attempt.AuthExpired
                    response.isSuccessful ->
                        Attempt.Done(Result.Success(JSONObject(text).optString("text").trim()))
                    else -> {
                        val detail = ApiClient.ApiException.from(
                            response.code,
                            text,
                            response.header("X-Request-Id"),
                        ).message.orEmpty()
                        Attempt.Done(
                            Result.Failure(
                                message = detail,
                                retryable = response.code >= 500 || response.code == 429,
                            ),
                        )
                    }
                }
            }
        } catch (e: IOException) {
            // Offline / DNS / timeout: worth retrying.
            Attempt.Done(Result.Failure(e.message ?: "network error", retryable = true))
        } catch (e: JSONException) {
            // A 2xx reply whose body is empty or not JSON.
            Attempt.Done(Result.Failure(e.message ?: "invalid response", retryable = true))
        }
    }

    /**
     * A getter, so tr is called on every read instead of once when the object is initialised.
     */
    private val SESSION_EXPIRED: String
        get() = tr("Tu sesión expiró, vuelve a iniciar sesión.", "Your session expired, sign in again.")
}
