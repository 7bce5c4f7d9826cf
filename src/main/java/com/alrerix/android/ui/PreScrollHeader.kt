/*
 * Collapses the header when the create sheet is showing.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.withFrameNanos

/** Opening the create sheet scrolls the header fully away, after waiting for the next frame. */
private suspend fun preScrollHeader(state: TasksState) {
    if (state.sheet == "create") {
        // Waits one frame before scrolling. The huge negative value is larger than any header
        // offset, so the header collapses fully.
        withFrameNanos {}
        state.header.preScroll(-100_000f)
    }
}
