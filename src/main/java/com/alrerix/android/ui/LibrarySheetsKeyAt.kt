/*
 * Adapts a key function that takes both index and item into a key lookup by list position.
 */
package com.alrerix.android.ui

internal class LibrarySheetsKeyAt(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
