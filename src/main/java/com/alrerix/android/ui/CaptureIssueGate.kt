/*
 * Throttles capture issues to one report per message per day by keeping time-stamped message
 * digests in the shared "alrerix-notices" preferences.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureIssue

/**
 * Tells whether any of the given capture issues has not been seen within the
 * last [AGAIN_MS]. Seen issues are recorded by message digest in shared
 * preferences.
 */
object CaptureIssueGate {
    /** A day. */
    const val AGAIN_MS = 24 * 60 * 60 * 1000L

    fun fresh(context: Context, issues: List<CaptureIssue>, now: Long = System.currentTimeMillis()): Boolean {
        // The lock serializes the read, merge and write of the stored set, so two concurrent
        // callers cannot both see the same digest as unseen.
        synchronized(this) {
            if (issues.isEmpty()) return false
            val prefs = context.getSharedPreferences("alrerix-notices", Context.MODE_PRIVATE)
            val recorded = prefs.getStringSet("issues", emptySet()).orEmpty().mapNotNull { entry ->
                // Entries are stored as `time|digest`; unreadable or expired ones are dropped.
                val at = entry.substringBefore('|').toLongOrNull() ?: return@mapNotNull null
                val digest = entry.substringAfter('|')
                if (now - at >= AGAIN_MS) null else digest to at
            }.toMap()

            // Digests are String.hashCode values, so two messages whose hashes collide count as
            // one issue.
            val digests = issues.map { it.message.hashCode().toString() }
            val unseen = digests.filterNot(recorded::containsKey)
            if (unseen.isEmpty()) return false
            // Only unseen digests get the current time, and recorded ones keep their first time.
            // For example, an issue first recorded at t returns false at t+23h and true again at
            // t+24h, when its entry expires.
            prefs.edit().putStringSet(
                "issues",
                (recorded + unseen.associateWith { now }).map { "${it.value}|${it.key}" }.toSet(),
            ).apply()
            return true
        }
    }
}
