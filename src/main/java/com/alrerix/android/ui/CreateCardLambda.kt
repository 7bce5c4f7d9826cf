/*
 * Dismisses first, then asks callbacks to create a card from state.cardNote with id.
 */
package com.alrerix.android.ui

private class CreateCardLambda(
    private val dismiss: () -> Unit,
    private val callbacks: LibraryCallbacks,
    private val state: LibraryState,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        callbacks.createCard(state.cardNote, id)
    }
}
