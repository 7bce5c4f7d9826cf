/*
 * Drops a failed request from the request table, then fails the process in its latest recorded
 * state, or in the requested state if none is recorded.
 */
package com.alrerix.android.overlay

import com.alrerix.android.R

internal suspend fun CompanionRuntime.failRequest(requested: CompanionProcess, e: Exception) {
    requests.remove(requested.id)
    val current = process(requested.id) ?: requested
    fail(current, R.string.companion_error, e)
}
