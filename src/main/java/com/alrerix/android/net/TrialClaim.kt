/*
 * Claims a trial at most once per account per process. Two volatile fields record the outcome:
 * claimedFor for a completed or failed claim, and unconfirmed for a claim awaiting email
 * verification. read fetches usage and checks due together with unconfirmed. When a claim is due,
 * it posts the installation hash and records the outcome. It reads usage again only if the trial
 * started. The Http fun interface lets the internal read run without Android; the public read
 * routes a null json to a GET and anything else to a POST.
 */
package com.alrerix.android.net

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.alrerix.android.capture.CaptureRuntime
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Claims the trial for a signed-in Free account: reads `/v1/usage` and, when a
 * claim is due, posts a hash of this installation to `/v1/usage/trial`.
 */
object TrialClaim {
    /** Account for which a claim was already made (or failed), so it is not made again. */
    @Volatile
    internal var claimedFor: String? = null

    /**
     * Account whose claim was answered with `verify_email`; it is not claimed
     * again until [askAgain].
     */
    @Volatile
    internal var unconfirmed: String? = null

    /** Lets the next read claim again for an account waiting for email verification. */
    fun askAgain() {
        // After this, the next read treats the account like any other and claims again if due
        // returns true.
        unconfirmed = null
    }

    /**
     * Whether a trial claim is due: a signed-in [account] not yet claimed for,
     * on the Free plan, with neither `trial` nor `welcome_back` in [usage].
     */
    fun due(
        usage: JSONObject,
        account: String?,
        claimedFor: String?,
    ) = account != null &&
        account != claimedFor &&
        usage.optString("plan") == "free" &&
        absent(usage, "trial") &&
        absent(usage, "welcome_back")

    /**
     * A missing key, a JSON null or a literal false all count as absent: {"trial": false} is
     * absent, while {"trial": {}} is present.
     */
    private fun absent(usage: JSONObject, key: String) =
        !usage.has(key) || usage.isNull(key) || usage.opt(key) == false

    /**
     * Reads usage and, when due, claims the trial for the current account with
     * this installation's hash.
     */
    fun read(context: Context): Read = read(
        http = { path, json ->
            if (json == null) ApiClient.get(context, path) else ApiClient.postJson(context, path, json)
        },
        account = CaptureRuntime.owner(context),
        installation = { installationHash(context) },
    )

    /**
     * installation is a lambda so the hash is only computed when a claim is actually posted.
     */
    internal fun read(
        http: Http,
        account: String?,
        installation: () -> String,
    ): Read {
        // This first read is not wrapped in try, so its failure propagates to the caller.
        val usage = http.call("/v1/usage", null)
        // An account waiting for email verification is not claimed again until askAgain().
        if (account == unconfirmed || !due(JSONObject(usage), account, claimedFor)) {
            return Read(usage)
        }

        val response = try {
            JSONObject(
                http.call(
                    "/v1/usage/trial",
                    JSONObject().put("installation_hash", installation()).toString(),
                ),
            )
        } catch (e: Exception) {
            // A failed claim is not retried for this account.
            claimedFor = account
            // Recording claimedFor before returning stops later reads from posting again for this
            // account.
            Log.e("Account", "Trial claim failed", e)
            return Read(usage, claimFailed = true)
        }
        // verify_email sets only unconfirmed and leaves claimedFor alone, so the account stays due
        // once askAgain clears it.
        if (response.optString("reason") == "verify_email") unconfirmed = account else claimedFor = account
        // A missing started key reads as false, which keeps the first usage read.
        val started = response.optBoolean("started")
        if (!started) return Read(usage)
        // The trial started: read usage again so it shows the new plan, else keep the first read.
        return try {
            // A failure of this second read is logged and falls back to the first usage, since the
            // claim has already been recorded.
            Read(http.call("/v1/usage", null))
        } catch (e: Exception) {
            Log.e("Account", "Usage unavailable after the trial started", e)
            Read(usage)
        }
    }

    fun interface Http {
        fun call(path: String, json: String?): String
    }

    /**
     * usage is the raw response string; claimFailed is true only when the claim POST threw.
     */
    data class Read(val usage: String, val claimFailed: Boolean = false)

    /**
     * Hash identifying this installation: the ANDROID_ID when available, else
     * a UUID persisted in preferences.
     */
    fun installationHash(context: Context): String {
        /**
         * Any exception from the settings lookup is treated the same as having no ANDROID_ID.
         */
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        /**
         * The "android:" and "install:" prefixes keep the two identifier sources distinct before
         * hashing.
         */
        if (!androidId.isNullOrBlank()) return hash("android:$androidId")

        val prefs = context.getSharedPreferences("alrerix-trial", Context.MODE_PRIVATE)
        val installation = prefs.getString("installation", null)
            ?: "install:${UUID.randomUUID()}".also {
                prefs.edit().putString("installation", it).apply()
            }
        return hash(installation)
    }

    /**
     * Produces 64 lowercase hex characters, two for each of the 32 SHA-256 digest bytes.
     */
    fun hash(id: String): String =
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
