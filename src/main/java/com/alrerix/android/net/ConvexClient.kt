/*
 * Sends Convex query and mutation calls over HTTP with the stored bearer token, and turns the JSON
 * reply envelope into plain results or exceptions. Every public helper goes through call, which
 * runs execute and, when execute or parse throws the private AuthExpiredSignal, refreshes the
 * session and runs execute once more. execute checks the optional owner, posts the request, maps
 * HTTP failures to ConvexException, caps the response size and hands the text to parse. A
 * cancellable query variant and a size-capped asset download share the same OkHttpClient.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import com.alrerix.android.local.BodyCodec
import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ConvexClient {

    internal var CONVEX_URL: String = "https://app-backend.example"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Shared client for all calls; the per-call variants below come from newBuilder, so they keep
     * these timeouts and add a listener, a call timeout or no redirects.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * code defaults to 400 for errors raised from the envelope, and retryAfterMillis is filled
     * only from a failing HTTP response; data holds the envelope's errorData.
     */
    class ConvexException(
        message: String,
        val code: Int = 400,
        val retryAfterMillis: Long? = null,
        val data: Any? = null,
    ) : RuntimeException(message) {
        val retryable: Boolean get() = (data as? JSONObject)?.optBoolean("retryable") == true
        // Uses a non-blank "code" field when data is a JSONObject, otherwise data itself when it
        // is a String; for a missing code optString gives "", which takeIf turns into null.
        val errorCode: String? get() = (data as? JSONObject)?.optString("code")?.takeIf { it.isNotBlank() } ?: data as? String
    }

    class NotSignedInException : RuntimeException("Not signed in")

    /**
     * Thrown only by execute and parse and always caught in call, so it never reaches callers.
     */
    private class AuthExpiredSignal : RuntimeException("Convex auth expired")

    /**
     * A missing value or one that is not an array gives an empty array, while queryRequiredArray
     * throws IllegalArgumentException with "incomplete_array_receipt" instead.
     */
    fun queryArray(context: Context, path: String, args: JSONObject = JSONObject(), owner: String? = null): JSONArray =
        call(context, "query", path, args, owner).optJSONArray("value") ?: JSONArray()

    fun queryRequiredArray(context: Context, path: String, args: JSONObject = JSONObject(), owner: String? = null): JSONArray =
        requireNotNull(call(context, "query", path, args, owner).optJSONArray("value")) { "incomplete_array_receipt" }

    fun callString(context: Context, kind: String, path: String, args: JSONObject = JSONObject(), owner: String? = null): String? {
        val result = call(context, kind, path, args, owner)
        // isNull is true for both a missing key and JSON null, so both give null; any other value,
        // such as a number, comes back as its string form.
        return if (result.isNull("value")) null else result.optString("value")
    }

    fun queryObject(context: Context, path: String, args: JSONObject = JSONObject(), owner: String? = null): JSONObject =
        call(context, "query", path, args, owner).optJSONObject("value") ?: JSONObject()

    suspend fun queryObjectCancellable(context: Context, path: String, args: JSONObject, owner: String? = null): JSONObject {
        return withContext(Dispatchers.IO) {
            // Inside withContext this is the job of this block, which completes or is cancelled
            // along with the caller.
            val caller = requireNotNull(coroutineContext[Job])
            var inFlight: Call? = null
            // Cancels whichever Call is in flight when the job ends; on a token retry onCall runs
            // again, so the latest Call is the one cancelled.
            val registration = caller.invokeOnCompletion { inFlight?.cancel() }
            try {
                val value = call(context, "query", path, args, owner) { current ->
                    inFlight = current
                    // Covers a cancellation that came before the Call was stored, which the
                    // completion handler would have missed.
                    if (!caller.isActive) current.cancel()
                }
                value.optJSONObject("value") ?: JSONObject()
            } finally {
                registration.dispose()
            }
        }
    }

    // Downloads only from this deployment's Convex hosts, without following redirects.
    fun downloadAsset(context: Context, url: String, maxBytes: Long = 5 * 1024 * 1024): ByteArray? {
        val target = url.toHttpUrlOrNull() ?: return null
        // Takes the first label of the configured host, so for a host "abc.convex.cloud" only
        // abc.convex.cloud and abc.convex.site are accepted.
        val deployment = CONVEX_URL.toHttpUrlOrNull()!!.host.substringBefore('.')
        val allowedHosts = setOf("$deployment.convex.cloud", "$deployment.convex.site")
        // An unparseable URL returns null, but a wrong host or a scheme other than https throws
        // IllegalArgumentException with "asset_host".
        require(target.scheme == "https" && target.host in allowedHosts) { "asset_host" }
        val token = AuthStore.token(context) ?: throw NotSignedInException()
        val request = Request.Builder()
            .url(target)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return http.newBuilder().callTimeout(12, TimeUnit.SECONDS).followRedirects(false).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body ?: return@use null
                // contentLength is -1 when unknown, so this early check only catches a declared
                // oversize.
                if (body.contentLength() > maxBytes) return@use null
                val source = body.source()
                // Buffers at most one byte past the cap, so with the default 5,242,880 bytes a
                // body of 5,242,881 shows up as too large without reading the rest.
                source.request(maxBytes + 1)
                if (source.buffer.size > maxBytes) return@use null
                // An empty body also gives null.
                source.readByteArray().takeIf { it.isNotEmpty() }
            }
    }

    internal fun sentListener(sent: AtomicBoolean) = object : EventListener() {
        override fun requestBodyEnd(call: Call, byteCount: Long) {
            // Fires once the request body has been fully written, letting a caller tell whether
            // the mutation left the device before a failure.
            sent.set(true)
        }
    }

    fun mutationObject(context: Context, path: String, args: JSONObject = JSONObject(), owner: String? = null, sent: AtomicBoolean? = null): JSONObject =
        call(context, "mutation", path, args, owner, sent).optJSONObject("value") ?: JSONObject()

    // Retries once with a refreshed token when the server rejects the current one.
    private fun call(
        context: Context,
        kind: String,
        path: String,
        args: JSONObject,
        owner: String? = null,
        sent: AtomicBoolean? = null,
        onCall: ((Call) -> Unit)? = null,
    ): JSONObject {
        val token = AuthStore.token(context) ?: throw NotSignedInException()
        return try {
            execute(context, kind, path, args, token, owner, onCall, sent)
        } catch (signal: AuthExpiredSignal) {
            // SessionManager.refreshOrExpire supplies the new token; the owner check in execute is
            // applied again to it.
            val refreshed = SessionManager.refreshOrExpire(context, token, owner)
            try {
                execute(context, kind, path, args, refreshed, owner, onCall, sent)
            } catch (second: AuthExpiredSignal) {
                // A second rejection means the fresh token is refused as well, so AuthStore is
                // asked to clear it and callers get SessionExpiredException.
                AuthStore.clearIfToken(context, refreshed)
                throw SessionManager.SessionExpiredException()
            }
        }
    }

    private fun execute(
        context: Context,
        kind: String,
        path: String,
        args: JSONObject,
        token: String,
        expectedOwner: String?,
        onCall: ((Call) -> Unit)? = null,
        sent: AtomicBoolean? = null,
    ): JSONObject {
        // Reset on every attempt, so after a retry the flag reflects only the last request.
        sent?.set(false)
        if (expectedOwner != null) {
            // Throws IllegalArgumentException with the localized message when either the token's
            // owner or the capture runtime's owner differs from the expected one.
            require(
                CaptureRuntime.ownerFromToken(token) == expectedOwner && CaptureRuntime.owner(context) == expectedOwner,
            ) { tr("La cuenta cambió. El texto sigue guardado en el teléfono", "The account changed. The text is still saved on the phone") }
        }
        // Convex takes the arguments as a one-element array wrapping args.
        val body = JSONObject()
            .put("path", path)
            .put("format", "json")
            .put("args", JSONArray().put(args))
            .toString()

        val request = Request.Builder()
            .url("$CONVEX_URL/api/$kind")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Convex-Client", "alrerix-android-0.3.0")
            .post(BodyCodec.bytes(body).toRequestBody(JSON))
            .build()

        val client = sent?.let { http.newBuilder().eventListener(sentListener(it)).build() } ?: http

        val call = client.newCall(request)
        onCall?.invoke(call)
        call.execute().use { response ->
            if (response.code == 401) throw AuthExpiredSignal()
            if (!response.isSuccessful) {
                val header = response.header("Retry-After")
                // A numeric header "120" gives 120,000 ms; otherwise an RFC 1123 date is turned
                // into the time left, with past dates clamped to 0 and unparseable text giving
                // null.
                val retryAfterMillis = header?.toLongOrNull()
                    ?.times(1000)
                    ?: header?.let {
                        runCatching {
                            ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - System.currentTimeMillis()
                        }.getOrNull()?.coerceAtLeast(0L)
                    }
                // Other failing codes such as 400 or 404 fall through, so their body is read and
                // parsed as an envelope.
                if (response.code == 403 || response.code == 429 || response.code >= 500) {
                    throw ConvexException("HTTP ${response.code}", response.code, retryAfterMillis)
                }
            }
            val source = response.body?.source() ?: throw IOException("Empty response")
            // As in downloadAsset, buffering one byte past 8,000,000 detects an oversized reply
            // without reading it all.
            source.request(8_000_001)
            if (source.buffer.size > 8_000_000) {
                throw ConvexException("response_too_large")
            }
            return parse(source.readUtf8())
        }
    }

    // Unwraps the Convex response envelope.
    private fun parse(payload: String): JSONObject {
        if (payload.isBlank()) throw ConvexException(tr("Respuesta vacía del servidor.", "Empty response from the server."))
        val envelope = try {
            JSONObject(payload)
        } catch (_: Exception) {
            throw ConvexException(tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again."))
        }
        // On success the whole envelope is returned and callers read its "value" field.
        return when (envelope.optString("status")) {
            "success" -> envelope
            "error" -> {
                val message = envelope.optString("errorMessage")
                // Auth-like messages become AuthExpiredSignal so call refreshes the token and
                // retries.
                if (looksLikeAuthError(message)) throw AuthExpiredSignal()
                // errorData is kept as data, which feeds retryable and errorCode.
                throw ConvexException(message.ifBlank { tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again.") }, data = envelope.opt("errorData"))
            }
            else -> throw ConvexException(tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again."))
        }
    }

    // Error messages that mean the session token is no longer accepted.
    private val authErrorPattern = Regex(
        "unauthenticated|not authenticated|invalid (auth|token)|token (has )?expired|expired token|jwt|authentication",
        RegexOption.IGNORE_CASE
    )

    /**
     * For example "Token has expired" matches through "token (has )?expired", and any message
     * containing "jwt" or "authentication" counts too.
     */
    private fun looksLikeAuthError(message: String): Boolean = authErrorPattern.containsMatchIn(message)
}
