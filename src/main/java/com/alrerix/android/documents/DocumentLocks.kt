/*
 * Keeps per-uri lock flags in private "document-locks" preferences. A missing key reads as
 * unlocked, so unlocking deletes the key instead of storing false.
 */
package com.alrerix.android.documents

import android.content.Context
import android.content.SharedPreferences

/** Per-uri document lock flags kept in shared preferences; unlocking removes
 *  the entry. */
object DocumentLocks {
    private fun prefs(context: Context) =
        context.getSharedPreferences("document-locks", Context.MODE_PRIVATE)

    fun locked(context: Context, uri: String): Boolean =
        prefs(context).getBoolean(uri, false)

    fun set(context: Context, uri: String, locked: Boolean) {
        prefs(context).edit().also { if (locked) it.putBoolean(uri, true) else it.remove(uri) }
            .apply()
    }
}
