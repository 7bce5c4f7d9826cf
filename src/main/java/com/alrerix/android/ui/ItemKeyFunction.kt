/*
 * Adapts a per-item key lambda to lookup by index. An index outside items throws.
 */
package com.alrerix.android.ui

/** Maps an item index to the key of the item at that index. */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
