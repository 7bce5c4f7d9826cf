/*
 * Keeps one touch point in process-wide state, stamped with its uptime; down records it and take
 * hands it out once.
 */
package com.alrerix.android.ui

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset

/**
 * remembers where the finger went down, so a menu can open on the finger; a stale touch
 * must never anchor a menu that opens without one, hence the freshness window.
 */
object MenuAnchor {
    private var point: Offset? = null
    private var time = 0L

    fun down(x: Float, y: Float, uptime: Long) {
        point = Offset(x, y)
        time = uptime
    }

    /** the finger spot if it is fresh enough to belong to the menu opening now; consumes it */
    fun take(now: Long = SystemClock.uptimeMillis(), freshMs: Long = 4000L): Offset? {
        // If the touch was at 1000, take at 5000 returns the point and take at 5001 returns null;
        // now earlier than time also returns null.
        val p = point.takeIf { now - time in 0..freshMs }
        point = null
        return p
    }

    /**
     * Drops the point without reading it, so the next take gets null until another down.
     */
    fun clear() {
        point = null
    }
}
