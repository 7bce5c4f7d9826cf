/*
 * Forwards each predictive back event's progress and swipe edge to the place transition state as a
 * live preview.
 */
package com.alrerix.android.ui

import androidx.activity.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

private class BackPreviewCollector(
    private val state: PlaceTransitionState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        state.preview(value.progress, value.swipeEdge)
    }
}
