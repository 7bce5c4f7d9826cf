/*
 * Holds back the foot reveal until an anchor position is available, then scrolls the body by the
 * gap between that anchor and the current scroll.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Once the foot is measured and the model is ready, waits for a target
 * position (polling every 100 ms, up to about two seconds), scrolls the
 * body by the distance to it and shows the foot.
 */
internal suspend fun awaitFootScroll(
    model: EditorModel,
    at: () -> Int?,
    showFoot: () -> Unit,
    footHeight: MutableIntState,
    bodyScroll: EditorBodyScroll,
    scrolled: () -> Int,
) {
    if (footHeight.intValue == 0 || !model.ready) return
    // The first 300 ms count toward the two-second cap, which leaves at most 17 polls of 100 ms
    // each.
    delay(300L)
    var elapsed = 300L
    while (at() == null && elapsed < 2000L) {
        delay(100L)
        elapsed += 100L
    }
    // The scroll is relative: a target of 900 with 600 already scrolled moves the body by 300; if
    // at() is still null, nothing scrolls, but the foot is shown anyway.
    at()?.let { bodyScroll.by((it - scrolled()).toFloat()) }
    showFoot()
}
