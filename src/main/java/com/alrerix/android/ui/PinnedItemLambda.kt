/*
 * Draws one pinned entry as a reorderable row, named by its folder or else its note title, with
 * moves handled by PinnedMoveLambda.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PinnedItemLambda(
    private val items: List<Any?>,
    private val pinned: List<PinnedItem>,
    private val callbacks: LibraryCallbacks,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a PinnedItem.
        val item = items[index] as PinnedItem
        ReorderRow(
            tag = "library-pin-order-${item.key}",
            name = item.folder?.name ?: displayTitle(item.note?.title.orEmpty()),
            index = index,
            count = pinned.lastIndex,
            keys = pinned.map { pin -> pin.key },
            move = remember(pinned, index, callbacks, item) {
                // Recreated only when pinned, index, callbacks or item change.
                PinnedMoveLambda(pinned, index, callbacks, item)
            },
        )
    }
}
