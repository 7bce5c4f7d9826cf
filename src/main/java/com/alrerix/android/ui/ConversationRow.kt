package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantDisplayMessage

/**
 * One row of the assistant conversation: its message, and whether the row
 * shows a chip and actions.
 */
data class ConversationRow(
    val message: AssistantDisplayMessage,
    val chip: Boolean = false,
    val actions: Boolean = false
)
