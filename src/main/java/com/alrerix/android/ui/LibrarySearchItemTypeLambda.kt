/*
 * Returns a null content type for every index; the item lookup still bounds-checks it.
 */
package com.alrerix.android.ui

private class LibrarySearchItemTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
