package com.alrerix.android.assistant

data class AssistantSnapshot(
    val threads: List<AssistantThread> = emptyList(),
    val messages: List<AssistantDisplayMessage> = emptyList(),
    val operations: List<AssistantOperation> = emptyList(),
)
