/*
 * Collects notice emissions, null included, and calls the bubble's placeNotice() rather than
 * sync() each time.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class NoticePlacementCollector(private val host: CompanionBubble) : FlowCollector<BubbleNotice?> {
    override suspend fun emit(value: BubbleNotice?) = host.placeNotice()
}
