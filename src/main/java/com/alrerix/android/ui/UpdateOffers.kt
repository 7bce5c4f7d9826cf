/*
 * Passes the offers switch value straight through to EmailPrefs.setOffers.
 */
package com.alrerix.android.ui

import android.content.Context

/**
 * Stores the offers e-mail preference.
 */
internal suspend fun updateOffers(context: Context, on: Boolean) {
    EmailPrefs.setOffers(context, on)
}
