/*
 * One operation in a thread, starting pending at step zero, with its payload and result held by
 * reference.
 */
package com.alrerix.android.assistant

data class AssistantOperation(
    val id: String,
    val threadId: String,
    val kind: String,
    val payloadRef: String,
    val state: String = "pending",
    val step: Int = 0,
    val resultRef: String? = null,
    val error: String? = null
)
