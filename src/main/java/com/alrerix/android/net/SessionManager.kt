/*
 * Manages the stored access and refresh token pair for the app. All refreshes go through one lock.
 * A refresh that is no longer needed is skipped and the token the winning caller stored is
 * returned instead. An optional owner check makes any switch to another account throw
 * SessionExpiredException.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import java.io.IOException

/**
 * Access-token lifecycle, applied in one place for every caller:
 *
 *  1. [ensureFreshOnOpen] refreshes a token that expires within the given skew.
 *  2. [refreshOrExpire] replaces the token only if the stored token is still the
 *     rejected one, and clears the session when no token can be obtained.
 *  3. A refresh that cannot reach the server throws [SessionUnreachableException]
 *     instead of signing out.
 */
object SessionManager {

    class SessionExpiredException(
        message: String = tr(
            "Tu sesión expiró, vuelve a iniciar sesión.",
            "Your session expired, sign in again.",
        ),
    ) : RuntimeException(message)

    /** Refresh attempted but connectivity failed: the session stays open. */
    class SessionUnreachableException(
        message: String = tr(
            "Sin conexión. Tu sesión sigue abierta y se reintenta sola.",
            "No connection. Your session stays open and retries by itself.",
        ),
    ) : IOException(message)

    /**
     * One lock per process: concurrent callers refresh one at a time, so a single refresh token is
     * not sent twice at once.
     */
    private val lock = Any()

    /**
     * Refresh the stored session if [previousToken] is still current. Returns
     * the fresh access token, re-reading a concurrent winner's token if it
     * already replaced [previousToken]; null means no usable session (no
     * refresh token stored, or the refresh endpoint rejected this one).
     */
    fun tryRefresh(
        context: Context,
        previousToken: String?,
        expectedOwner: String? = null,
    ): String? {
        synchronized(lock) {
            val current = AuthStore.token(context)
            // Runs even when current is null. With an expected owner set, a missing or foreign
            // token throws before any network call.
            verifyOwner(expectedOwner, current)
            // Example: two callers both fail with token A. The first stores token B, and the
            // second then sees current B, not A, and returns B without refreshing.
            if (current != null && current != previousToken) return current
            // Returns null when no refresh token is stored. refreshOrExpire turns that null into a
            // sign-out.
            val refresh = AuthStore.refreshToken(context) ?: return null
            return when (val result = AuthClient.refresh(refresh)) {
                is AuthClient.Result.Success -> {
                    verifyOwner(expectedOwner, result.token)
                    // If the server sends no new refresh token, the old one is stored again. When
                    // replaceSession reports false, the code re-reads the stored token and
                    // owner-checks it instead of returning the refreshed one.
                    if (AuthStore.replaceSession(
                            context,
                            current,
                            result.token,
                            result.refreshToken ?: refresh,
                        )
                    ) {
                        result.token
                    } else {
                        AuthStore.token(context).also { verifyOwner(expectedOwner, it) }
                    }
                }
                is AuthClient.Result.Failure -> {
                    // Only an unreachable server throws. A rejection by the server returns null,
                    // and callers treat that null as an expired session.
                    if (result.unreachable) throw SessionUnreachableException()
                    null
                }
            }
        }
    }

    private fun verifyOwner(expectedOwner: String?, token: String?) {
        if (expectedOwner != null &&
            CaptureRuntime.ownerFromToken(token) != expectedOwner) throw SessionExpiredException()
    }

    /**
     * Like [tryRefresh], but null means the session is truly gone: the stored
     * pair is cleared and [SessionExpiredException] is thrown.
     */
    fun refreshOrExpire(
        context: Context,
        previousToken: String?,
        expectedOwner: String? = null,
    ): String =
        tryRefresh(context, previousToken, expectedOwner) ?: run {
            // Passes previousToken so the clear is tied to the token that was rejected.
            AuthStore.clearIfToken(context, previousToken)
            throw SessionExpiredException()
        }

    /** Foreground/resume tick: refresh a still-valid token before the user meets its expiry. */
    fun ensureFreshOnOpen(context: Context, skewSeconds: Long = 120L) {
        // Returns without a network call if there is no token, it is not expiring within
        // skewSeconds, or there is no refresh token.
        val current = AuthStore.token(context) ?: return
        if (!AuthClient.isExpiringSoon(current, skewSeconds)) return
        if (AuthStore.refreshToken(context) == null) return
        try {
            // No expected owner is passed, and the returned token is not used. Only the refresh's
            // effect on the store matters.
            tryRefresh(context, previousToken = current)
        } catch (_: Exception) {
            // A failed refresh here is ignored.
        }
    }
}
