/*
 * Settles the back gesture by handing straight off to the transition state.
 */
package com.alrerix.android.ui

private suspend fun runSettleBack(state: PlaceTransitionState) {
    state.settleBack()
}
