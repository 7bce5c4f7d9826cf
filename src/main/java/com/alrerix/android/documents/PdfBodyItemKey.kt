/*
 * Adapts a two-argument key function to a lookup by index, passing the item found at that index.
 */
package com.alrerix.android.documents

private class PdfBodyItemKey(
    private val key: (Int, Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
