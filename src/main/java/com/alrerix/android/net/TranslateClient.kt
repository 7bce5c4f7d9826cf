/*
 * Translates text through one cloud endpoint, signing the request with the stored token and
 * recovering once from an expired session. translate handles blank text and a missing token
 * locally, then calls attempt. attempt maps each HTTP outcome to Attempt.Done, or to AuthExpired
 * on 401/403. After an AuthExpired, translate refreshes the session through SessionManager and
 * posts exactly once more. If that second post is also rejected, translate clears the stored auth.
 * Every call blocks on the network, so callers must keep it off the main thread.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.flows.tr
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Text translator over `POST /v1/translate` (`{text, target_language}` →
 * `{text, source_language}`). The client doesn't need to know the source
 * language up front; the cloud reports it beside the result.
 */
object TranslateClient {
    internal var BASE_URL = "https://api.translator.example"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(ApiLocale)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    sealed interface Result {
        data class Success(val text: String, val sourceLanguage: String?) : Result

        /** A clean, user-facing [message]; [retryable] for 5xx / 429 / network. */
        data class Failure(val message: String, val retryable: Boolean) : Result
    }

    /**
     * Translates [text] into [targetLanguage]. Source language is detected by
     * the cloud. Blocking network call — must be invoked off the main thread.
     */
    fun translate(context: Context, text: String, targetLanguage: String): Result {
        // Blank text, for example "  ", comes back unchanged with a null source, before any token
        // lookup or network call.
        if (text.isBlank()) return Result.Success(text, null)
        val token =
            AuthStore.token(context)
                ?: return Result.Failure(
                    tr("Inicia sesión para traducir", "Sign in to translate"),
                    retryable = false,
                )

        // Only an auth rejection falls through to the refresh below; every other outcome, failures
        // included, is returned as is.
        when (val r = attempt(text, targetLanguage, token)) {
            is Attempt.Done -> return r.result
            Attempt.AuthExpired -> Unit
        }

        return try {
            // The stale token is handed over for the refresh; both exception types the refresh can
            // throw are mapped in the catch blocks below.
            val fresh = SessionManager.refreshOrExpire(context, token)
            when (val retry = attempt(text, targetLanguage, fresh)) {
                is Attempt.Done -> retry.result
                // The freshly issued token was also rejected, so the stored auth is cleared and no
                // third attempt is made.
                Attempt.AuthExpired -> {
                    AuthStore.clear(context)
                    Result.Failure(SESSION_EXPIRED, retryable = false)
                }
            }
        } catch (e: SessionManager.SessionExpiredException) {
            // An expired session needs the user to sign in again, so it is not retryable.
            Result.Failure(e.message ?: SESSION_EXPIRED, retryable = false)
        } catch (e: SessionManager.SessionUnreachableException) {
            // An unreachable session service is a transient condition, so it is reported as
            // retryable.
            Result.Failure(e.message ?: "", retryable = true)
        }
    }

    /**
     * This is a getter, so tr runs on every use rather than once when the object is initialized.
     */
    private val SESSION_EXPIRED get() = tr(
        "Tu sesión expiró, vuelve a iniciar sesión.",
        "Your session expired, sign in again.",
    )

    /** Outcome of one POST attempt, internal to drive the single retry. */
    private sealed interface Attempt {
        data class Done(val result: Result) : Attempt
        // Carries no data; it only tells translate to refresh and retry.
        object AuthExpired : Attempt
    }

    private fun attempt(
        text: String,
        targetLanguage: String,
        token: String,
    ): Attempt {
        val body =
            JSONObject()
                .put("text", text)
                .put("target_language", targetLanguage)
                .toString()
                .toRequestBody(JSON)

        val request =
            Request.Builder()
                .url("$BASE_URL/v1/translate")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

        return try {
            // use closes the response on every return path. The body is read before the status
            // check so error responses can pass their body to ApiException.from.
            http.newCall(request).execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                // 401 and 403 are checked before isSuccessful, so both lead to a session refresh
                // rather than a plain failure.
                if (resp.code == 401 || resp.code == 403) return Attempt.AuthExpired
                if (!resp.isSuccessful) {
                    val err =
                        ApiClient.ApiException.from(
                            resp.code,
                            raw,
                            resp.header("X-Request-Id"),
                            tr(
                                "Traducción falló (HTTP {0})",
                                "Translation failed (HTTP {0})",
                                resp.code,
                            ),
                        )
                    // A 503 or 429 is retryable; a 400 or 422 is not.
                    return Attempt.Done(
                        Result.Failure(
                            err.message ?: "",
                            retryable = resp.code >= 500 || resp.code == 429,
                        ),
                    )
                }
                // The response is `{text, source_language}`.
                val json = JSONObject(raw)
                // optString yields "" when the key is missing, so a success can carry empty text.
                val translated = json.optString("text").trim()
                // A missing or blank source_language becomes null rather than "".
                val source = json.optString("source_language").ifBlank { null }
                Attempt.Done(Result.Success(translated, source))
            }
        } catch (e: IOException) {
            // Only IOException is caught here, and it is reported as a retryable network failure.
            Attempt.Done(Result.Failure(e.message ?: "Error de red al traducir", retryable = true))
        }
    }
}
