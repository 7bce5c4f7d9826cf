/*
 * Reads the server's minimum version, persists it in private shared preferences and compares it
 * with the installed build. fetch returns parse's result. remember is built for that result: a
 * version is stored, an empty string clears the stored minimum, and null keeps whatever was stored
 * before. below then tests the installed version against the value that remember returns, and
 * treats null or empty as no minimum.
 */
package com.alrerix.android.system

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * The server's published minimum version (`/v1/app/minimum-version`).
 */
object AppMinimum {
    const val PATH = "/v1/app/minimum-version"
    internal var BASE_URL = "https://api.vendor.example"
    private const val PREFS = "apk_update"
    /**
     * Only digits joined by single dots match, so suffixes, blanks and stray dots are rejected.
     */
    private val VERSION = Regex("^\\d+(\\.\\d+)*$")

    /** The version compiled into this build, "-suffix" stripped. */
    val installedVersion: String get() = "0.364.0".substringBefore('-')

    /** Numeric compare of dotted versions, absent components as zero — "0.10" beats "0.9". */
    fun compare(a: String, b: String): Int {
        // Non-numeric components count as zero, so "1.x" compares like "1.0".
        val ap = a.split('.').map { it.toIntOrNull() ?: 0 }
        val bp = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(ap.size, bp.size)) {
            // Example: "0.10" vs "0.9" gives 10 − 9 = 1, so a is newer; "0.364" vs "0.364.0" pads
            // the missing part with 0 and returns 0.
            val d = (ap.getOrElse(i) { 0 }) - (bp.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /** Pure: does [installed] fall below a jump-off point of [minimum]? */
    fun below(installed: String, minimum: String?): Boolean =
        !minimum.isNullOrEmpty() && compare(installed, minimum) < 0

    /** The contract's `minimum` — a valid version, "" (explicit null), or null (missing or unreadable). */
    fun parse(text: String): String? = try {
        val obj = JSONObject(text)
        if (!obj.has("minimum")) null
        else if (obj.isNull("minimum")) ""
        else obj.getString("minimum").trim()
            .takeIf { VERSION.matches(it) }
    } catch (e: Exception) {
        // A changed contract shape must not vanish without a trace.
        TechLog.e("update", "minimum version unreadable", e)
        null
    }

    /**
     * Remember what the server just said, return what to obey. A failed check — null
     * [answer] — changes nothing, so an earlier jump-off stays in force.
     */
    fun remember(context: Context, answer: String?): String? {
        val store = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (answer != null) {
            // An empty answer means the server sets no minimum, so any stored one is removed.
            if (answer.isEmpty()) store.edit().remove("minimum").apply()
            else store.edit().putString("minimum", answer).apply()
        }
        // Returns the stored value rather than answer, so after a failed check the earlier
        // minimum, or null, still applies.
        return store.getString("minimum", null)
    }

    /**
     * One read on the IO dispatcher; null on any failure.
     */
    suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        try {
            ApiClient.http.newCall(
                Request.Builder()
                    .url("$BASE_URL$PATH")
                    .header("Cache-Control", "no-cache")
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    TechLog.w("update", "minimum version answered ${resp.code}")
                    // Leaves only the use block, so the response is still closed.
                    return@use null
                }
                // A missing body yields null, which counts as a failed check rather than "no
                // minimum".
                resp.body?.string()?.let(::parse)
            }
        } catch (e: Exception) {
            TechLog.w("update", "minimum version not reachable: ${e.message}")
            null
        }
    }
}
