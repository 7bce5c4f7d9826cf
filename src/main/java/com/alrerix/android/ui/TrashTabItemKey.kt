/*
 * Adapts a two-argument key function into an index-based key lookup.
 */
package com.alrerix.android.ui

class TrashTabItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
