/*
 * Forwards every pending outbox list to vaultWritesWaiting and, unlike the other collectors,
 * applies each emission without a generation check.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.OutboxOperation
import kotlinx.coroutines.flow.FlowCollector

internal class WritesWaitingCollector(
    private val model: AppViewModel,
) : FlowCollector<List<OutboxOperation>> {
    override suspend fun emit(value: List<OutboxOperation>) {
        model.vaultWritesWaiting(value)
    }
}
