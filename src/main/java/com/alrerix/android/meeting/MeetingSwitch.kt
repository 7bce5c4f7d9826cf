/*
 * Stores one pause flag per platform in a private preferences file, keyed by the enum name. An
 * unset flag reads as not paused, and set writes asynchronously through apply.
 */
package com.alrerix.android.meeting

import android.content.Context

/** Whether AlreRix is paused for a meeting platform, kept in shared preferences. */
object MeetingSwitch {
    private const val PREFS = "alrerix-meeting-switch"

    fun paused(context: Context, platform: MeetingPlatform): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("paused-${platform.name}", false)

    fun set(context: Context, platform: MeetingPlatform, paused: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("paused-${platform.name}", paused).apply()
    }
}
