/*
 * Receives pairs of first visible item index and offset, copies each pair into the library state,
 * then records it for the captured folder.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val state: LibraryState,
    private val folder: String?,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        state.scrollIndex = index
        state.scrollOffset = offset
        state.rememberScroll(folder, index, offset)
    }
}
