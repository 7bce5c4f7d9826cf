/*
 * A thread message whose text is held by reference, with a sequence number and metadata defaulting
 * to an empty JSON object.
 */
package com.alrerix.android.assistant

data class AssistantMessage(
    val id: String,
    val threadId: String,
    val role: String,
    val textRef: String,
    val sequence: Long,
    val operationId: String,
    val metadata: String = "{}",
    val deleted: Boolean = false
)
