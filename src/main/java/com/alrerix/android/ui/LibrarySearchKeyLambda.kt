/*
 * Builds the list key for an index from the index and its item.
 */
package com.alrerix.android.ui

private class LibrarySearchKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
