/*
 * Applies one card's checkbox state to the shared selection in FlowsState by assigning a new
 * collection rather than mutating it.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord

internal class FlowCardSelectionToggle(
    private val state: FlowsState,
    private val card: FlowRecord,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        state.selected = when {
            checked -> state.selected + card.id
            else -> state.selected - card.id
        }
    }
}
