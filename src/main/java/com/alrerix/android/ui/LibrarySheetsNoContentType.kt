/*
 * Gives no content type for any position, yet still indexes the list, so a bad position throws.
 */
package com.alrerix.android.ui

internal class LibrarySheetsNoContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
