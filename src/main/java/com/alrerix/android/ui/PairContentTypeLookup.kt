/*
 * Turns an item-level content type function into an index-level one; an index outside items
 * throws.
 */
package com.alrerix.android.ui

// Applies the per-item content type function to the item at a list index.
class PairContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
