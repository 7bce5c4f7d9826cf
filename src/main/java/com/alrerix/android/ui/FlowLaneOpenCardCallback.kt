/*
 * Opens the current card's actions and passes its bounds in the root layout. The bounds are given
 * only when captured coordinates exist and are still attached, and null is passed when they were
 * never captured or have detached.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import com.alrerix.android.flows.FlowRecord

// Opens the card's actions, handing over the card's bounds in root while its
// coordinates are still attached, or null otherwise.
internal class FlowLaneOpenCardCallback(
    private val state: FlowsState,
    private val placed: Array<LayoutCoordinates?>,
    private val current: State<FlowRecord>,
) : () -> Unit {
    override fun invoke() {
        openCardActions(
            state,
            current.value,
            placed[0]?.takeIf { it.isAttached }?.boundsInRoot(),
        )
    }
}
