/*
 * These helpers support overlay placement and refresh-rate voting. screenArea reads window metrics
 * with system-bar insets on Android 11 and later, and plain display metrics before that.
 * topRefreshRate reads the current display mode and hands its size, with all supported modes, to
 * topRate. topRate picks the highest rate at that size, and refreshVote turns the moving flag into
 * a preferredRefreshRate value.
 */
@file:JvmName("OverlayWindowKt")

package com.alrerix.android.overlay

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.WindowInsets
import android.view.WindowManager

/** Screen size and system bar insets; insets are 0 below Android 11. */
fun screenArea(manager: WindowManager, context: Context): ScreenArea {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = manager.currentWindowMetrics
        val insets = metrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        return ScreenArea(
            metrics.bounds.width(),
            metrics.bounds.height(),
            insets.top,
            insets.bottom
        )
    }
    val metrics = context.resources.displayMetrics
    return ScreenArea(metrics.widthPixels, metrics.heightPixels, 0, 0)
}

/** The highest refresh rate at the current display size, or 0f when unreadable. */
fun topRefreshRate(manager: WindowManager): Float = try {
    @Suppress("DEPRECATION")
    val display = manager.defaultDisplay
    val mode = display.mode
    val modes = display.supportedModes.map {
        Triple(it.physicalWidth, it.physicalHeight, it.refreshRate)
    }
    // For modes (1080, 2400, 60), (1080, 2400, 120) and (720, 1600, 90) at 1080 by 2400, the
    // result is 120f; the 90 Hz mode is at another size and is ignored.
    topRate(modes, mode.physicalWidth, mode.physicalHeight)
} catch (e: Exception) {
    Log.e("Overlay", "Refresh rates unreadable", e)
    // A result of 0f, passed on through refreshVote, means no rate preference.
    0f
}

/** The highest rate among the modes of the given size, or 0f when
 *  none matches. */
fun topRate(
    modes: List<Triple<Int, Int, Float>>,
    width: Int,
    height: Int
): Float = modes.filter { (w, h, _) -> w == width && h == height }
    .maxOfOrNull { it.third } ?: 0f

/** The top rate while moving, 0f (no preference) otherwise. */
fun refreshVote(moving: Boolean, top: Float): Float =
    if (moving) top else 0f
