/*
 * Keeps one feedback draft per account as a JSON string in a private preferences file, keyed by
 * the account. Reads fall back to an empty Draft when nothing is stored or parsing returns null,
 * and saves commit synchronously.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.net.FeedbackClient

/** Per-account local feedback draft. */
object FeedbackDrafts {
    private fun prefs(context: Context) =
        context.getSharedPreferences("alrerix-feedback", Context.MODE_PRIVATE)

    /** The saved draft for this account, or empty. */
    fun read(context: Context, account: String): FeedbackClient.Draft =
        FeedbackClient.Draft.parse(prefs(context).getString(account, null))
            ?: FeedbackClient.Draft()

    /** Persist synchronously; returns whether the write was committed. */
    fun save(context: Context, account: String, draft: FeedbackClient.Draft): Boolean =
        prefs(context).edit().putString(account, draft.json().toString()).commit()
}
