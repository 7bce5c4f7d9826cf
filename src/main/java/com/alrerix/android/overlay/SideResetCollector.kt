/*
 * On every Int emission, whatever its value, puts the bubble on the right side, sets y to -1, and
 * syncs.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class SideResetCollector(private val host: CompanionBubble) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        host.side = BubbleSide.RIGHT
        host.y = -1
        host.sync()
    }
}
