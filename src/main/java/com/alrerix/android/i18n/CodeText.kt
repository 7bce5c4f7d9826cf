/*
 * Chooses UI text from paired Spanish and English literals and sends other languages to Android
 * string resources. pick chooses the text, then fill inserts the arguments. lookup names the
 * resource with key and caches the resolved id. Call install early, or pass a context, so lookups
 * can happen.
 */
package com.alrerix.android.i18n

import android.content.Context
import android.content.res.Resources
import java.util.concurrent.ConcurrentHashMap

/**
 * Translation of UI strings written as Spanish/English literal pairs.
 *
 * Languages other than Spanish and English are resolved through string
 * resources named after a hash of the English text (see [key]). Without an
 * installed or passed context the English text is used.
 */
object CodeText {
    /**
     * Volatile so a context installed on one thread is seen by lookups on others.
     */
    @Volatile private var app: Context? = null
    /**
     * Maps resource key to resolved id, including 0 for missing resources, so failed lookups are
     * not repeated.
     */
    private val ids = ConcurrentHashMap<String, Int>()

    fun install(context: Context) {
        // Keeps the application context rather than the given one, so an Activity is not retained.
        app = context.applicationContext
    }

    /** The application context set by [install], or null before that. */
    fun context(): Context? = app

    /**
     * Stable resource key for an English string. FNV-1a over UTF-16 units, not
     * `hashCode()`.
     */
    fun key(en: String): String {
        var hash = -0x340d631b7bdddcdbL
        for (ch in en) {
            // Each UTF-16 unit is xored in, then multiplied; Long overflow simply wraps, which the
            // hash relies on.
            hash = hash xor ch.code.toLong()
            hash *= 0x100000001b3L
        }
        // Zero-padding makes every key exactly "c_" plus 16 hex digits, even when the hash has
        // leading zeros.
        return "c_${java.lang.Long.toHexString(hash).padStart(16, '0')}"
    }

    /**
     * Returns [es] for Spanish and [en] for English; any other language gets the
     * resource translation of [en] (keeping its surrounding whitespace), or [en]
     * when none exists.
     */
    fun pick(language: String, es: String, en: String, args: Array<Any?> = emptyArray(), context: Context? = null): String =
        fill(
            when (language) {
                "es" -> es
                "en" -> en
                else -> lookup(en, context ?: app)?.let { translated ->
                    en.indexOfFirst { !it.isWhitespace() }.let { if (it == -1) en else en.substring(0, it) } +
                        translated.trim() +
                        en.substring(en.indexOfLast { !it.isWhitespace() } + 1)
                } ?: en
            },
            args,
        )

    /** Substitute `{0}`-style markers with the argument at that index. */
    fun fill(text: String, args: Array<Any?>): String {
        var out = text
        // Indices are replaced in order, and a null argument becomes "null".
        args.forEachIndexed { index, value -> out = out.replace("{$index}", value.toString()) }
        return out
    }

    private fun lookup(en: String, context: Context?): String? {
        if (context == null) return null
        val resources: Resources = context.resources ?: return null
        val id = ids.getOrPut(key(en)) {
            resources.getIdentifier(key(en), "string", context.packageName)
        }
        // getIdentifier returns 0 when no such string exists, so the caller falls back to English.
        if (id == 0) return null
        // Failures reading the string become null instead of propagating.
        return runCatching { resources.getString(id) }.getOrNull()
    }
}
