/*
 * Opens a card in one of two ways: in place after closing quick-add, or by setting the card id and
 * tab 3 on the state. Either way, it passes the card to actions.context afterwards.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord

// Opens the card in place ("Respira"), or selects it on the card sheet's tab 3,
// then hands the card to the actions' context callback.
internal class FlowLaneCardOpener(
    private val respira: Boolean,
    private val state: FlowsState,
    private val card: FlowRecord,
    private val actions: FlowActions,
) : () -> Unit {
    override fun invoke() {
        if (respira) {
            state.closeQuickAdd()
            state.openCard(card)
        } else {
            state.cardId = card.id; state.cardTab = 3
        }
        actions.context(card)
    }
}
