/*
 * Wipes browser state for a fixed list of origins in three independent steps: expiring cookies,
 * deleting web storage and calling a static method on an engine class loaded by name. Each step is
 * wrapped in runCatching, so one failure only logs and does not stop the others. A missing engine
 * class is treated as normal and is not logged. clearGoogle does the same for the GOOGLE subset
 * and reports completion through a callback.
 */
package com.alrerix.android.meeting

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.alrerix.android.diagnostics.TechLog

/**
 * Clears what the meeting sites leave behind: cookies, web storage and, when present,
 * the data of the Gecko engine.
 */
object MeetingSessions {
    private const val GECKO = "com.alrerix.android.meeting.GeckoMeetingEngine"

    private val ORIGINS = listOf(
        "https://zoom.us",
        "https://app.zoom.us",
        "https://www.zoom.us",
        "https://zoom.com",
        "https://www.zoom.com",
        "https://app.zoom.com",
        "https://google.com",
        "https://www.google.com",
        "https://accounts.google.com",
        "https://meet.google.com",
    )

    // Parent domains whose dotted form also has to be cleared.
    private val DOMAINS = listOf("zoom.us", "zoom.com", "google.com")

    /**
     * Every origin ending in google.com, so this subset follows ORIGINS when that list changes.
     */
    private val GOOGLE = ORIGINS.filter { it.endsWith("google.com") }

    /** Clears all meeting sites. */
    fun clear(context: Context) {
        runCatching { clearWeb(ORIGINS) }
            .onFailure { TechLog.w("meeting", "meeting cookies not cleared", it) }
        runCatching { ORIGINS.forEach { WebStorage.getInstance().deleteOrigin(it) } }
            .onFailure { TechLog.w("meeting", "meeting storage not cleared", it) }
        runCatching {
            // Reflection keeps the engine optional, and the null receiver is used because the
            // method is called as static.
            Class.forName(GECKO)
                .getMethod("clearSites", Context::class.java).invoke(null, context)
        }.onFailure { if (it !is ClassNotFoundException)
            TechLog.w("meeting", "meeting engine data not cleared", it) }
    }

    /**
     * Clears only the Google sites. [done] runs when the engine has finished, or right away
     * when there is no engine or clearing it failed.
     */
    fun clearGoogle(context: Context, done: () -> Unit) {
        runCatching { clearWeb(GOOGLE) }.onFailure { TechLog.w("meeting", "google cookies not cleared", it) }
        runCatching { GOOGLE.forEach { origin -> WebStorage.getInstance().deleteOrigin(origin) } }
            .onFailure { TechLog.w("meeting", "google storage not cleared", it) }

        runCatching {
            Class.forName(GECKO)
                .getMethod("clearDomains", Context::class.java, Array<String>::class.java, Runnable::class.java)
                .invoke(null, context, arrayOf("google.com"), Runnable { done() })
        }.onFailure {
            if (it !is ClassNotFoundException) TechLog.w("meeting", "google engine data not cleared", it)
            // On failure done runs here, because the engine will not call it. On success the
            // Runnable passed above is its only caller.
            done()
        }
    }

    /** Expires every cookie of [origins], on the host and on its dotted parent domains. */
    private fun clearWeb(origins: List<String>) {
        val cookies = CookieManager.getInstance()
        origins.forEach { origin ->
            val raw = cookies.getCookie(origin) ?: return@forEach
            // Only cookie names are taken from the header, e.g. "a=1; b=2" gives [a, b], and the
            // values are dropped.
            val names = raw.split(';').map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
            val host = origin.removePrefix("https://")
            // A host equal to or ending in a DOMAINS entry also gets that entry with a leading
            // dot, e.g. host sub.d with d listed gives [sub.d, .d]. Each name is then expired on
            // every one of these domains.
            val hosts = listOf(host) + DOMAINS.filter { host == it || host.endsWith(".$it") }.map { ".$it" }

            for (name in names)
                for (domain in hosts)
                    cookies.setCookie(
                        origin,
                        "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Domain=$domain",
                    )

            // Host-only cookies, set without a Domain attribute.
            for (name in names)
                cookies.setCookie(origin, "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/")
        }
        // Writes the expirations to persistent storage before returning.
        cookies.flush()
    }
}
