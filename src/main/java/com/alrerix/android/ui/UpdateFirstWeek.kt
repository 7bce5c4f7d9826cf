/*
 * Passes the first-week switch value straight through to EmailPrefs.setFirstWeek.
 */
package com.alrerix.android.ui

import android.content.Context

/**
 * Stores the first-week e-mail preference.
 */
internal suspend fun updateFirstWeek(context: Context, on: Boolean) {
    EmailPrefs.setFirstWeek(context, on)
}
