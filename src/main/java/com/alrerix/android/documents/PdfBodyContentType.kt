/*
 * Looks up a content type by index and always returns null, after reading the item at that index.
 */
package com.alrerix.android.documents

private class PdfBodyContentType(private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
