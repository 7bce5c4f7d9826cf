/*
 * Collects prompt list emissions, ignores each value, and asks the bubble to sync.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class PromptListSyncCollector(private val host: CompanionBubble) :
    FlowCollector<List<Any>> {
    override suspend fun emit(value: List<Any>) = host.sync()
}
