/*
 * Holds one queued local change with its ordering sequence and payload, plus delivery bookkeeping
 * that defaults to state "pending", attempt 0, retryAt 0 and no envelope or error.
 */
package com.alrerix.android.local

data class OutboxOperation(
  val scope: AccountScope,
  val operationId: String,
  val entityType: String,
  val entityId: String,
  val command: String,
  val sequence: Long,
  val payload: String,
  val bodyRef: String?,
  val baseHash: String?,
  val dependsOn: String,
  val saveSessionId: String,
  val deviceId: String,
  val state: String = "pending",
  val attempt: Int = 0,
  val retryAt: Long = 0,
  val envelope: String? = null,
  val envelopeHash: String? = null,
  val lastError: String? = null,
)
