/*
 * Holds a start and an end position, both measured in Dp.
 */
package com.alrerix.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

/*
 * Finds the first vertical fold in the hosting activity's window and uses it to size a tablet list
 * pane. rememberWindowFold unwraps the composition's context to an activity and collects that
 * activity's window layout stream. It then converts the fold's pixel bounds to dp with the current
 * density, and tabletListWidth reads the fold's start edge. LocalWindowFold is a composition local
 * whose default is null.
 */

/**
 * The horizontal span of a vertical fold, in dp from the window's left edge.
 */
data class WindowFold(val start: Dp, val end: Dp)

val LocalWindowFold = compositionLocalOf<WindowFold?> { null }

/** The first vertical fold of the current window, or null when there is none or no activity. */
@Composable
fun rememberWindowFold(): WindowFold? {
    val activity = LocalContext.current.activity() ?: return null
    val density = LocalDensity.current
    // Keying remember on the activity keeps one layout-info flow per activity across
    // recompositions.
    val flow = remember(activity) {
        WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
    }
    // Until the first layout info is emitted, info is null, so the function returns null on early
    // frames.
    val info by flow.collectAsState(initial = null)
    val fold = info?.displayFeatures
        ?.filterIsInstance<FoldingFeature>()
        ?.firstOrNull { it.orientation == FoldingFeature.Orientation.VERTICAL }
        ?: return null
    // Bounds are window pixels, and toDp divides by density: left 1080px at density 2.0 becomes
    // 540dp.
    return with(density) { WindowFold(fold.bounds.left.toDp(), fold.bounds.right.toDp()) }
}

/**
 * Follows baseContext through ContextWrapper layers until an Activity appears; any other context
 * yields null.
 */
fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * The tablet list width. When a vertical [fold] leaves more than 280dp on each side of the list,
 * the list (after the [rail]) ends at the fold, clamped to 280–420dp; otherwise the width depends
 * only on the window width.
 */
fun tabletListWidth(width: Dp, fold: WindowFold?, rail: Dp = 80.dp): Dp {
    val exposedHalf = fold?.start
    // With width 1200dp, the default 80dp rail and the fold starting at 600dp: 600 > 360 and 600 <
    // 920, so the width is 520dp, clamped to 420dp. A fold starting at 300dp fails the first test
    // and falls back to 340dp.
    if (exposedHalf != null && exposedHalf > 280.dp + rail && exposedHalf < width - 280.dp) {
        return (exposedHalf - rail).coerceIn(280.dp, 420.dp)
    }
    return if (width >= 1180.dp) 340.dp else 320.dp
}
