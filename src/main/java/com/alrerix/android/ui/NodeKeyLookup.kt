/*
 * Turns an item-level key function into an index-level one over a fixed list.
 */
package com.alrerix.android.ui

// Applies the per-item key function to the item at a list index.
class NodeKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
