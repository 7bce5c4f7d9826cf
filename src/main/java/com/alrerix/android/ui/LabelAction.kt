/*
 * Selects the message by row id and then dispatches the given label with an empty payload, so the
 * handler already sees that message in state.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantDisplayMessage

internal class LabelAction(
    private val state: AssistantState,
    private val message: AssistantDisplayMessage,
    private val action: (A, String) -> Unit,
    private val label: A,
) : () -> Unit {
    override fun invoke() {
        state.messageId = message.row.id
        action(label, "")
    }
}
