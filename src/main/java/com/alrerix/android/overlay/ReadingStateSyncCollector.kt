/*
 * Collects reading state emissions, ignores each value, and asks the bubble to sync.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class ReadingStateSyncCollector(private val host: CompanionBubble) : FlowCollector<ReadingState?> {
    override suspend fun emit(value: ReadingState?) = host.sync()
}
