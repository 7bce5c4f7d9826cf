/*
 * Outcome of one operation for an account scope, with its remote id, an optional content hash and
 * a sequence number.
 */
package com.alrerix.android.local

data class OperationReceipt(
    val scope: AccountScope,
    val operationId: String,
    val result: String,
    val remoteId: String,
    val contentHash: String?,
    val sequence: Long,
    val receivedAt: Long,
)
