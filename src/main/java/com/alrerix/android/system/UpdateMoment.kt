/*
 * Decides when an update may install and tracks how long one has waited. plan, why, overdue,
 * playRequired, daysWaiting and laterHides are pure functions of their arguments; pendingSince and
 * clearPending keep the first-seen stamp in SharedPreferences. busy combines in-process capture
 * state with running WorkManager jobs, and its answer feeds plan's busy argument.
 */
package com.alrerix.android.system

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.alrerix.android.assistant.AssistantWorker
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureUiLocalWorker
import com.alrerix.android.capture.CaptureUiWorker
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.overlay.BubbleHost
import com.alrerix.android.overlay.OverlayDictationService
import com.alrerix.android.work.RetranscribeWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When an update may be installed, and how long one has been waiting.
 */
object UpdateMoment {
    const val AWAY_MS = 60_000L

    /** One day in milliseconds. */
    const val DAY_MS = 24 * 60 * 60_000L
    private const val PREFS = "app_update_moment"

    /** Whether this app is in front; held as a replaceable function value. */
    internal var front: () -> Boolean = { BubbleHost.ownAppInFront }

    /**
     * Matched against WorkManager tags, which include the worker class name by default.
     */
    private val holdingWork =
        setOf(
            CaptureUiWorker::class.java.name,
            CaptureUiLocalWorker::class.java.name,
            RetranscribeWorker::class.java.name,
            AssistantWorker::class.java.name,
        )

    val inFront: Boolean
        get() = front()

    /** The install decision, free of Android. */
    fun plan(silent: Boolean, required: Boolean, inFront: Boolean, busy: Boolean): Install = when {
        busy -> Install.Wait // owns a live session, a recording, or a write-back
        // For example silent true, required false, inFront true gives WhenAway; the same with
        // inFront false gives Now.
        silent && (required || !inFront) -> Install.Now
        silent -> Install.WhenAway
        else -> Install.AskTap
    }

    /** Which stop screen the updater should show. */
    fun why(belowMinimum: Boolean, urgent: Boolean): RequiredWhy =
        when {
            belowMinimum -> RequiredWhy.Unsupported
            urgent -> RequiredWhy.Urgent
            else -> RequiredWhy.Waiting
        }

    /** Whether an update first seen at [since] has waited at least [graceDays] days. */
    fun overdue(since: Long?, now: Long, graceDays: Int = 7): Boolean {
        if (since == null || now < since) return false
        // 86_400_000 ms is one day; since 1_000 and now 1_000 + 7 days is exactly overdue.
        return now - since >= graceDays.toLong() * 86_400_000L
    }

    /** Play update priority at or above which an update is required. */
    const val PLAY_URGENT_PRIORITY = 4

    /** Days an update may wait before it is required. */
    const val GRACE_DAYS = 7

    /** Whether Play should treat a build as needed now. */
    fun playRequired(
        available: Boolean,
        belowMinimum: Boolean,
        stalenessDays: Int?,
        priority: Int,
        graceDays: Int = 7,
    ): Boolean =
        available &&
            (belowMinimum || (stalenessDays ?: 0) >= graceDays || priority >= PLAY_URGENT_PRIORITY)

    /** Whole days since [since]; zero when unknown or in the future. */
    fun daysWaiting(since: Long?, now: Long): Int {
        if (since == null || now < since) return 0
        // Integer division rounds down: 1.5 days gives 1.
        return ((now - since) / 86_400_000L).toInt()
    }

    /**
     * When the still-uninstalled version was first seen.
     *
     * Keyed by that version; a different version or a stored time outside `1..now` starts the
     * stamp again at [now].
     */
    fun pendingSince(context: Context, installed: String, now: Long): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val since = prefs.getLong("since", 0L)
        // A stored zero means no stamp yet.
        if (prefs.getString("installed", null) == installed && since in 1..now) return since
        // apply writes in the background; the returned value does not wait for it.
        prefs.edit().putString("installed", installed).putLong("since", now).apply()
        return now
    }

    /** A "later" hides the offer for one day the first time and for three days after that. */
    fun laterHides(laterAt: Long, times: Int, now: Long): Boolean =
        laterAt in 1..now && now - laterAt < (if (times <= 1) DAY_MS else 3 * DAY_MS)

    /** Forgets the pending stamp. */
    fun clearPending(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Something in this process is capturing right now: the capture service, the overlay
     * dictation service, an open meeting, or the reading service. Durable work is checked by
     * [working].
     */
    fun capturing(): Boolean {
        val capture = CaptureService.state.value
        // Reads only in-memory state and does no I/O.
        return capture.sessionId != null || capture.busy ||
            OverlayDictationService.capturing ||
            MeetingBus.state.value.open ||
            ReadingService.running
    }

    /** Whether running work that an install should not cut off is in progress. */
    suspend fun working(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            // get blocks until WorkManager answers, hence the IO dispatcher.
            WorkManager.getInstance(context)
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING))
                .get()
                .any { info -> info.tags.any { it in holdingWork } }
        } catch (e: Exception) {
            // Work that cannot be read counts as running.
            TechLog.w("update", "running work unreadable: ${e.message}")
            // Failing towards busy makes the install wait.
            true
        }
    }

    /**
     * Short-circuits, so WorkManager is not queried while capture is active.
     */
    suspend fun busy(context: Context): Boolean = capturing() || working(context)

    /** What the downloader is about to do. */
    enum class Install { Now, WhenAway, AskTap, Wait }
}
