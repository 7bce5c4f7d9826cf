/*
 * Callback that selects a message by its row id and switches the assistant page to Message.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantDisplayMessage

private class ShowMessageAction(
    private val state: AssistantState,
    private val message: AssistantDisplayMessage,
) : () -> Unit {
    override fun invoke() {
        state.messageId = message.row.id
        state.page = AssistantPage.Message
    }
}
