/*
 * Opens the card as an accessibility action and returns true to report it handled.
 */
package com.alrerix.android.ui

// Custom accessibility action that opens the card and reports it as handled.
internal class FlowLaneOpenCardAction(private val openCard: () -> Unit) : () -> Boolean {
    override fun invoke(): Boolean {
        openCard()
        return true
    }
}
