/*
 * Keeps the access token and the refresh token in a private SharedPreferences file, and writes
 * hold the object's lock. replaceSession and clearIfToken compare against the token the caller
 * last saw, so a refresh or sign-out based on a stale token does nothing once a newer one is
 * stored. Writes use apply, so later reads in this process see them at once while the disk write
 * happens later.
 */
package com.alrerix.android.net

import android.content.Context
import android.content.SharedPreferences

/** Convex JWT + refresh token in SharedPreferences. */
object AuthStore {
    private const val PREFS = "alrerix-auth"
    private const val KEY_TOKEN = "convex_token"
    private const val KEY_REFRESH = "convex_refresh"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    /**
     * A null token removes the key, because putString with null acts as a removal.
     */
    @Synchronized
    fun save(context: Context, token: String?) =
        prefs(context).edit().putString(KEY_TOKEN, token).apply()

    fun refreshToken(context: Context): String? = prefs(context).getString(KEY_REFRESH, null)

    @Synchronized
    fun saveRefresh(context: Context, refresh: String?) =
        prefs(context).edit().putString(KEY_REFRESH, refresh).apply()

    /** Replaces access and refresh token together. */
    @Synchronized
    fun saveSession(context: Context, token: String?, refresh: String?) =
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_REFRESH, refresh)
            .apply()

    /**
     * Returns false without writing if the stored token no longer equals expectedToken; the check
     * and the write happen under the same lock.
     */
    @Synchronized
    fun replaceSession(
        context: Context,
        expectedToken: String?,
        token: String,
        refresh: String?
    ): Boolean {
        if (token(context) != expectedToken) return false
        saveSession(context, token, refresh)
        return true
    }

    @Synchronized
    fun clearIfToken(context: Context, expectedToken: String?) {
        if (token(context) != expectedToken) return
        clear(context)
    }

    @Synchronized
    fun clear(context: Context) = prefs(context).edit()
        .remove(KEY_TOKEN)
        .remove(KEY_REFRESH)
        .apply()
}
