/*
 * Adapts a per-item key function to the index-based lookup of a list.
 */
package com.alrerix.android.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
