/*
 * Handles a card tap by checking the shared selection in FlowsState and either growing it or
 * handing off to openCardActions.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord

// While a selection is active the card is added to it; otherwise its action sheet opens.
internal class FlowCardTapSelectOrOpen(
    private val state: FlowsState,
    private val card: FlowRecord,
) : () -> Unit {
    override fun invoke() {
        // An empty selection means selection mode is off, so the tap opens actions instead.
        if (!state.selected.isEmpty()) {
            state.selected = state.selected + card.id
            return
        }
        openCardActions(state, card)
    }
}
