/*
 * Carries one rejected operation with its command, payload and reason; later defaults to zero and
 * dependents to empty.
 */
package com.alrerix.android.flows

data class FlowRejection(
    val operationId: String,
    val type: String,
    val id: String,
    val command: String,
    val payload: String,
    val reason: String,
    val uncertain: Boolean,
    val later: Int = 0,
    val dependents: List<String> = emptyList(),
)
