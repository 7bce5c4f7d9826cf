/*
 * Runs a user-started update check and reports its outcome through a Compose string state, so the
 * UI can follow the suspend call while it runs.
 */
package com.alrerix.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.system.ApkUpdate

import java.util.concurrent.CancellationException

/**
 * Manual update check. Writes its progress into [state]:
 *   "checking" -> check running,
 *   "idle" -> update found,
 *   "current" -> already on latest,
 *   "failed" -> check errored.
 */
internal suspend fun checkApkUpdate(context: Context, state: MutableState<String>) {
    // This is set before the call, so the UI shows progress for as long as the check suspends.
    state.value = "checking"
    try {
        val rel = ApkUpdate.onAppOpen(context.applicationContext, force = true)
        state.value = when {
            rel != null -> "idle" // update available
            // A null release alone cannot tell an error from no update, so the failure flag
            // decides.
            ApkUpdate.lastCheckFailed -> "failed" // check errored
            else -> "current" // no update
        }
    } catch (e: CancellationException) {
        // Cancellation is not a check failure; pass it on.
        throw e
    } catch (e: Exception) {
        TechLog.e("update", "check failed", e)
        state.value = "failed"
    }
}
