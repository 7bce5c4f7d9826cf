/*
 * Works out a display name for a visitor who is not signed in, and keeps the last one used in
 * app-private SharedPreferences. pick passes the stored value and the caller's seed to choose.
 * remember stores only names that survive clean, so a blank field never erases a stored name.
 * fromAccount builds a name from account data through the same clean step.
 */
package com.alrerix.android.meeting

import android.content.Context
import com.alrerix.android.flows.tr

/**
 * Who a not-signed-in visitor appears as: the remembered guest name if there
 * is one, else the given seed, else a bilingual "Guest".
 */
object GuestName {
    /** Longest name kept. */
    private const val MAX = 60

    private const val PREFS = "alrerix-meeting-guest"
    private const val KEY = "name"

    /** What to pre-fill a not-signed-in host's name field with. */
    fun pick(context: Context, given: String?): String =
        choose(kept(context), given, tr("Invitado", "Guest"))

    /**
     * The first of [kept] and [given] that still holds a name once cleaned,
     * else [fallback].
     */
    internal fun choose(kept: String?, given: String?, fallback: String): String {
        // Order matters: a remembered name beats the caller's seed. Null, blank or whitespace-only
        // candidates are skipped.
        for (candidate in listOf(kept, given)) {
            clean(candidate)?.let { return it }
        }
        return fallback
    }

    /** Record what the field held, so the next visit can pre-fill it. */
    fun remember(context: Context, name: String?) {
        // A null or blank name returns before any write, keeping the previous value.
        val kept = clean(name) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, kept).apply()
    }

    private fun kept(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)

    /**
     * A human name from the account: its name when it has one, else the local
     * part of the email (before any '+'), split on '.', '_' and '-', kept to
     * letters and title-cased.
     */
    fun fromAccount(name: String?, email: String?): String? {
        clean(name)?.let { return it }
        val local = email?.substringBefore('@')
            ?.substringBefore('+')
            ?.split('.', '_', '-')
            ?.map { word -> word.filter { it.isLetter() } }
            ?.filter { it.isNotEmpty() }
            ?.joinToString(" ") { word -> word.replaceFirstChar { it.titlecase() } }
            ?: return null
        return clean(local)
    }

    /** Collapsed and bounded, or null when nothing remains. */
    private fun clean(name: String?): String? {
        // Runs of whitespace, including newlines, become one space before trimming, so "  Ana \n
        // Ruiz " becomes "Ana Ruiz".
        val collapsed = name
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?: return null
        // The cut to MAX characters is applied after trimming.
        val bounded = collapsed.take(MAX)
        return bounded.ifEmpty { null }
    }
}
