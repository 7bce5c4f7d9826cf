/*
 * Suspends until Access has exchanged the one-time login code.
 */
package com.alrerix.android.ui

import android.content.Context

// Exchanges a one-time login code through Access.
suspend fun exchangeLoginCode(context: Context, code: String) {
    Access.exchange(context, code)
}
