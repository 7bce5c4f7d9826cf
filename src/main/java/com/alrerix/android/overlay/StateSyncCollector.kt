/*
 * Collects companion state emissions, ignores each value, and calls the bubble's sync() instead.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class StateSyncCollector(private val host: CompanionBubble) : FlowCollector<CompanionState> {
    override suspend fun emit(value: CompanionState) = host.sync()
}
