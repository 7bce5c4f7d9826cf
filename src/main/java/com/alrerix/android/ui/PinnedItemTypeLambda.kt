/*
 * Gives every pinned list index a null content type; the item read still bounds-checks.
 */
package com.alrerix.android.ui

private class PinnedItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
