/*
 * Signs the app in over HTTP and reads expiry times from the returned JWTs. exchange trades a
 * one-time code for an access token and a refresh token, retrying only on transport errors.
 * refresh calls the auth:signIn action with a stored refresh token and turns the reply into
 * localized messages through parse and friendly. expiryEpochSeconds and isExpiringSoon read the
 * exp claim locally, so callers can decide when to call refresh. Every call blocks the calling
 * thread and goes through one shared OkHttpClient that adds ApiLocale to each request.
 */
package com.alrerix.android.net

import android.util.Base64
import com.alrerix.android.flows.tr
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Direct Convex auth. Token refresh is a Convex *action*
 * (`POST {convex}/api/action`). Exchange posts a one-time code.
 */
object AuthClient {

    /**
     * Outcome of refresh: unreachable = true marks transport, timeout, throttling or unexpected
     * errors rather than a refused credential, and refreshToken is null when the reply carries
     * none.
     */
    sealed interface Result {
        data class Success(val token: String, val refreshToken: String?) : Result
        data class Failure(val message: String, val unreachable: Boolean = false) : Result
    }

    sealed interface Handoff {
        data class Signed(val token: String, val refreshToken: String) : Handoff
        data class Failed(val reason: HandoffFailure) : Handoff
    }

    // INVALID = the server rejected the one-time code (4xx).
    // OFFLINE = transport failure after all retries were exhausted.
    // SERVER = any other unsuccessful response, or a response without tokens.
    enum class HandoffFailure { INVALID, OFFLINE, SERVER }

    private const val CONVEX_URL = "https://sample-deployment.convex.cloud.example"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Each attempt is bounded by a 15-second connect timeout and a 30-second read timeout, so
     * exchange with its default delays can block for several timeouts plus 2.5 seconds of sleep.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(ApiLocale)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    internal var actionUrl = CONVEX_URL
    /**
     * Derived from the action host by swapping the .convex.cloud segment for .convex.site;
     * desktop-exchange is posted to this host.
     */
    internal var siteUrl = CONVEX_URL.replace(".convex.cloud", ".convex.site")

