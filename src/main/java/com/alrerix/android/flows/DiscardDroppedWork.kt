/*
 * Discards the rejected outbox operation and returns the outbox operations the store reports.
 */
package com.alrerix.android.flows

import com.alrerix.android.local.OutboxOperation

suspend fun discardDroppedWork(session: FlowsRepository.Session, rejection: FlowRejection): List<OutboxOperation> =
    session.store.discard(rejection.operationId)
