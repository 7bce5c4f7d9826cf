/*
 * Stores the clock's encoded string in shared preferences; apply() writes to disk asynchronously.
 */
package com.alrerix.android.ui

import android.content.SharedPreferences

/** Persists the encoded clock state under "clock". */
internal suspend fun saveClock(prefs: SharedPreferences, clock: JobClock) {
    prefs.edit().putString("clock", clock.encode()).apply()
}
