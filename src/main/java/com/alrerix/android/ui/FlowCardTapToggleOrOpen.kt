/*
 * Routes a card tap either to editing the shared selection in FlowsState or to opening the card
 * and passing it to FlowActions.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord

// While a selection is active the card's membership is toggled; otherwise the card opens.
internal class FlowCardTapToggleOrOpen(
    private val state: FlowsState,
    private val card: FlowRecord,
    private val actions: FlowActions,
) : () -> Unit {
    override fun invoke() {
        if (!state.selected.isEmpty()) {
            state.selected = when {
                // Removing the last selected id empties the selection, so the next tap opens the
                // card.
                state.selected.contains(card.id) -> state.selected - card.id
                else -> state.selected + card.id
            }
            return
        }
        state.openCard(card)
        actions.context(card)
    }
}
