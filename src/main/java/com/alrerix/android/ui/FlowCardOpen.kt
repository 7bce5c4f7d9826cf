/*
 * Opens a card without checking any selection: it marks it open in FlowsState, then passes it to
 * actions.context.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord

internal class FlowCardOpen(
    private val state: FlowsState,
    private val card: FlowRecord,
    private val actions: FlowActions,
) : () -> Unit {
    override fun invoke() {
        state.openCard(card)
        actions.context(card)
    }
}
