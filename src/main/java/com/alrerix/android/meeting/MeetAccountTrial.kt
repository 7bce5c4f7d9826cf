/*
 * Holds the Meet account trial switch and a meeting-screen flag; on always reports false and texts
 * always null, whatever set has stored.
 */
package com.alrerix.android.meeting

import android.content.Context
import kotlin.jvm.JvmStatic

/**
 * Switch for the Meet account trial, stored in its own preferences. [on] and [texts]
 * currently report the trial as off.
 */
object MeetAccountTrial {

    private const val PREFS = "meet_account_trial"
    private const val KEY = "on"

    var listed = true

    /** Whether the meeting screen is currently showing. */
    @JvmField @Volatile var inMeeting = false

    @JvmStatic
    fun on(context: Context): Boolean = false

    /**
     * Writes the flag to its own private preferences file; apply saves it asynchronously.
     */
    fun set(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, on).apply()
    }

    /** Title and subtitle for the home screen, or null when nothing is shown. */
    fun texts(context: Context): Pair<String, String>? = null
}
