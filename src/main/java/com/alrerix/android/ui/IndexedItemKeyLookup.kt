/*
 * Key lookup by position whose key function also receives the item's index.
 */
package com.alrerix.android.ui

class IndexedItemKeyLookup<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
