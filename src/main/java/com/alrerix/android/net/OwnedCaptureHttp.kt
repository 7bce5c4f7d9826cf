/*
 * Sends capture requests to the server and ties each one to the account that owns the capture.
 * Every attempt first checks that the stored token still belongs to that owner. A 401 or 403
 * answer leads to one token refresh and one more try. Any other answer either returns its body or
 * is thrown as an ApiClient.ApiException.
 */
package com.alrerix.android.net

import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** Binds every request and replacement token to the capture owner. */
internal class OwnedCaptureHttp(
    private val http: OkHttpClient,
    private val baseUrl: String,
    private val token: () -> String?,
    private val refresh: (String) -> String,
) {
    @Throws(IOException::class)
    fun send(
        owner: String,
        id: String,
        path: String,
        body: RequestBody?,
        link: Boolean = false,
    ): String {
        // This local bearer is what gets sent. After a refresh it holds the replacement token
        // rather than whatever is stored.
        var bearer = checkedToken(owner)
        // Trace of two rejections: on attempt 0 a 401 refreshes the token, and on attempt 1 a
        // second 401 throws SessionExpiredException.
        repeat(2) {
            // Runs again on every pass, so a sign-in to another account between attempts stops the
            // request before it is sent.
            checkedToken(owner)
            http.newCall(request(path, id, body, bearer)).execute().use { response ->
                if (response.code != 401 && response.code != 403) {
                    val text = response.body?.string().orEmpty()
                    // A 202 is treated like a failure, so only a completed 2xx answer returns its
                    // text.
                    if (!response.isSuccessful || response.code == 202) {
                        val source = ApiClient.ApiException.from(
                            response.code,
                            text,
                            response.header("X-Request-Id"),
                        )
                        // Non-link callers get a message saying the audio stays on the phone.
                        throw if (link) source else ApiClient.ApiException(
                            source.code,
                            tr(
                                "{0}. El audio permanece en el teléfono",
                                "{0}. The audio stays on the phone",
                                source.message,
                            ),
                            text,
                            source.requestId,
                        )
                    }
                    return text
                }
                if (it == 1) throw SessionManager.SessionExpiredException()
                checkedToken(owner)
                // Checking the owner before the refresh and again on the new token means a
                // replacement issued for a different account is never sent.
                bearer = refresh(bearer)
                require(CaptureRuntime.ownerFromToken(bearer) == owner) {
                    tr(
                        "La cuenta cambió durante la renovación de sesión",
                        "The account changed while renewing the session",
                    )
                }
            }
        }
        error(tr("No se pudo renovar la sesión", "Could not renew the session"))
    }

    /**
     * Reads the stored token and fails with IllegalArgumentException unless its owner matches the
     * given owner. Only after that does it return the token as non-null.
     */
    private fun checkedToken(owner: String): String {
        val bearer = token()
        require(CaptureRuntime.ownerFromToken(bearer) == owner) {
            tr(
                "Inicia sesión con la cuenta dueña de la captura",
                "Sign in with the account that owns the capture",
            )
        }
        return requireNotNull(bearer)
    }

    /**
     * Uses GET when there is no body and POST otherwise. Every call sends the same
     * Idempotency-Key, so a retry carries the same id as the first attempt.
     */
    private fun request(
        path: String,
        id: String,
        body: RequestBody?,
        token: String,
    ) = Request.Builder()
        .url("${baseUrl.trimEnd('/')}$path")
        .header("Authorization", "Bearer $token")
        .header("Idempotency-Key", id)
        .apply { if (body == null) get() else post(body) }
        .build()
}
