/*
 * Maps back gesture progress onto the sheet's shown value, shrinking it toward 0.75.
 */
package com.alrerix.android.ui

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.flow.FlowCollector

private class SheetBackCollector(
    private val shown: Animatable<Float, *>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Progress 0.4 gives 1 - 0.1 = 0.9; snapTo jumps without animating.
        shown.snapTo(1f - value.progress * 0.25f)
    }
}
