/*
 * Maps index i to key(items[i]); i must be within the bounds of items.
 */
package com.alrerix.android.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
