/*
 * Moves a pinned row to position to, sending the new key order and the moved item's key.
 */
package com.alrerix.android.ui

internal class PinnedMoveLambda(
    private val pinned: List<PinnedItem>,
    private val index: Int,
    private val callbacks: LibraryCallbacks,
    private val item: PinnedItem,
) : (Int) -> Unit {
    override fun invoke(to: Int) {
        // A null result from movedPinOrder means reorderPinned is not called.
        movedPinOrder(pinned, index, to)?.let { keys ->
            callbacks.reorderPinned(keys, item.key)
        }
    }
}
