/*
 * Moves the outer page scroll so that the head and body scroll out of view, then reveals the foot;
 * the function suspends because scrollTo suspends.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Scrolls the page past the measured head plus the body height, then
 * shows the foot. Does nothing until the head has been measured.
 */
internal suspend fun scrollPastHead(
    page: ScrollState,
    density: Density,
    showFoot: () -> Unit,
    headHeight: MutableIntState,
    bodyHeight: Float,
) {
    if (headHeight.intValue <= 0) return
    // Uses the density to turn the body height into a whole number of pixels.
    val body = with(density) { bodyHeight.dp.roundToPx() }
    // The target is the head pixels plus the body pixels, so a head of 120 and a body of 200
    // scroll to 320; scrollTo clamps this to the scrollable range.
    page.scrollTo(headHeight.intValue + body)
    showFoot()
}
