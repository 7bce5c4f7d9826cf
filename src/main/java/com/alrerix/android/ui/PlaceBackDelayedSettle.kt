/*
 * Polls a pending commit once per frame and settles the back itself if the commit outlasts the
 * wait.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun settleBackAfterTimeout(state: PlaceTransitionState) {
    // Give a pending commit up to a second of frames to finish before settling it ourselves.
    withTimeoutOrNull(1000) {
        while (state.pendingCommit) {
            withFrameNanos {}
        }
    }

    // The timeout ends the loop silently, so this recheck decides whether settling is still
    // needed.
    if (state.pendingCommit) {
        state.settleBack()
    }
}