    /**
     * Makes retryDelaysMs.size + 1 attempts. With the default [700, 1800], a first IOException
     * sleeps 700 ms and a second sleeps 1800 ms. A third IOException returns OFFLINE without
     * sleeping, while any HTTP response ends the loop at once.
     */
    fun exchange(code: String, retryDelaysMs: List<Long> = listOf(700L, 1_800L)): Handoff {
        val trimmed = code.trim()
        // A blank code is refused locally, without a network call.
        if (trimmed.isEmpty()) return Handoff.Failed(HandoffFailure.INVALID)
        val request = Request.Builder()
            .url("$siteUrl/desktop-exchange")
            .post(JSONObject().put("code", trimmed).toString().toRequestBody(JSON))
            .build()
        repeat(retryDelaysMs.size + 1) { attempt ->
            val result = try {
                // use closes the response even on the returns inside the when, and those returns
                // leave exchange itself, not just the lambda.
                http.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        // Any 4xx means the code was refused, so it is not retried.
                        response.code in 400..499 -> return Handoff.Failed(HandoffFailure.INVALID)
                        !response.isSuccessful -> return Handoff.Failed(HandoffFailure.SERVER)
                        else -> {
                            // A non-JSON body gives a null json, and a missing or blank jwt or
                            // refreshToken leads to SERVER, never to a partial Signed.
                            val json = runCatching { JSONObject(body) }.getOrNull()
                            val token = json?.optString("jwt")?.takeIf { it.isNotBlank() }
                            val refresh = json?.optString("refreshToken")?.takeIf { it.isNotBlank() }
                            if (token != null && refresh != null) return Handoff.Signed(token, refresh)
                            return Handoff.Failed(HandoffFailure.SERVER)
                        }
                    }
                }
            } catch (_: IOException) {
                // Only an IOException, such as a connection failure or timeout, leads to another
                // attempt.
                null
            }
            if (result != null) return result
            // Attempts run from 0 to size, so this check skips the wait after the last attempt.
            if (attempt < retryDelaysMs.size) Thread.sleep(retryDelaysMs[attempt])
        }
        return Handoff.Failed(HandoffFailure.OFFLINE)
    }

    /**
     * Sends the refresh token as the only argument of the auth:signIn action. Any body whose
     * status is neither success nor error, including non-JSON, is reported as no connection, so
     * only well-formed action replies reach parse.
     */
    fun refresh(refreshToken: String): Result {
        val body = JSONObject().put("refreshToken", refreshToken)
        val payload = JSONObject()
            .put("path", "auth:signIn")
            .put("format", "convex_encoded_json")
            .put("args", JSONArray().put(body))
            .toString()
        val request = Request.Builder()
            .url("$actionUrl/api/action")
            .header("Content-Type", "application/json")
            .header("Convex-Client", "alrerix-android-0.3.0")
            .post(payload.toRequestBody(JSON))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Server errors (5xx), request timeouts (408) and throttling (429) are reported as
                // the server not responding, without reading the body.
                if (response.code >= 500 || response.code == 408 || response.code == 429) {
                    Result.Failure(
                        tr(
                            "El servidor no responde. Inténtalo más tarde.",
                            "The server is not responding. Try again later."
                        ),
                        unreachable = true
                    )
                } else {
                    // If the text is not JSON, runCatching falls back to a status that fails the
                    // check below, the same as an unknown status.
                    val proto = runCatching { JSONObject(text).optString("status") }
                        .getOrDefault("")
                    if (proto !in setOf("success", "error")) {
                        Result.Failure(
                            tr(
                                "Sin conexión. Revisa tu red e inténtalo de nuevo.",
                                "No connection. Check your network and try again."
                            ),
                            unreachable = true
                        )
                    } else {
                        parse(text)
                    }
                }
            }
        } catch (_: IOException) {
            // Connection and timeout errors count as unreachable, and any other exception carries
            // its own message when it has one.
            Result.Failure(
                tr(
                    "Sin conexión. Revisa tu red e inténtalo de nuevo.",
                    "No connection. Check your network and try again."
                ),
                unreachable = true
            )
        } catch (error: Exception) {
            Result.Failure(
                error.message ?: tr(
                    "Algo salió mal. Inténtalo de nuevo.",
                    "Something went wrong. Try again."
                ),
                unreachable = true
            )
        }
    }

    /**
     * Reads exp from the JWT payload without checking the signature. For a token "h.p.s", p is
     * decoded as unpadded URL-safe Base64 and parsed as JSON. Fewer than two segments, any decode
     * or parse error, or a missing, zero or negative exp all give null.
     */
    fun expiryEpochSeconds(token: String?): Long? {
        if (token.isNullOrBlank()) return null
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return null
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                Charsets.UTF_8
            )
            JSONObject(payload).optLong("exp", 0L).takeIf { it > 0 }
        } catch (_: Exception) {
            null
        }
    }

    fun isExpiringSoon(token: String?, skewSeconds: Long = 120): Boolean {
        val exp = expiryEpochSeconds(token) ?: return false
        // With exp = 1000 and the default skew of 120, this turns true once the clock reaches 880
        // seconds. A token whose expiry cannot be read counts as not expiring.
        return System.currentTimeMillis() / 1000 >= exp - skewSeconds
    }

    private fun parse(payload: String): Result {
        if (payload.isBlank()) {
            return Result.Failure(
                tr("Respuesta vacía del servidor.", "Empty response from the server.")
            )
        }
        val json = try {
            JSONObject(payload)
        } catch (_: Exception) {
            return Result.Failure("Respuesta inesperada del servidor.")
        }
        return when (json.optString("status")) {
            "success" -> {
                val value = json.optJSONObject("value")
                val tokens = value?.optJSONObject("tokens")
                // A success reply with no token is reported as a wrong-credentials failure, and
                // the refresh token stays optional.
                val token = tokens?.optString("token")?.takeIf { it.isNotBlank() }
                    ?: return Result.Failure(
                        tr("Correo o contraseña incorrectos.", "Wrong email or password.")
                    )
                val refresh = tokens.optString("refreshToken").takeIf { it.isNotBlank() }
                Result.Success(token, refresh)
            }
            "error" -> Result.Failure(friendly(json.optString("errorMessage")))
            else -> Result.Failure("Respuesta inesperada del servidor.")
        }
    }

    /**
     * Patterns are checked in order and case-insensitively, so a message with both InvalidSecret
     * and expired gives the credentials text. An unmatched or null message also gives the
     * credentials text.
     */
    private fun friendly(raw: String?): String {
        val message = raw.orEmpty()
        if (Regex("InvalidSecret|InvalidAccountId", RegexOption.IGNORE_CASE).containsMatchIn(message))
            return tr("Correo o contraseña incorrectos.", "Wrong email or password.")
        if (Regex("Could not verify|expired|Invalid code", RegexOption.IGNORE_CASE).containsMatchIn(message))
            return tr("El código no es válido o expiró.", "The code is not valid or has expired.")
        if (Regex("not configured", RegexOption.IGNORE_CASE).containsMatchIn(message))
            return tr(
                "El inicio de sesión no está configurado. Avísanos.",
                "Sign in is not set up. Let us know."
            )
        return tr("Correo o contraseña incorrectos.", "Wrong email or password.")
    }
}
