/*
 * Turns an index into a key by applying key to that item; an index out of range throws.
 */
package com.alrerix.android.ui

private class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(value: Int) = key(items[value])
}
