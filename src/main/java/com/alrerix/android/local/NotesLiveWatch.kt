/*
 * Follows remote changes to the open note. head() records each cursor, and one settling job waits
 * out the quiet and send-busy windows. If own says the change covers the app's own writes, the job
 * accepts the cursor without reloading. Otherwise it calls refresh, at most once per
 * REFRESH_MIN_MS. Each finished job reschedules while latest still differs from applied.
 */
package com.alrerix.android.local

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live-follow for the open note. Advances realtime cursors immediately, but
 * only reloads after the quiet and send-busy windows have passed.
 */
internal class NotesLiveWatch(
    private val scope: CoroutineScope,
    private val refresh: suspend () -> Boolean,
    private val sending: suspend () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val own: (String?, String) -> Boolean = OwnSyncWrites::covers,
) {
    // Cursor the open note is known to reflect; the first head() call only seeds it, without any
    // reload.
    private var applied: String? = null
    private var latest: String? = null
    private var settling: Job? = null
    // Starts far in the past so the first refresh is not delayed, and halving keeps lastRefresh +
    // REFRESH_MIN_MS from overflowing.
    private var lastRefresh = Long.MIN_VALUE / 2
    private var retried = false

    /** Record server-applied head; schedule refresh when settled. */
    fun head(cursor: String): Job = scope.launch {
        latest = cursor
        if (applied == null) {
            applied = cursor
            return@launch
        }
        if (cursor == applied) return@launch
        schedule()
    }

    /** Stop waiting; unfinished cursors stay unapplied. */
    fun pause() {
        settling?.cancel()
        settling = null
    }

    /** Accept a completed open/reopen load as current. */
    fun refreshed() {
        latest?.let { applied = it }
    }

    private fun schedule() {
        // Only one settling job runs at a time; a newer cursor reaches it through latest, which it
        // reads after waiting.
        if (settling?.isActive == true) return
        settling =
            scope.launch {
                val scheduledAt = now()
                delay(SETTLE_MS)
                // While sending() stays true, the job keeps waiting in SETTLE_MS steps, then
                // proceeds anyway after about 10.5 s (7 × 1500 ms).
                while (sending() && now() - scheduledAt < MAX_DEFER_MS) delay(SETTLE_MS)
                val target = latest
                if (target != null && own(applied, target)) {
                    applied = target
                    settling = null
                    if (latest != applied) schedule()
                    return@launch
                }
                // Holds the refresh until REFRESH_MIN_MS after the last one: if that was 4 s ago,
                // the delay is 6 s, and never negative.
                delay((lastRefresh + REFRESH_MIN_MS - now()).coerceAtLeast(0))
                // Read before reloading so a cursor that arrives during refresh() stays unapplied
                // and triggers another round.
                val intended = latest
                lastRefresh = now()
                // true: reloaded, false: reload threw, null: reload declined.
                val loaded: Boolean? =
                    try {
                        if (refresh()) true else null
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        Log.e("NotesLive", "Live refresh failed", error)
                        false
                    }
                when (loaded) {
                    true -> {
                        applied = intended
                        retried = false
                    }
                    false ->
                        if (retried) {
                            // A second failure in a row accepts the cursor instead of retrying again.
                            applied = intended
                            retried = false
                        } else {
                            // After a first failure applied is unchanged, so the reschedule below
                            // retries.
                            retried = true
                        }
                    // A declined reload leaves applied unchanged, so another attempt is scheduled.
                    null -> Unit
                }
                settling = null
                if (latest != applied) schedule()
            }
    }

    companion object {
        const val SETTLE_MS = 1500L
        const val MAX_DEFER_MS = 10_000L
        const val REFRESH_MIN_MS = 10_000L
    }
}
