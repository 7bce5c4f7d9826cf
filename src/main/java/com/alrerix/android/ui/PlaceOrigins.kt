/*
 * Keeps one process-wide record of the last pressed element: touched overwrites it with a
 * timestamp, and forOpening and forClosing return it only when the key matches. Opening also
 * requires a recent press; closing ignores age, and clear drops the record.
 */
package com.alrerix.android.ui

import android.os.SystemClock
import androidx.compose.ui.geometry.Rect

/** The row a Place transition was last touched from. */
internal object PlaceOrigins {
    /** Where and when a row was pressed, with its corner radius in pixels. */
    class Origin(val key: Any, val bounds: androidx.compose.ui.geometry.Rect, val corner: Float, val at: Long)

    internal var last: Origin? = null
        private set

    internal fun touched(
        key: Any,
        bounds: androidx.compose.ui.geometry.Rect,
        corner: Float,
    ) {
        // Stamps the press with uptimeMillis for forOpening's age check, e.g. pressed at 10000 and
        // asked at 11200 gives an age of 1200, which is within 1500 and matches.
        last = Origin(key, bounds, corner, SystemClock.uptimeMillis())
    }

    /** The origin for a place whose content is [key], if it was touched within [withinMillis]. */
    internal fun forOpening(key: Any?, withinMillis: Long = 1500): Origin? =
        last?.takeIf { it.key == key && SystemClock.uptimeMillis() - it.at <= withinMillis }

    /** The origin for a place being folded, if it was touched last. */
    internal fun forClosing(key: Any?): Origin? = last?.takeIf { it.key == key }

    internal fun clear() {
        last = null
    }
}
