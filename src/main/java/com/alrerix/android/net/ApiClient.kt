/*
 * Wraps authenticated HTTP access to the service API on one shared OkHttp client. Each request
 * goes through build, which resolves the path and attaches the stored bearer. send and sendOwned
 * execute it, and after a 401 or 403 they refresh the bearer through SessionManager and retry
 * once. read turns non-2xx responses into ApiException. Owner-scoped variants check the caller's
 * owner before and after a refresh, and streamAssistant registers its Call by operation ID so
 * cancelAssistant can stop it mid-stream.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object ApiClient {
    internal var BASE_URL = "https://api.service.example"

    class NotSignedInException : RuntimeException("Not signed in")

    /** API error carrying the HTTP status, response body and request ID. */
    class ApiException(
        val code: Int,
        message: String,
        val body: String = "",
        val requestId: String? = null,
    ) : RuntimeException(message) {
        /** `error.code` from a JSON body, or null when missing or blank. */
        val errorCode: String?
            get() = runCatching { JSONObject(body.trim()).optJSONObject("error")?.optString("code") }
                .getOrNull()
                ?.takeIf(String::isNotBlank)

        companion object {
            fun from(code: Int, body: String, requestId: String? = null, fallback: String = "HTTP $code"): ApiException {
                val json = runCatching { JSONObject(body.trim()) }.getOrNull()
                val error = json?.optJSONObject("error")
                val detail = json?.opt("detail")
                // Candidates are tried in this order, each trimmed, and the first non-empty one
                // wins; error.message is skipped when it is the generic "Request failed". For
                // example {"error":{"message":"Request failed"},"message":"Busy"} yields "Busy",
                // and a 502 whose body "oops" is not JSON yields the fallback "HTTP 502".
                val message = listOf<String?>(
                    detail as? String,
                    (detail as? JSONObject)?.optString("message"),
                    error?.optString("message")?.takeIf { it != "Request failed" },
                    json?.optString("message"),
                )
                    .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }
                    ?: fallback
                // Request ID precedence is error.request_id, then top-level request_id, then the
                // X-Request-Id value passed by the caller; blank values are skipped at each step.
                val resolvedRequest = error?.optString("request_id")?.takeIf(String::isNotBlank)
                    ?: json?.optString("request_id")?.takeIf(String::isNotBlank)
                    ?: requestId?.takeIf(String::isNotBlank)
                return ApiException(code, message, body, resolvedRequest)
            }
        }
    }

    val JSON = "application/json; charset=utf-8".toMediaType()

    /** Shared client with the API locale interceptor. */
    val http = OkHttpClient.Builder()
        .addInterceptor(ApiLocale)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Maps operation_id to its in-flight streaming Call; a concurrent map lets cancelAssistant
     * look up a call while streamAssistant registers or removes it.
     */
    private val assistantCalls = ConcurrentHashMap<String, Call>()

    /** Cancel one active assistant stream without invalidating another. */
    fun cancelAssistant(operationId: String) {
        // An unknown ID is a no-op; cancelling makes the blocked execute or source read in
        // streamAssistant throw.
        assistantCalls[operationId]?.cancel()
    }

    private fun streamAssistantCheckedToken(context: Context, owner: String): String {
        val token = token(context)
        // The account encoded in the stored bearer and CaptureRuntime's active owner must both
        // equal owner; otherwise require throws IllegalArgumentException("account_mismatch").
        require(CaptureRuntime.ownerFromToken(token) == owner && CaptureRuntime.owner(context) == owner) {
            "account_mismatch"
        }
        return token
    }

    fun streamAssistant(
        context: Context, owner: String, body: JSONObject,
        onEvent: (JSONObject) -> Boolean, apiBase: String = BASE_URL,
    ): JSONObject {
        var token = streamAssistantCheckedToken(context, owner)
        // getString throws if the body lacks operation_id, before any request is sent.
        val operationId = body.getString("operation_id")
        for (attempt in 0..1) {
            // Rechecked on each attempt, so the retry is not sent if the stored session or active
            // owner changed after the refresh.
            streamAssistantCheckedToken(context, owner)
            // The result starts with http, so build uses it as given instead of prefixing
            // BASE_URL; trailing slashes on apiBase are trimmed first.
            val call = http.newCall(build("${apiBase.trimEnd('/')}/v1/assistant/agent-turn", token) {
                header("Accept", "text/event-stream")
                    .post(body.toString().toRequestBody(JSON))
            })
            // Overwrites any earlier entry under the same ID, so cancelAssistant targets the
            // newest attempt.
            assistantCalls[operationId] = call
            try {
                // The use block yields null only to request a retry; every other outcome returns a
                // JSONObject or throws, and use closes the response in all cases.
                val result: JSONObject? = call.execute().use { response ->
                    if (response.code == 401 || response.code == 403) {
                        // Only the first attempt may refresh the bearer and retry.
                        check(attempt == 0)
                        // The refreshed bearer replaces the local token for the second attempt;
                        // the stored session's owner is verified right after.
                        token = SessionManager.refreshOrExpire(context, token)
                        streamAssistantCheckedToken(context, owner)
                        return@use null
                    }
                    if (!response.isSuccessful) {
                        if (response.code == 402) {
                            UsageEvents.limitReached()
                        }
                        throw ApiException.from(
                            response.code, response.body?.string().orEmpty(),
                            response.header("X-Request-Id"),
                        )
                    }
                    val responseBody = requireNotNull(response.body)
                    val mediaType = responseBody.contentType()?.toString()
                    // A response that is not an event stream is parsed as one JSON object and
                    // returned without calling onEvent.
                    if (mediaType == null || "text/event-stream" !in mediaType)
                        return@use JSONObject(responseBody.string())
                    val source = responseBody.source()
                    val dataLines = StringBuilder()
                    while (!source.exhausted()) {
                        // Checked before every line, so a sign-out or owner change during a long
                        // stream stops reading with account_mismatch.
                        streamAssistantCheckedToken(context, owner)
                        val line = source.readUtf8Line() ?: break
                        if (line.startsWith("data:"))
                            // Data lines accumulate, joined by newlines, until a blank line ends
                            // the event. For example, "data: {\"type\":\"delta\"}" followed by ""
                            // produces one payload for onEvent. Other field lines such as "event:"
                            // are ignored.
                            dataLines.append(line.removePrefix("data:").trimStart()).append('\n')
                        if (line.isEmpty() && dataLines.isNotEmpty()) {
                            val payload = JSONObject(dataLines.toString())
                            dataLines.clear()
                            // "complete" returns its "response" object, and "error" throws
                            // IllegalStateException with the server's code or "stream_failed".
                            // Every other type goes to onEvent.
                            when (payload.optString("type")) {
                                "complete" -> return@use payload.getJSONObject("response")
                                "error" -> error(payload.optString("code", "stream_failed"))
                                else -> {
                                    // onEvent returning false cancels the HTTP call and surfaces
                                    // as IllegalStateException("canceled").
                                    if (!onEvent(payload)) {
                                        call.cancel()
                                        error("canceled")
                                    }
                                }
                            }
                        }
                    }
                    // A stream that ends without a complete event is an error, not an empty
                    // result.
                    error("stream_interrupted")
                }
                // In the finally, remove(key, value) drops the entry only if it still maps to this
                // call, so a newer call under the same ID stays cancellable.
                if (result != null) return result
            } finally { assistantCalls.remove(operationId, call) }
        }
        throw NotSignedInException()
    }

    /** Current session bearer; throws NotSignedInException if signed out. */
    private fun token(context: Context): String =
        AuthStore.token(context) ?: throw NotSignedInException()

    private fun build(path: String, token: String, method: Request.Builder.() -> Request.Builder): Request {
        // Any path starting with http is used as an absolute URL; other paths are appended to
        // BASE_URL, so they must begin with a slash.
        val url = if (path.startsWith("http")) path else "$BASE_URL$path"
        return Request.Builder().url(url).header("Authorization", "Bearer $token").run(method).build()
    }

    /** Sends with the session bearer, retrying once with a refreshed one after 401/403; non-2xx throws ApiException. */
    private fun send(
        context: Context,
        path: String,
        owner: String? = null,
        client: OkHttpClient = http,
        method: Request.Builder.() -> Request.Builder,
    ): String {
        val token = token(context)
        // Skipped when owner is null, as in get, postJson, putJson, delete and postMultipart.
        checkOwner(owner, context, token)
        // A 401 or 403 maps to null to signal a retry; other statuses go through read, which
        // returns the body or throws ApiException.
        val first = client.newCall(build(path, token, method)).execute().use { response ->
            if (response.code == 401 || response.code == 403) null else read(response)
        }
        if (first != null) return first
        val refreshed = SessionManager.refreshOrExpire(context, token)
        checkOwner(owner, context, refreshed)
        return client.newCall(build(path, refreshed, method)).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                // A second auth failure after the refresh clears the stored session before
                // SessionExpiredException is thrown.
                AuthStore.clear(context)
                throw SessionManager.SessionExpiredException()
            }
            read(response)
        }
    }

    private fun checkOwner(owner: String?, context: Context, token: String) {
        if (owner == null) return
        // Unlike sendOwned, this also requires CaptureRuntime's active owner to match, not just
        // the owner encoded in the token.
        require(CaptureRuntime.ownerFromToken(token) == owner && CaptureRuntime.owner(context) == owner) {
            "account_mismatch"
        }
    }

    private fun read(res: Response): String {
        // The body is read before the status check, so an ApiException carries the raw error body.
        val data = res.body?.string().orEmpty()
        // In this object only sendTagged attaches a String tag, so 402s from tagged calls skip
        // UsageEvents.limitReached.
        if (!res.isSuccessful) {
            // Tagged requests don't report the usage limit here.
            if (res.code == 402 && res.request.tag(String::class.java) == null) UsageEvents.limitReached()
            throw ApiException.from(res.code, data, res.header("X-Request-Id"))
        }
        return data
    }

    fun get(context: Context, path: String): String = send(context, path) { get() }

    fun postJson(context: Context, path: String, json: String): String =
        send(context, path) { post(json.toRequestBody(JSON)) }

    /** Owner-scoped JSON POST carrying an Idempotency-Key. */
    fun postJsonOwned(
        context: Context,
        path: String,
        json: String,
        owner: String,
        requestId: String,
        readTimeoutSeconds: Long? = null,
    ): String = sendOwned(
        context,
        path,
        owner,
        waiting(readTimeoutSeconds),
    ) {
        // The caller's requestId is the Idempotency-Key, so both attempts in sendOwned carry the
        // same key.
        header(
            "Idempotency-Key",
            requestId,
        ).post(json.toRequestBody(JSON))
    }

    /** Owner-scoped GET with the same bearer retry as postJsonOwned. */
    fun getOwned(context: Context, path: String, owner: String): String =
        sendOwned(context, path, owner) { get() }

    /**
     * A null value keeps the shared client. A value builds a derived client via newBuilder,
     * sharing its connection pool and dispatcher, with that read and write timeout; for example,
     * 300 raises both from 120 to 300 seconds while connect stays at 15.
     */
    private fun waiting(timeoutSeconds: Long?): OkHttpClient =
        timeoutSeconds?.let {
            http.newBuilder()
                .readTimeout(it, TimeUnit.SECONDS)
                .writeTimeout(it, TimeUnit.SECONDS)
                .build()
        } ?: http

    /**
     * Retries once after a 401/403 with a refreshed bearer. The token's owner
     * is checked before each attempt and again after the refresh.
     */
    private fun sendOwned(
        context: Context,
        path: String,
        owner: String,
        client: OkHttpClient = http,
        method: Request.Builder.() -> Request.Builder,
    ): String {
        fun checkedToken(): String {
            val token = token(context)
            // Only the token's encoded owner is compared here; CaptureRuntime's active owner is
            // not consulted.
            require(CaptureRuntime.ownerFromToken(token) == owner) { "account_mismatch" }
            return token
        }
        var token = checkedToken()
        for (attempt in 0..1) {
            // Re-reads AuthStore on each attempt so a sign-out or account switch aborts before
            // sending; the result is discarded and the local token is sent.
            checkedToken()
            val result = client.newCall(build(path, token, method)).execute().use {
                if (it.code == 401 || it.code == 403) null else read(it)
            }
            if (result != null) return result
            // A second 401 or 403 throws SessionExpiredException without clearing AuthStore,
            // unlike send.
            if (attempt == 1) throw SessionManager.SessionExpiredException()
            checkedToken()
            // The stored owner is checked just before the refresh, and the refreshed bearer's
            // owner is verified before it is used.
            token = SessionManager.refreshOrExpire(context, token)
            require(CaptureRuntime.ownerFromToken(token) == owner) { "account_mismatch" }
        }
        error("auth_required") // unreachable: exhausted retries throw above
    }

    /**
     * Goes through send, so it checks both the token's owner and CaptureRuntime's owner and clears
     * the session on a second auth failure.
     */
    fun getBound(context: Context, path: String, owner: String): String =
        send(context, path, owner) { get() }

    fun postJsonBound(context: Context, path: String, json: String, owner: String): String =
        send(context, path, owner) { post(json.toRequestBody(JSON)) }

    /**
     * Owner-bound send tagged so cancelTagged can cancel it; POSTs when json
     * is given, otherwise GETs.
     */
    fun sendTagged(context: Context, path: String, json: String?, owner: String, tag: String): String =
        send(context, path, owner) {
            (json?.let { post(it.toRequestBody(JSON)) } ?: get()).tag(String::class.java, tag)
        }

    /** Cancels running and queued calls carrying the given tag. */
    fun cancelTagged(tag: String) {
        (http.dispatcher.runningCalls() + http.dispatcher.queuedCalls())
            .filter { it.request().tag(String::class.java) == tag }
            .forEach { it.cancel() }
    }

    /** Authenticated JSON PUT. */
    fun putJson(context: Context, path: String, json: String): String =
        send(context, path) { put(json.toRequestBody(JSON)) }

    /** Authenticated DELETE. */
    fun delete(context: Context, path: String): String = send(context, path) { delete() }

    /** Authenticated multipart POST with an optional longer timeout. */
    fun postMultipart(
        context: Context,
        path: String,
        body: RequestBody,
        readTimeoutSeconds: Long? = null,
    ): String = send(context, path, client = waiting(readTimeoutSeconds)) { post(body) }
}
